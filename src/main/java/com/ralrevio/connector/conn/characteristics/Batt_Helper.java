/*
 * Turns battery packets from a Bluetooth LE device into coarse battery levels, keeps the latest
 * reading and passes it to listeners on the callback handler. Devices whose product type makes
 * isStages true are handled differently. For them, only LevelStatePacket updates the reading, with
 * lower thresholds, and sendReadBatteryData reads only the level-state characteristic. The cached
 * reading and the product-type flag share one lock.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper for Battery characteristics.
 */
public class Batt_Helper extends CharacteristicHelper implements Battery {

    private static final Logger L = new Logger("Batt_Helper");
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Guards both data and isStages; processPacket, getBatteryData and isStages all synchronize on
     * this object.
     */
    private final MustLock mMustLock = new MustLock();
    private static class MustLock {
        Battery.Data data;

        /**
         * Null until the product type is known; then true for a Stages power meter.
         */
        Boolean isStages;
    }

    private final BTLECharacteristic mBattLevCh;
    private final BTLECharacteristic mBattLevStateCh;
    private final BTLECharacteristic mBattPowStateCh;
    private final BTLEGatt mBtleGatt;

    public Batt_Helper(Observer observer,
                       BTLECharacteristic battLev,
                       BTLECharacteristic battLevState,
                       BTLECharacteristic battPowState,
                       BTLEGatt btleGatt) {
        super(observer);

        mBattLevCh = battLev;
        mBattLevStateCh = battLevState;
        mBattPowStateCh = battPowState;
        mBtleGatt = btleGatt;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        // Called after the base class's connection handling, so the Battery capability is
        // registered only once a device is connected.
        registerCapability(Capability.CapabilityType.Battery);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Battery.Data getBatteryData() {
        // Returns null until the first battery packet has been processed.
        synchronized (mMustLock) {
            return mMustLock.data;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.BatteryLevelPacket) || packet.isType(Packet.Type.PowerStatePacket) || packet.isType(Packet.Type.LevelStatePacket)) {
            // Resolved before taking the lock; isStages locks the same monitor itself, which is
            // reentrant in any case.
            final boolean isStages = isStages();

            synchronized (mMustLock) {
                switch (packet.getType()) {
                    case BatteryLevelPacket:
                        // Devices flagged by isStages ignore BatteryLevelPacket, so only
                        // LevelStatePacket changes their reading. A PowerStatePacket passes the
                        // filter above but matches no case, so it leaves data unchanged.
                        if (!isStages) {
                            // Standard Battery Level service
                            final BatteryLevelPacket batteryLevelPacket = (BatteryLevelPacket) packet;
                            final BatteryLevel level = convertBatteryPercentToLevel(batteryLevelPacket.getBatteryLevel());
                            mMustLock.data = new Battery.Data(TimeInstant.fromMillisecondsSinceRef(packet.getReceptionTimeMsSinceRef()), level);
                            // Runs while the lock is held, but it only posts work, so listeners
                            // run later on the callback handler and not under the lock.
                            notifyBatteryData(mMustLock.data);
                        }
                        break;

                    case LevelStatePacket:
                        final LevelStatePacket levelStatePacket = (LevelStatePacket) packet;
                        final BatteryLevel level;
                        if (isStages) {
                            // With this device type, 12 percent maps to GOOD; the standard
                            // conversion would give LOW.
                            level = convertBatteryPercentToLevelStages(levelStatePacket.getBatteryLevel());
                        } else {
                            level = convertBatteryPercentToLevel(levelStatePacket.getBatteryLevel());
                        }

                        mMustLock.data = new Battery.Data(TimeInstant.fromMillisecondsSinceRef(packet.getReceptionTimeMsSinceRef()), level);
                        notifyBatteryData(mMustLock.data);
                        break;
                }
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendReadBatteryData() {
        boolean sent = false;
        // Returns false only when there is no GATT; a null characteristic is simply not read.
        if (mBtleGatt != null) {
            BTLECharacteristic battLevCh = mBattLevCh;
            BTLECharacteristic battLevStateCh = mBattLevStateCh;
            BTLECharacteristic battPowStateCh = mBattPowStateCh;

            if (isStages()) {
                // Stages Power takes a free ride with Battery Level State Characteristic
                battLevCh = null;
                battPowStateCh = null;
            }

            if (battLevCh != null) {
                mBtleGatt.queueCommand(battLevCh.createRead());
            }
            if (battLevStateCh != null) {
                mBtleGatt.queueCommand(battLevStateCh.createRead());
            }
            if (battPowStateCh != null) {
                mBtleGatt.queueCommand(battPowStateCh.createRead());
            }
            // Called once, after all the reads are queued, not once per read.
            mBtleGatt.executeCurrentCommandAndCheckNext();
            sent = true;
        }
        return sent;
    }



    private boolean isStages() {
        synchronized (mMustLock) {
            // While the product type is UNKNOWN, the flag stays null and is retried on each call,
            // and false is returned meanwhile. Once set, it is never recomputed.
            if (mMustLock.isStages == null) {
                final Observer observer = getObserver();
                final ProductType productType = observer.getProductType();
                if (productType == ProductType.STAGES_POWER) {
                    mMustLock.isStages = true;
                } else if (productType != ProductType.UNKNOWN) {
                    mMustLock.isStages = false;
                }
            }
            return (mMustLock.isStages != null) ? mMustLock.isStages : false;
        }
    }

    private void notifyBatteryData(final Battery.Data data) {
        L.d("notifyBatteryData", data);

        // Nothing is posted when there are no listeners. The copy-on-write set lets the handler
        // iterate while listeners are added or removed.
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onBatteryData(data);
                    }
                }
            });
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Worked example: 51 gives GOOD, 50 gives LOW, 11 gives LOW, 10 gives CRITICAL, and 0 or a
     * negative value gives UNKNOWN.
     */
    private static BatteryLevel convertBatteryPercentToLevel(int levelPercent) {
        return (levelPercent > 50) ? BatteryLevel.GOOD :
               (levelPercent > 10) ? BatteryLevel.LOW :
                (levelPercent > 0) ?  BatteryLevel.CRITICAL :
                                      BatteryLevel.UNKNOWN;
    }
    /**
     * Worked example: 16 gives GOOD, 15 gives LOW, 6 gives LOW, 5 gives CRITICAL, and 0 gives
     * UNKNOWN.
     */
    private static BatteryLevel convertBatteryPercentToLevelStages(int levelPercent) {
        return (levelPercent > 15) ? BatteryLevel.GOOD :
               (levelPercent > 5) ?  BatteryLevel.LOW :
               (levelPercent > 0) ?  BatteryLevel.CRITICAL :
                                     BatteryLevel.UNKNOWN;
    }
}
