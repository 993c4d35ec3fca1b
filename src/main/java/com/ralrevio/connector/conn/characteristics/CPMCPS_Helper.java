/*
 * Tracks a cycle power meter's crank length and manual zero calibration through a BLE control
 * point characteristic. The send methods encode a request and pass it to executeWriteCommand.
 * Device responses arrive later through processPacket, which updates the state guarded by
 * mMustLock and posts each outcome to the registered listeners through mCallbackHandler. Setting a
 * crank length takes two steps: sendSetCrankLength records the requested value as pending, and
 * only a successful set response copies it into the reported crank length.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_GetCrankLengthPacket;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_SetCrankLengthPacket;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_StartSensorOffsetPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPS_Helper extends ControlPointHelper implements CyclePowerMeterControl {

    private static final Logger L = new Logger(CPMCPS_Helper.class);

    /**
     * Copy-on-write set, so a listener added twice is held once, and callbacks iterate a snapshot,
     * so a listener may remove itself during a callback without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    private final MustLock mMustLock = new MustLock();

    /**
     * Holds all mutable device state; every field is read and written only inside synchronized
     * (mMustLock).
     */
    private static class MustLock {
        /**
         * Last confirmed crank length; stays 0 until a get or set response succeeds.
         */
        public int crankLengthMm;
        /**
         * Value from the latest sendSetCrankLength; for example, a request of 172 followed by a
         * failed response leaves crankLengthMm unchanged.
         */
        public int crankLengthMmPending;
        /**
         * Last successful sensor offset response; null until one arrives, and a later failed
         * response does not clear it.
         */
        public CPMCPSR_StartSensorOffsetPacket startSensorOffsetPacket;
    }

    public CPMCPS_Helper(Observer observer, BTLECharacteristic characteristic) {
        super(observer, characteristic);

        registerCapability(Capability.CapabilityType.CyclePowerMeterControl);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public int getCrankLength() {
        synchronized (mMustLock) {
            return mMustLock.crankLengthMm;
        }
    }

    @Override
    public ManualZeroCalibrationResult getLastManualZeroCalibrationResult() {
        synchronized (mMustLock) {
            // Returns the stored packet itself, so callers get null until a zero calibration has
            // succeeded.
            return mMustLock.startSensorOffsetPacket;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        synchronized (mMustLock) {
            // Packet types other than these three responses reach default and are ignored without
            // notifying anyone.
            switch (packet.getType()) {
                case CPMCPSR_StartSensorOffsetPacket:
                    final CPMCPSR_StartSensorOffsetPacket startSensorOffsetPacket = (CPMCPSR_StartSensorOffsetPacket) packet;
                    if (startSensorOffsetPacket.success()) {
                        mMustLock.startSensorOffsetPacket = startSensorOffsetPacket;
                        notifyManualZeroCalibrationResult(true, startSensorOffsetPacket);
                    } else {
                        notifyManualZeroCalibrationResult(false, null);
                    }
                    break;
                case CPMCPSR_SetCrankLengthPacket:
                    final CPMCPSR_SetCrankLengthPacket setCrankLengthPacket = (CPMCPSR_SetCrankLengthPacket) packet;
                    if (setCrankLengthPacket.success()) {
                        // A set response carries no length, so the committed value is whatever the
                        // most recent sendSetCrankLength stored as pending.
                        mMustLock.crankLengthMm = mMustLock.crankLengthMmPending;
                        notifySetCrankLengthResult(true, mMustLock.crankLengthMm);
                    } else {
                        // -1 tells listeners the request failed; the previously stored crank
                        // length is kept.
                        notifySetCrankLengthResult(false, -1);
                    }
                    break;
                case CPMCPSR_GetCrankLengthPacket:
                    final CPMCPSR_GetCrankLengthPacket getCrankLengthPacket = (CPMCPSR_GetCrankLengthPacket) packet;
                    if (getCrankLengthPacket.success()) {
                        mMustLock.crankLengthMm = getCrankLengthPacket.getCrankLengthMm();
                        notifyGetCrankLengthResult(true, mMustLock.crankLengthMm);
                    } else {
                        notifyGetCrankLengthResult(false, -1);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void sendGetCrankLength() {
        L.d("sendGetCrankLength");
        final byte[] data = CPMCPSR_GetCrankLengthPacket.encodeRequest();
        executeWriteCommand(data, Packet.Type.CPMCPSR_GetCrankLengthPacket);
    }

    @Override
    public void sendSetCrankLength(int crankLengthMm) {
        L.d("sendSetCrankLength",crankLengthMm);
        final byte[] data = CPMCPSR_SetCrankLengthPacket.encodeRequest(crankLengthMm);
        executeWriteCommand(data, Packet.Type.CPMCPSR_SetCrankLengthPacket);
        // Pending is stored after the write is issued; processPacket reads it under the same lock
        // when the set response arrives.
        synchronized (mMustLock) {
            mMustLock.crankLengthMmPending = crankLengthMm;
        }
    }

    @Override
    public void sendStartManualZeroConfiguration() {
        L.d("sendStartManualZeroConfiguration");
        final byte[] data = CPMCPSR_StartSensorOffsetPacket.encodeRequest();
        executeWriteCommand(data, Packet.Type.CPMCPSR_StartSensorOffsetPacket);
    }

    private void notifyGetCrankLengthResult(final boolean success, final int crankLengthMm) {
        L.i("notifyGetCrankLengthResult",success,crankLengthMm);
        // Posting is skipped when the set is empty at this moment; otherwise the loop reads the
        // set when run executes, so it reaches whoever is registered then.
        if (!mListeners.isEmpty()) {
            // Listeners run later on the handler, after processPacket has released mMustLock;
            // success and the value are captured as finals.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener mListener : mListeners) {
                        mListener.onGetCrankLengthResponse(success, crankLengthMm);
                    }
                }
            });
        }
    }

    private void notifyManualZeroCalibrationResult(final boolean success, final ManualZeroCalibrationResult manualZeroCalibrationResult) {
        L.i("notifyManualZeroCalibrationResult",success,manualZeroCalibrationResult);
        // Failed calibrations post a null result, so listeners must check success before using it.
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener mListener : mListeners) {
                        mListener.onManualZeroCalibrationResult(success, manualZeroCalibrationResult);
                    }
                }
            });
        }
    }

    private void notifySetCrankLengthResult(final boolean success, final int crankLengthMm) {
        L.i("notifySetCrankLengthResult",success,crankLengthMm);
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener mListener : mListeners) {
                        mListener.onSetCrankLengthResponse(success, crankLengthMm);
                    }
                }
            });
        }
    }

    @Override
    protected void clearListeners() {
        // Empties the set, so any callbacks already posted but not yet run reach no listener.
        mListeners.clear();
    }

}
