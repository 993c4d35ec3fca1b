/*
 * Tracks a device's firmware revision from incoming packets and reports it to listeners.
 * processPacket keeps the latest firmware revision packet, registers the FirmwareRevision
 * capability and posts the revision string to registered listeners through the callback handler,
 * ignoring other packet types. getCurrentFirwareRevision reads the stored packet, and
 * onDeviceNotConnected clears it, so it returns null until a new packet arrives. All access to the
 * stored packet is guarded by the mMustLock monitor.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareRevision;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class DFR_Helper extends CharacteristicHelper implements FirmwareRevision {

    private final static Logger L = new Logger(DFR_Helper.class);

    /**
     * The copy-on-write set lets listeners be added or removed while a posted notification
     * iterates, and ignores duplicate registrations.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public DFR_Helper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public String getCurrentFirwareRevision() {
        synchronized (mMustLock) {
            // Returns null before any firmware packet arrives or after a disconnect.
            return (mMustLock.lastFirmwareRevisionPacket != null) ?
                    mMustLock.lastFirmwareRevisionPacket.getFirmwareRevisionNumber() : null;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        synchronized (mMustLock) {
            switch (packet.getType()) {
                case FirmwareRevisionPacket:
                    L.i("processPacket", packet);
                    mMustLock.lastFirmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                    registerCapability(Capability.CapabilityType.FirmwareRevision);
                    // Listeners receive the raw string, while getCurrentFirwareRevision returns
                    // the revision number accessor's value.
                    notifyFirmwareRevision(mMustLock.lastFirmwareRevisionPacket.getFirmwareRevisionRawString());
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

    private void notifyFirmwareRevision(final String firmwareRevision) {
        L.d("notifyFirmwareRevision", firmwareRevision);
        // Avoids posting a task when the set is empty; the loop reads the set when the task runs,
        // so later changes still apply.
        if (!mListeners.isEmpty()) {
            // Listeners run later on the handler, outside the lock that processPacket holds here.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onFirmwareRevision(firmwareRevision);
                    }
                }
            });
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        synchronized (mMustLock) {
            mMustLock.lastFirmwareRevisionPacket = null;
        }
    }

    /**
     * Serves both as the lock object and as the holder of the guarded packet.
     */
    private static class MustLock {
        FirmwareRevisionPacket lastFirmwareRevisionPacket = null;
    }

    private final MustLock mMustLock = new MustLock();
}
