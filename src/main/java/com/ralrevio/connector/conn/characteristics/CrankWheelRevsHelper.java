/*
 * Turns crank and wheel revolution packets into accumulated counts, instant RPM and timestamped
 * data records, and passes each record to registered listeners. processPacket sends a packet down
 * the crank path, the wheel path, or both. On the first packet of a kind, that path seeds its
 * accumulator and device-time tracker. On later packets it computes rollover-corrected deltas,
 * drops implausible rates, updates the shared state and notifies. All derived state lives in one
 * MustLock instance and is read and written only while synchronized on it, so getters never see a
 * half-updated sample.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.CrankRevsPacket;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.WheelRevsPacket;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements CrankRevs, WheelRevs {

    private static final Logger L = new Logger(CrankWheelRevsHelper.class);

    /**
     * Upper bounds in revolutions per second. A computed rate at or above them is treated as a bad
     * reading and the packet is dropped: 10 rev/s is 600 RPM for the crank, and 50 rev/s is 3000
     * RPM for the wheel.
     */
    private final static float MAX_CRANK_TICKS_PER_SECOND = 10;
    private final static float MAX_WHEEL_TICKS_PER_SECOND = 50;

    /**
     * Copy-on-write sets ignore a duplicate add. They also let the posted notification loop
     * iterate while listeners are added or removed from other threads.
     */
    private final CopyOnWriteArraySet<CrankRevs.Listener> crankRevsListeners = new CopyOnWriteArraySet<CrankRevs.Listener>();
    private final CopyOnWriteArraySet<WheelRevs.Listener> wheelRevsListeners = new CopyOnWriteArraySet<WheelRevs.Listener>();

    /**
     * A single object serves as the lock and holds the state it guards; every access to its fields
     * happens inside synchronized (mMustLock).
     */
    private final MustLock mMustLock = new MustLock();

    /**
     * Counts, times and data stay null, and the RPM fields stay 0, until the first packet of their
     * kind arrives; the has* getters and the null checks in the other getters rely on this.
     */
    private static class MustLock {
        
        CodedValueAccumulator crankRevsCount; // crank full-revolution count
        WFTimestamp3 crankRevsTime; // time of last crank full-revolution
        int crankRevsPerMin; // crank revolutions per minute

        CodedValueAccumulator wheelRevsCount; // wheel full-revolution count
        WFTimestamp3 wheelRevsTime; // time of last wheel full-revolution
        int wheelRevsPerMin; // wheel revolutions per minute

        CrankRevs.Data crankRevsData;
        WheelRevs.Data wheelRevsData;

    }

    public CrankWheelRevsHelper(CharacteristicHelper.Observer observer) {
        super(observer);
    }

    /**
     * A notification that is already queued but has not yet run will find the sets empty and call
     * no one.
     */
    @Override
    protected void clearListeners() {
        crankRevsListeners.clear();
        wheelRevsListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {

        // The two checks are independent, so a packet that is both a CrankRevsPacket and a
        // WheelRevsPacket updates both paths, crank first.
        if (packet instanceof CrankRevsPacket) {
            CrankRevsPacket crPacket = (CrankRevsPacket) packet;
            process_CrankRevsPacket(crPacket);
        }

        if (packet instanceof WheelRevsPacket) {
            WheelRevsPacket wrPacket = (WheelRevsPacket) packet;
            process_WheelRevsPacket(wrPacket);
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // CrankRevs
    // ---------------------------------------------------------------------------------------------------

    @Override
    public void addListener(CrankRevs.Listener listener) {
        crankRevsListeners.add(listener);
    }

    @Override
    public void removeListener(CrankRevs.Listener listener) {
        crankRevsListeners.remove(listener);
    }

    /**
     * Posts one Runnable that calls every crank listener with the same Data object, and posts
     * nothing when no listener is registered. Callers hold mMustLock, so queuing the callbacks
     * keeps listener code out of this call.
     */
    private void notifyCrankRevsData(final CrankRevs.Data data) {
        L.d("notifyCrankRevsData", data);

        if (!crankRevsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CrankRevs.Listener listener : crankRevsListeners) {
                        listener.onCrankRevsData(data);
                    }
                }
            });
        }
    }

    public int getCrankRevs() {
        synchronized (mMustLock) {
            // Returns the last accepted raw count as the device sent it, not the accumulated total
            // kept by getAccumCrankRevs; returns 0 before any crank packet.
            return (mMustLock.crankRevsCount != null) ? (int) mMustLock.crankRevsCount.getLastValue() : 0;
        }
    }

    /**
     * Returns the value CodedValueAccumulator has built up across 16-bit count rollovers; returns
     * 0 before any crank packet.
     */
    public long getAccumCrankRevs() {
        synchronized (mMustLock) {
            return (mMustLock.crankRevsCount != null) ? mMustLock.crankRevsCount.getAccumulatedValue() : 0;
        }
    }

    /**
     * Device time of the last accepted crank event in milliseconds, as WFTimestamp3 rebuilds it
     * from the tick counter; 0 before any crank packet.
     */
    public long getCrankRevsTimeMs() {
        synchronized (mMustLock) {
            return (mMustLock.crankRevsTime != null) ? mMustLock.crankRevsTime.getCurrentDeviceTimeMs() : 0;
        }
    }

    public long getAccumCrankRevsPeriodMs() {
        synchronized (mMustLock) {
            return (mMustLock.crankRevsTime != null) ? mMustLock.crankRevsTime.getCurrentDeviceTimePeriodMs() : 0;
        }
    }

    /**
     * Last computed cadence, already corrected for KINETIC_IN_RIDE products. It stays 0 until a
     * second crank packet with new ticks is accepted, and it keeps its value when later packets
     * are dropped or repeat the tick count.
     */
    public int getInstantCrankRpm() {
        synchronized (mMustLock) {
            return mMustLock.crankRevsPerMin;
        }
    }
    
    public boolean hasCrankRevs() {
        synchronized (mMustLock) {
            return (mMustLock.crankRevsCount != null);
        }
    }


    /**
     * Null before the first crank packet. After that, each accepted packet replaces the object
     * instead of mutating it.
     */
    @Override
    public CrankRevs.Data getCrankRevsData() {
        synchronized (mMustLock) {
            return mMustLock.crankRevsData;
        }
    }

    /**
     * Updates crank state from one packet while holding the lock. Packets without crank data are
     * ignored. A packet whose tick count equals the last accepted one is taken as a repeat of the
     * same event and changes nothing.
     */
    private void process_CrankRevsPacket(CrankRevsPacket crPacket) {

        synchronized (mMustLock) {
            // Host reception time, used both as the record's time and as the anchor WFTimestamp3
            // maps device ticks onto.
            long timeMs = ((Packet) crPacket).getReceptionTimeMsSinceRef();
            TimeInstant time = TimeInstant.fromMillisecondsSinceRef(timeMs);

            if (crPacket.hasCrankRevs()) {

                int crankRevs = crPacket.getCrankRevs();
                int crankRevsDeviceTimeTicks = crPacket.getCrankRevsTicks();

                // A null crankRevsTime means no crank packet has been seen. The first one seeds
                // the accumulator with a 0xffff rollover and sets up the tick tracker. It then
                // publishes a record with zero speed, zero accumulated count and zero period,
                // because no delta exists yet.
                if (mMustLock.crankRevsTime == null) {
                    // Initial CrankRevsPacket
                    mMustLock.crankRevsCount = new CodedValueAccumulator(crankRevs, timeMs, 0xffff);
                    // The tick rollover period and ticks per second come from the packet, so the
                    // tracker follows whatever tick resolution the device reports.
                    mMustLock.crankRevsTime = new WFTimestamp3(crPacket.getCrankRevsTickRolloverMs(),
                            crPacket.getCrankRevsTicksPerSecond(), "crankRevs");
                    mMustLock.crankRevsTime.updateTimestampMurraySpecialEdition(crankRevsDeviceTimeTicks, timeMs);
                    mMustLock.crankRevsData = new CrankRevs.Data(time, //
                            TimeInstant.fromMillisecondsSinceRef(mMustLock.crankRevsTime.getCurrentDeviceTimeMs()), //
                            crankRevs, //
                            AngularSpeed.ZERO, //
                            0L, //
                            TimePeriod.ZERO);
                    // The capability is registered on the first packet and again on every accepted
                    // one.
                    registerCapability(Capability.CapabilityType.CrankRevs);
                    notifyCrankRevsData(mMustLock.crankRevsData);

                } else if (mMustLock.crankRevsTime.getLastDeviceTimeTicks() != crankRevsDeviceTimeTicks) {
                    // 16-bit crank revolution count rollover-corrected difference
                    int deltaCrankRevs = (crankRevs - (int) mMustLock.crankRevsCount.getLastValue()) & 0xffff;
                    // 16-bit tick rollover-corrected crank revolution tick difference
                    int deltaTicks = (crPacket.getCrankRevsTicks() - mMustLock.crankRevsTime.getLastDeviceTimeTicks()) & 0xffff;

                    // Worked example at 1024 ticks per second, with last count 65534 at tick 64000
                    // and new count 3 at tick 0. deltaCrankRevs is (3 - 65534) & 0xffff = 5, and
                    // deltaTicks is (0 - 64000) & 0xffff = 1536. So deltaTimeSec is 1.5 and the
                    // rate is about 3.33 rev/s, which passes the check.
                    float deltaTimeSec = (float) deltaTicks / crPacket.getCrankRevsTicksPerSecond();
                    float crankRevsPerSec = (float) deltaCrankRevs / deltaTimeSec;

                    // The negated less-than makes a NaN rate fail too. A rejected packet leaves
                    // all state untouched, so the next delta is measured from the last accepted
                    // sample.
                    if (!(crankRevsPerSec < MAX_CRANK_TICKS_PER_SECOND)) {
                        L.w("process_CrankRevsPacket invalid crankRevsPerSec", crankRevsPerSec);

                    } else {
                        // Count and time are committed only after the rate check, and before the
                        // RPM and the record are built from them.
                        mMustLock.crankRevsCount.registerValue(crankRevs, timeMs);
                        mMustLock.crankRevsTime.updateTimestampMurraySpecialEdition(crankRevsDeviceTimeTicks, timeMs);
                        // Continuing the example, 60 * 5 * 1024 / 1536 = 200 RPM. The 60L makes
                        // the product a long before the division, and the cast truncates any
                        // fraction.
                        mMustLock.crankRevsPerMin = (int) (60L * deltaCrankRevs * crPacket.getCrankRevsTicksPerSecond() / deltaTicks);
                        
                        // For this product type the measured cadence goes through a fixed linear
                        // correction and is rounded to nearest. For example, 80 RPM gives 0.8652 *
                        // 80 + 5.2617 = 74.48; adding 0.5 gives 74.98, which truncates to 74.
                        if (getObserver().getProductType().equals(ProductType.KINETIC_IN_RIDE)) {
                                float inputCadence = (float) mMustLock.crankRevsPerMin;
                                float kurtCadence =  0.8652f* inputCadence + 5.2617f;
                                mMustLock.crankRevsPerMin = (int) (kurtCadence + 0.5);
                        }

                        // Speed, accumulated count and accumulated device period are read after
                        // the updates above, so the new record reflects this packet.
                        AngularSpeed crankSpeed = AngularSpeed.fromRevolutionsPerMinute(mMustLock.crankRevsPerMin);
                        long accumCrankRevs = mMustLock.crankRevsCount.getAccumulatedValue();
                        TimePeriod accumCrankRevsPeriod = TimePeriod
                                .fromMilliseconds(mMustLock.crankRevsTime.getCurrentDeviceTimePeriodMs());
                        mMustLock.crankRevsData = new CrankRevs.Data(time, //
                                TimeInstant.fromMillisecondsSinceRef(mMustLock.crankRevsTime.getCurrentDeviceTimeMs()), //
                                crankRevs, //
                                crankSpeed, //
                                accumCrankRevs, //
                                accumCrankRevsPeriod);

                        registerCapability(Capability.CapabilityType.CrankRevs);
                        notifyCrankRevsData(mMustLock.crankRevsData);

                    }

                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // WheelRevs
    // ---------------------------------------------------------------------------------------------------

    @Override
    public void addListener(WheelRevs.Listener listener) {
        wheelRevsListeners.add(listener);
    }

    @Override
    public void removeListener(WheelRevs.Listener listener) {
        wheelRevsListeners.remove(listener);
    }

    private void notifyWheelRevsData(final WheelRevs.Data data) {
        L.d("notifyWheelRevsData", data);
        if (!wheelRevsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (WheelRevs.Listener listener : wheelRevsListeners) {
                        listener.onWheelRevsData(data);
                    }
                }
            });
        }
    }

    /**
     * Last accepted raw wheel count; returns 0 before any wheel packet.
     */
    public long getWheelRevs() {
        synchronized (mMustLock) {
            return (mMustLock.wheelRevsCount != null) ? (int) mMustLock.wheelRevsCount.getLastValue() : 0;
        }
    }

    public long getAccumWheelRevs() {
        synchronized (mMustLock) {
            return (mMustLock.wheelRevsCount != null) ? mMustLock.wheelRevsCount.getAccumulatedValue() : 0;
        }
    }

    public long getWheelRevsTimeMs() {
        synchronized (mMustLock) {
            return (mMustLock.wheelRevsTime != null) ? mMustLock.wheelRevsTime.getCurrentDeviceTimeMs() : 0;
        }
    }

    public long getAccumWheelRevsPeriodMs() {
        synchronized (mMustLock) {
            return (mMustLock.wheelRevsTime != null) ? mMustLock.wheelRevsTime.getCurrentDeviceTimePeriodMs() : 0;
        }
    }

    /**
     * Last accepted wheel RPM, with no product-specific correction; 0 until a second wheel packet
     * is accepted.
     */
    public int getInstantWheelRPM() {
        synchronized (mMustLock) {
            return mMustLock.wheelRevsPerMin;
        }
    }

    public boolean hasWheelRevs() {
        synchronized (mMustLock) {
            return (mMustLock.wheelRevsCount != null);
        }
    }

    @Override
    public WheelRevs.Data getWheelRevsData() {
        synchronized (mMustLock) {
            return mMustLock.wheelRevsData;
        }
    }

    /**
     * Follows the same flow as process_CrankRevsPacket, with four differences: a long count, a
     * 0xffffffff rollover passed to the accumulator, a 16-bit mask on the count delta and the
     * higher 50 rev/s limit. There is no product-specific correction on this path.
     */
    private void process_WheelRevsPacket(WheelRevsPacket wrPacket) {

        synchronized (mMustLock) {
            long timeMs = ((Packet) wrPacket).getReceptionTimeMsSinceRef();
            TimeInstant time = TimeInstant.fromMillisecondsSinceRef(timeMs);

            if (wrPacket.hasWheelRevs()) {

                long wheelRevs = wrPacket.getWheelRevs();
                int wheelRevsDeviceTimeTicks = wrPacket.getWheelRevsTicks();

                // Seeds the wheel state just as the first crank packet does, publishing zero
                // speed, zero accumulated count and zero period.
                if (mMustLock.wheelRevsTime == null) {
                    // Initial WheelRevsPacket
                    mMustLock.wheelRevsCount = new CodedValueAccumulator(wheelRevs, timeMs, 0xffffffff);
                    mMustLock.wheelRevsTime = new WFTimestamp3(wrPacket.getWheelRevsTickRolloverMs(),
                            wrPacket.getWheelRevsTicksPerSecond(), "wheelRevs");
                    mMustLock.wheelRevsTime.updateTimestampMurraySpecialEdition(wheelRevsDeviceTimeTicks, timeMs);
                    mMustLock.wheelRevsData = new WheelRevs.Data(time, //
                            TimeInstant.fromMillisecondsSinceRef(mMustLock.wheelRevsTime.getCurrentDeviceTimeMs()), //
                            wheelRevs, //
                            AngularSpeed.ZERO, //
                            0L, //
                            TimePeriod.ZERO);
                    registerCapability(Capability.CapabilityType.WheelRevs);
                    notifyWheelRevsData(mMustLock.wheelRevsData);

                } else if (mMustLock.wheelRevsTime.getLastDeviceTimeTicks() != wheelRevsDeviceTimeTicks) {
                    // 16-bit masked wheel revolution count rollover-corrected difference
                    long deltaWheelRevs = (wheelRevs - mMustLock.wheelRevsCount.getLastValue()) & 0xffffL;
                    // 16-bit tick rollover-corrected wheel revolution tick difference
                    int deltaTicks = (wrPacket.getWheelRevsTicks() - mMustLock.wheelRevsTime.getLastDeviceTimeTicks()) & 0xffff;

                    float deltaTimeSec = (float) deltaTicks / wrPacket.getWheelRevsTicksPerSecond();
                    float wheelRevsPerSec = (float) deltaWheelRevs / deltaTimeSec;

                    // Worked example at 1024 ticks per second: 3 revs over 512 ticks is 0.5 s and
                    // 6 rev/s, which is accepted and gives 60 * 3 * 1024 / 512 = 360 RPM. By
                    // contrast, 30 revs over the same 512 ticks is 60 rev/s and is dropped.
                    if (!(wheelRevsPerSec < MAX_WHEEL_TICKS_PER_SECOND)) {
                        L.w("process_WheelRevsPacket invalid wheelRevsPerSec", wheelRevsPerSec);

                    } else {
                        mMustLock.wheelRevsCount.registerValue(wheelRevs, timeMs);
                        mMustLock.wheelRevsTime.updateTimestampMurraySpecialEdition(wheelRevsDeviceTimeTicks, timeMs);
                        mMustLock.wheelRevsPerMin = (int) (60L * deltaWheelRevs * wrPacket.getWheelRevsTicksPerSecond() / deltaTicks);

                        AngularSpeed wheelSpeed = AngularSpeed.fromRevolutionsPerMinute(mMustLock.wheelRevsPerMin);
                        long accumWheelRevs = mMustLock.wheelRevsCount.getAccumulatedValue();
                        TimePeriod accumWheelRevsPeriod = TimePeriod
                                .fromMilliseconds(mMustLock.wheelRevsTime.getCurrentDeviceTimePeriodMs());
                        mMustLock.wheelRevsData = new WheelRevs.Data(time, //
                                TimeInstant.fromMillisecondsSinceRef(mMustLock.wheelRevsTime.getCurrentDeviceTimeMs()), //
                                wheelRevs, //
                                wheelSpeed, //
                                accumWheelRevs, //
                                accumWheelRevsPeriod);

                        registerCapability(Capability.CapabilityType.WheelRevs);
                        notifyWheelRevsData(mMustLock.wheelRevsData);

                    }

                }
            }

        }
    }

}
