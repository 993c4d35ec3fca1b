/*
 * Keeps a cache of device-information strings (name, revisions, manufacturer, model, serial
 * number, system id) for a Bluetooth LE device and serves them through the DeviceInfo capability.
 * The constructor picks the matching GATT characteristics out of the supplied map.
 * sendReadDeviceInfo queues a read of one of them on the shared gatt. When the answer comes back
 * as a packet, processPacket stores the decoded string under a lock and posts it to the registered
 * listeners. getDeviceInfo returns only values already stored, so it yields null for a type until
 * such a packet has been processed.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {

    private static final Logger logger = new Logger(DeviceInfo_Helper.class);

    /**
     * A copy-on-write set lets the posted callback loop iterate a snapshot, so listeners added or
     * removed during a callback cause no ConcurrentModificationException.
     */
    final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Groups state that may only be touched while synchronized on mMustLock, because the HashMap
     * inside is not thread-safe.
     */
    private static class MustLock {
        // DeviceInfo.Type -> Value
        final Map<Type, String> values = new HashMap<Type, String>();
    } // MustLock

    private final MustLock mMustLock = new MustLock();

    /**
     * Filled only by the constructor and read afterwards. SYSTEM_ID never gets an entry, so a read
     * of that type always returns false.
     */
    private final Map<Type, BTLECharacteristic> mCharacteristics = new HashMap<Type, BTLECharacteristic>();
    
    /**
     * May be null, in which case sendReadDeviceInfo always returns false.
     */
    private final BTLEGatt mBtleGatt;

    public DeviceInfo_Helper(Observer observer, Map<BTLECharacteristic.Type, BTLECharacteristic> mapOfCharacteristics, BTLEGatt mBtleGatt) {
        super(observer);
        // A null map leaves mCharacteristics empty, so every read request fails with false.
        if (mapOfCharacteristics != null) {
            BTLECharacteristic btleCharacteristic;
            // Each lookup is skipped when the device does not expose that characteristic, leaving
            // that type unreadable.
            btleCharacteristic = mapOfCharacteristics.get(BTLECharacteristic.Type.GENERAL_DEVICE_NAME);
            if (btleCharacteristic != null) {
                mCharacteristics.put(Type.DEVICE_NAME, btleCharacteristic);
            }
            btleCharacteristic = mapOfCharacteristics.get(BTLECharacteristic.Type.DEVICE_FIRMWARE_REV);
            if (btleCharacteristic != null) {
                mCharacteristics.put(Type.FIRMWARE_REVISION, btleCharacteristic);
            }
            btleCharacteristic = mapOfCharacteristics.get(BTLECharacteristic.Type.DEVICE_HARDWARE_REV);
            if (btleCharacteristic != null) {
                mCharacteristics.put(Type.HARDWARE_REVISION, btleCharacteristic);
            }
            btleCharacteristic = mapOfCharacteristics.get(BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME);
            if (btleCharacteristic != null) {
                mCharacteristics.put(Type.MANUFACTURER_NAME, btleCharacteristic);
            }
            btleCharacteristic = mapOfCharacteristics.get(BTLECharacteristic.Type.DEVICE_MODEL_NUMBER);
            if (btleCharacteristic != null) {
                mCharacteristics.put(Type.MODEL_NUMBER, btleCharacteristic);
            }
            btleCharacteristic = mapOfCharacteristics.get(BTLECharacteristic.Type.DEVICE_SOFTWARE_REV);
            if (btleCharacteristic != null) {
                mCharacteristics.put(Type.SOFTWARE_REVISION, btleCharacteristic);
            }
            btleCharacteristic = mapOfCharacteristics.get(BTLECharacteristic.Type.GENERAL_DEVICE_NAME);
            if (btleCharacteristic != null) {
                mCharacteristics.put(Type.DEVICE_NAME, btleCharacteristic);
            }
            btleCharacteristic = mapOfCharacteristics.get(BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER);
            if (btleCharacteristic != null) {
                mCharacteristics.put(Type.SERIAL_NUMBER, btleCharacteristic);
            }
        }
        this.mBtleGatt = mBtleGatt;
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public String getDeviceInfo(Type fai) {
        synchronized (mMustLock) {
            return mMustLock.values.get(fai);
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Registers the capability only after the base class has handled the connect.
        registerCapability(Capability.CapabilityType.DeviceInfo);
    }

    @Override
    public void processPacket(Packet packet) {
        // Both stay null for packet types not listed below, so such packets change nothing and
        // notify no one.
        Type dit = null;
        String value = null;
        switch (packet.getType()) {
        case DeviceNamePacket:
            final DeviceNamePacket deviceNamePacket = (DeviceNamePacket) packet;
            dit = Type.DEVICE_NAME;
            value = deviceNamePacket.getDeviceName();
            break;
        case FirmwareRevisionPacket:
            final FirmwareRevisionPacket firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
            dit = Type.FIRMWARE_REVISION;
            value = firmwareRevisionPacket.getFirmwareRevisionNumber();
            break;
        case HardwareRevisionPacket:
            final HardwareRevisionPacket hardwareRevisionPacket = (HardwareRevisionPacket) packet;
            dit = Type.HARDWARE_REVISION;
            value = hardwareRevisionPacket.getHardwareRevision();
            break;
        case ManufacturerNamePacket:
            final ManufacturerNamePacket manufacturerNamePacket = (ManufacturerNamePacket) packet;
            dit = Type.MANUFACTURER_NAME;
            value = manufacturerNamePacket.getManufacturerName();
            break;
        case ModelNumberPacket:
            final ModelNumberPacket modelNumberPacket = (ModelNumberPacket) packet;
            dit = Type.MODEL_NUMBER;
            value = modelNumberPacket.getModelNumber();
            break;
        case SerialNumberPacket:
            final SerialNumberPacket serialNumberPacket = (SerialNumberPacket) packet;
            dit = Type.SERIAL_NUMBER;
            value = serialNumberPacket.getSerialNumber();
            break;
        case SoftwareRevisionPacket:
            final SoftwareRevisionPacket softwareRevisionPacket = (SoftwareRevisionPacket) packet;
            dit = Type.SOFTWARE_REVISION;
            value = softwareRevisionPacket.getSoftwareRevision();
            break;
        case SystemIdPacket:
            final SystemIdPacket systemIdPacket = (SystemIdPacket) packet;
            dit = Type.SYSTEM_ID;
            // Decodes the raw system-id bytes with the platform default charset.
            value = new String(systemIdPacket.getSystemId());
            break;
        default:
            break;
        }
        // A packet with a null value is ignored, so the earlier cached value survives. A repeated
        // value overwrites the entry and notifies listeners again.
        if (dit != null && value != null) {
            synchronized (mMustLock) {
                mMustLock.values.put(dit, value);
            }
            // Called after the lock is released, so listener work never runs while mMustLock is
            // held.
            notifyDeviceInfoData(dit, value);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendReadDeviceInfo(Type type) {
    	boolean rval = false;
    	if (mBtleGatt != null) {
    		BTLECharacteristic btleCharacteristic = mCharacteristics.get(type);
			if (btleCharacteristic != null) {
	    		// The read is queued first and the gatt is then told to execute its current
	    		// command.
	    		mBtleGatt.queueCommand(btleCharacteristic.createRead());
	    		mBtleGatt.executeCurrentCommandAndCheckNext();
	    		rval = true;
	    	}
    	}
    	return rval;
    }
    
    private void notifyDeviceInfoData(final Type type, final String value) {
        logger.d("notifyDeviceInfoData", type, value);
        // With no listeners nothing is posted. A listener added later misses this value but can
        // still fetch it with getDeviceInfo.
        if (!mListeners.isEmpty()) {
            // Listeners are called through mCallbackHandler rather than directly. The set is read
            // when the runnable runs, so a listener added between post and run still receives the
            // value.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onDeviceInfo(type, value);
                    }
                }
            });
        }
    }

    @Override
    protected void clearListeners() {
        // Drops every listener at once. Cached values in mMustLock are kept.
        mListeners.clear();
    }

}
