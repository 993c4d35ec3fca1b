/*
 * Turns running-sensor packets into per-interval running metrics and an optional smoothness score.
 * MAM packets that report running with motion-count and jerk data are repacked as TXMAC packets,
 * so both packet kinds pass through process_TXMAC_Packet. That method diffs each packet against
 * the previous one to get cadence, per-event motion power, ground contact time and vertical
 * oscillation. Each new RunMotion.Data is posted to listeners and then combined with the current
 * speed from a SpeedProvider to compute smoothness. Mutable state lives in one MustLock object,
 * accessed inside synchronized blocks on it, while listeners sit in copy-on-write sets and are
 * called through mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunMotion;
import com.ralrevio.connector.capabilities.RunSmoothness;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper class to process the following packets and provide RunMotion/RunSmoothness
 * data. <br>
 * <ul>
 * <li>@see TXMAC_Packet</li>
 * <li>@see MAM_Packet</li>
 * </ul>
 */
public class MAM_Helper extends CharacteristicHelper implements RunMotion, RunSmoothness {

    private static final Logger L = new Logger(MAM_Helper.class);

    /**
     * Unwrap a uint8 wrapped value. ie result = minuend - subtrahend.
     *
     * @return minuend - subtrahend as (uint8) unwrapped value.
     */
    private static int UINT8_WRAPPED_SUBTRACT(int minuend, int subtrahend) {
        // Masking keeps the low 8 bits, so a counter that wrapped still gives the forward
        // difference: minuend 3, subtrahend 250 gives -247 & 0xff = 9.
        return (minuend - subtrahend) & 0xff;
    }

    /**
     * Unwrap a uint16 wrapped value. ie result = minuend - subtrahend.
     *
     * @return minuend - subtrahend as (uint16) unwrapped value.
     */
    private static int UINT16_WRAPPED_SUBTRACT(int minuend, int subtrahend) {
        // Same wrap handling on 16 bits: 10 - 65530 = -65520, and -65520 & 0xffff = 16.
        return (minuend - subtrahend) & 0xffff;
    }

    /**
     * Unwrap a uint24 wrapped value. ie result = minuend - subtrahend.
     *
     * @return minuend - subtrahend as (uint24) unwrapped value.
     */
    private static int UINT24_WRAPPED_SUBTRACT(int minuend, int subtrahend) {
        // Used for the cumulative squared-jerk totals of each axis, which are diffed on 24 bits.
        return (minuend - subtrahend) & 0xffffff;
    }

    /**
     * Largest gap, 10 s, allowed between the motion sample time and the speed sample time before
     * smoothness is skipped.
     */
    private final static long MAX_TIMEDELTA_MS = 10000;

    private final Context mContext;

    /**
     * Groups the state read and written by packet processing and by smoothness setup; every access
     * in this class is inside synchronized(mMustLock).
     */
    private final class MustLock {
        WFTimestamp3 deviceTimeAccumulator;
        int accumMotionCount;
        /**
         * Baseline packet for the next delta; null means the next packet only becomes the
         * baseline.
         */
        TXMAC_Packet lastPacket;
        RunMotion.Data runMotionData;
        RunSmoothness.Data runSmoothnessData;
        SpeedProvider speedProvider;
        /**
         * True only when this helper created its own GpsConnector, which it then has to stop.
         */
        boolean speedProviderInternal;
    }

    private final MustLock mMustLock = new MustLock();

    /**
     * Copy-on-write sets let the posted callbacks iterate a snapshot while listeners are added or
     * removed from other threads without taking mMustLock.
     */
    private final CopyOnWriteArraySet<RunMotion.Listener> mRunMotionListeners = new CopyOnWriteArraySet<RunMotion.Listener>();

    private final CopyOnWriteArraySet<RunSmoothness.Listener> mRunSmoothnessListeners = new CopyOnWriteArraySet<RunSmoothness.Listener>();

    public MAM_Helper(Context context, Observer observer) {
        super(observer);
        mContext = context;
    }

    @Override
    public void addListener(RunMotion.Listener listener) {
        mRunMotionListeners.add(listener);
    }

    @Override
    public void addListener(RunSmoothness.Listener listener) {
        mRunSmoothnessListeners.add(listener);
    }

    @Override
    public void disableSmoothness() {
        L.i("disableSmoothness");
        // Stops an internally created GpsConnector before the fields are cleared; a custom
        // provider is simply dropped and not stopped.
        releaseSpeedProvider();
        synchronized (mMustLock) {
            mMustLock.speedProvider = null;
            mMustLock.speedProviderInternal = false;
        }
    }

    @Override
    public void enableSmoothness() {
        synchronized (mMustLock) {
            // An internal provider that is already running is kept; no provider, or a custom one,
            // is replaced by a new GpsConnector through enableSmoothness(null).
            if ((mMustLock.speedProvider != null) && mMustLock.speedProviderInternal) {
                L.i("enableSmoothness internal gpsSpeedProvider already setup");
            } else {
                enableSmoothness(null);
            }
        }
    }

    @Override
    public void enableSmoothness(SpeedProvider provider) {
        L.i("enableSmoothness", (provider != null) ? "custom" : "internal");

        synchronized (mMustLock) {
            // Releasing first stops any earlier internal GpsConnector before its reference is
            // overwritten.
            releaseSpeedProvider();
            if (provider == null) {
                GpsConnector gpsConnector = new GpsConnector(mContext);
                gpsConnector.start();
                mMustLock.speedProvider = gpsConnector;
                mMustLock.speedProviderInternal = true;
            } else {
                // A caller-supplied provider is used as given; this helper neither starts nor
                // stops it.
                mMustLock.speedProvider = provider;
                mMustLock.speedProviderInternal = false;
            }
        }
    }

    @Override
    public RunMotion.Data getRunMotionData() {
        synchronized (mMustLock) {
            return mMustLock.runMotionData;
        }
    }

    @Override
    public RunSmoothness.Data getRunSmoothnessData() {
        synchronized (mMustLock) {
            return mMustLock.runSmoothnessData;
        }
    }

    @Override
    public boolean isSmoothnessEnables() {
        synchronized (mMustLock) {
            // True for either an internal or a custom provider.
            return (mMustLock.speedProvider != null);
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Only TXMAC and MAM packets are handled; every other type is ignored.
        switch (packet.getType()) {
            case TXMAC_Packet:
                TXMAC_Packet txmacPacket = (TXMAC_Packet) packet;
                process_TXMAC_Packet(txmacPacket);
                break;
            case MAM_Packet:
                MAM_Packet mamPacket = (MAM_Packet) packet;
                process_MAM_Packet(mamPacket);
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(RunMotion.Listener listener) {
        mRunMotionListeners.remove(listener);
    }

    @Override
    public void removeListener(RunSmoothness.Listener listener) {
        mRunSmoothnessListeners.remove(listener);
    }

    @Override
    public void resetRunMotionData() {
        synchronized (mMustLock) {
            // Clearing lastPacket makes the next packet a fresh baseline, so no delta is computed
            // across the reset; runSmoothnessData is left unchanged.
            mMustLock.accumMotionCount = 0;
            mMustLock.deviceTimeAccumulator = null;
            mMustLock.lastPacket = null;
            mMustLock.runMotionData = null;
        }
        if (!mRunMotionListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (RunMotion.Listener listener : mRunMotionListeners) {
                        listener.onRunMotionDataReset();
                    }
                }
            });
        }
    }

    private void notifyRunMotionData(final RunMotion.Data data) {
        L.d("notifyRunMotionData", data);
        // Callbacks are posted rather than called inline, so they run later and not while the
        // caller holds mMustLock; data is captured as a final reference.
        if (!mRunMotionListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (RunMotion.Listener listener : mRunMotionListeners) {
                        listener.onRunMotionData(data);
                    }
                }
            });
        }
    }

    /**
     * Most recent smoothness data has been calculated.
     */
    private void notifyRunSmoothnessData(final RunSmoothness.Data data) {
        L.d("notifyRunSmoothnessData", data);
        if (!mRunSmoothnessListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (RunSmoothness.Listener listener : mRunSmoothnessListeners) {
                        listener.onRunSmoothnessData(data);
                    }
                }
            });
        }
    }

    /**
     * We have received a MAM characteristic packet. If the packet indicates running activity then
     * convert it to a TXMAC packet and re-use the existing packet parsing.
     */
    private void process_MAM_Packet(MAM_Packet packet) {

        // Each early return leaves all state untouched, so the baseline stays at the last accepted
        // packet.
        if (packet.getActivityType() != ActivityType.RUNNING) {
            L.d("process_MAM_Packet not running");
            return;
        }

        if (!packet.hasMotionCountInfo()) {
            L.e("process_MAM_Packet no motion count info");
            return;
        }

        // The cast relies on running activity info being MAM_RunningInfo.
        MAM_RunningInfo runInfo = (MAM_RunningInfo) packet.getActivityInfo();
        if (!runInfo.hasCumulativeJerk()) {
            L.e("process_MAM_Packet no jerk info");
            return;
        }

        long timeMs = packet.getReceptionTimeMsSinceRef();
        int ma_x = runInfo.getCumulativeSquaredJerkX();
        int ma_y = runInfo.getCumulativeSquaredJerkY();
        int ma_z = runInfo.getCumulativeSquaredJerkZ();
        int motionCount = packet.getMotionCount();
        int lastMotionEventTime1024 = packet.getLastMotionEventTime();

        // Reception time and the cumulative counters are repacked so the TXMAC path does all the
        // differencing.
        TXMAC_Packet txmac = new TXMAC_Packet(timeMs, ma_x, ma_y, ma_z, motionCount, lastMotionEventTime1024);

        // Optional values are set only when present; the averages later need both consecutive
        // packets to carry them.
        if (runInfo.hasCumulativeGroundContactTimeMs()) {
            txmac.setGctMs(runInfo.getCumulativeGroundContactTimeMs());
        }

        if (runInfo.hasCumulativeVerticalOscillation()) {
            txmac.setVerticalOsc(runInfo.getCumulativeVerticalOscillationMm());
        }

        process_TXMAC_Packet(txmac);
    }

    private void process_smoothness() {
        synchronized (mMustLock) {
            // Smoothness needs both the latest motion data and a speed provider.
            if (mMustLock.runMotionData == null) {
                L.w("process_smoothness cannot calculate smoothness, no tickrMotionData");
                return;
            } else if (mMustLock.speedProvider == null) {
                return; // No speedProvider, can't calculate smoothness
            }

            RunMotion.Data tickrMotionData = mMustLock.runMotionData;
            SpeedProvider.Data speedData = mMustLock.speedProvider.getSpeedData();

            if (speedData == null) {
                L.w("process_smoothness cannot calculate smoothness, no speedData");
                return;
            }

            TimePeriod dt = TimePeriod.between(tickrMotionData.getTime(), speedData.getTime());
            // Speed samples more than MAX_TIMEDELTA_MS away from the motion sample are treated as
            // stale, and no smoothness is produced.
            if (dt.asMilliseconds() > MAX_TIMEDELTA_MS) {
                L.w("process_smoothness cannot calculate smoothness, tickrMotionData & speedData are too far apart. tickr=",
                        tickrMotionData.getTime(), "gps=", speedData.getTime(), "delta=", dt);
                return;
            }

            double smoothness = RunningSmoothnessCalculator.calculateSmoothnessFromMotionJerkX(tickrMotionData.getMotionPowerX(),
                    tickrMotionData.getMotionPowerY(), tickrMotionData.getMotionPowerZ(), speedData.getSpeed().asMetersPerSecond());

            // A NaN result keeps the previous smoothness data and notifies nobody.
            if (!Double.isNaN(smoothness)) {
                int color = RunningSmoothnessCalculator.colorForSmoothness(smoothness);

                mMustLock.runSmoothnessData = new RunSmoothness.Data(tickrMotionData.getTime(), smoothness, color);
                notifyRunSmoothnessData(mMustLock.runSmoothnessData);
            }
        }
    }

    private void process_TXMAC_Packet(TXMAC_Packet newPacket) {
        synchronized (mMustLock) {

            // The first packet after construction or reset only sets the baseline and creates a
            // fresh device-time accumulator; no metrics or capabilities are produced until a
            // second packet arrives.
            if (mMustLock.lastPacket == null) {
                mMustLock.lastPacket = newPacket;
                mMustLock.deviceTimeAccumulator = new WFTimestamp3(64000, 1024, "TXMAC_Helper");
                return;
            }

            long receptionTimeMs = newPacket.getReceptionTimeMsSinceRef();
            TimeInstant now = TimeInstant.fromMillisecondsSinceRef(receptionTimeMs);

            // Reading the device time before and after the update gives the interval covered by
            // this packet.
            long prevMotionTimestamps_ms = mMustLock.deviceTimeAccumulator.getCurrentDeviceTimeMs();

            mMustLock.deviceTimeAccumulator.updateTimestampMurraySpecialEdition(newPacket.getMotionCountUpdateTime1024(), receptionTimeMs);

            double motionTimeDelta_ms = mMustLock.deviceTimeAccumulator.getCurrentDeviceTimeMs() - prevMotionTimestamps_ms;

            double motionTimeDelta_sec = motionTimeDelta_ms / 1000;

            TimeInstant timestamp = TimeInstant.fromMillisecondsSinceRef(mMustLock.deviceTimeAccumulator.getCurrentDeviceTimeMs());

            // A counter that goes from 254 to 2 gives (2 - 254) & 0xff = 4 motion events.
            int motionCountDelta = UINT8_WRAPPED_SUBTRACT(newPacket.getMotionCount(), mMustLock.lastPacket.getMotionCount());

            int movePowerXDelta = UINT24_WRAPPED_SUBTRACT(newPacket.getMa_x(), mMustLock.lastPacket.getMa_x());
            int movePowerYDelta = UINT24_WRAPPED_SUBTRACT(newPacket.getMa_y(), mMustLock.lastPacket.getMa_y());
            int movePowerZDelta = UINT24_WRAPPED_SUBTRACT(newPacket.getMa_z(), mMustLock.lastPacket.getMa_z());

            mMustLock.accumMotionCount += motionCountDelta;

            // Calculate cadence
            double instCadence_rpm = 60 * motionCountDelta / motionTimeDelta_sec;
            Rate cadence = Rate.fromEventsPerMinute(instCadence_rpm);

            // -1 marks an interval with no motion events, where a per-event power can't be
            // computed.
            double motionPowerX = -1;
            double motionPowerY = -1;
            double motionPowerZ = -1;

            if (motionCountDelta > 0) {
                // Per-event power: an X delta of 3000 over 4 events gives 750.
                motionPowerX = (double) movePowerXDelta / motionCountDelta;
                motionPowerY = (double) movePowerYDelta / motionCountDelta;
                motionPowerZ = (double) movePowerZDelta / motionCountDelta;
            }

            TimePeriod gct_avg = null;
            // Cumulative ground contact time is diffed on 16 bits and averaged per event: 600 ms
            // over 4 events gives 150 ms, and the long cast truncates fractions.
            if ((motionCountDelta > 0) && newPacket.hasGct() && mMustLock.lastPacket.hasGct()) {

                int gctDelta_ms = UINT16_WRAPPED_SUBTRACT(newPacket.getGctMs(), mMustLock.lastPacket.getGctMs());

                double gctAvg_ms = (double) gctDelta_ms / motionCountDelta;
                gct_avg = TimePeriod.fromMilliseconds((long) gctAvg_ms);
            }

            Distance vertOscAvg = null;
            // Same per-event averaging for millimetres of vertical oscillation, keeping the
            // fractional part.
            if ((motionCountDelta > 0) && newPacket.hasVerticalOsc() && mMustLock.lastPacket.hasVerticalOsc()) {
                int vertOscDelta_mm = UINT16_WRAPPED_SUBTRACT(newPacket.getVerticalOsc(), mMustLock.lastPacket.getVerticalOsc());
                double vertOscAvg_mm = (double) vertOscDelta_mm / motionCountDelta;
                vertOscAvg = Distance.fromMillimeters(vertOscAvg_mm);
            }

            // Replaced only after every delta is taken, so the next packet diffs against this one.
            mMustLock.lastPacket = newPacket;

            // now is the phone reception time, timestamp is the device-derived time, and
            // accumMotionCount is the total since the last reset.
            mMustLock.runMotionData = new RunMotion.Data(now, timestamp, mMustLock.accumMotionCount, cadence, motionPowerX,
                    motionPowerY, motionPowerZ, gct_avg, vertOscAvg);
            // Called for each processed packet; RunSmoothness is registered even when no speed
            // provider is set.
            registerCapability(Capability.CapabilityType.RunMotion);
            registerCapability(Capability.CapabilityType.RunSmoothness);

            notifyRunMotionData(mMustLock.runMotionData);

            // Runs still under the lock, so smoothness uses the motion data just stored.
            process_smoothness();
        }
    }

    /**
     * Only stops an internal GpsConnector and leaves the fields set; disableSmoothness and
     * enableSmoothness reset or overwrite them after calling this.
     */
    private void releaseSpeedProvider() {
        synchronized (mMustLock) {
            if (mMustLock.speedProvider != null) {
                if (mMustLock.speedProviderInternal) {
                    GpsConnector gpsConnector = (GpsConnector) mMustLock.speedProvider;
                    gpsConnector.stop();
                }
            }
        }
    }

    @Override
    protected void clearListeners() {
        // Empties both listener sets and stops any internal GPS source.
        mRunMotionListeners.clear();
        mRunSmoothnessListeners.clear();
        releaseSpeedProvider();
    }

}
