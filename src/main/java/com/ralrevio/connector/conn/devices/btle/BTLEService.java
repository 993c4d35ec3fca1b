/*
 * Wraps a BluetoothGattService whose 16-bit code is listed in Type, together with
 * BTLECharacteristic wrappers for its supported characteristics. create is the only way to build
 * one: it reads the code from the service UUID, maps it through Type.fromCode, and returns null
 * for codes not in the enum or for UUIDs that fail to parse. The constructor converts each
 * characteristic with BTLECharacteristic.create, logs and skips those that come back null, and
 * keeps the rest in an unmodifiable collection.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * Abstracts a BluetoothGattService as supported by this jar.
 */
public class BTLEService {

    /**
     * Service codes known to this class; each code must be distinct, because fromCode keeps only
     * one entry per code.
     */
    public enum Type {
        /**
         * Generic Access Service
         */
        GENERAL(0x1800),
        /**
         * Generic Attribute Service
         */
        GENERIC(0x1801),
        /**
         * Device Information Service
         */
        DEVICE(0x180A),
        /**
         * Battery Service
         */
        BATTERY(0x180F),
        /**
         * Heart Rate Service
         */
        HEARTRATE(0x180D),
        /**
         * Link Loss Service
         */
        LINK_LOSS(0x1803),
        /**
         * Tx Power Service
         */
        TX_POWER(0x1804),

        THERMOMETER(0x1809),

        BLOOD_PRESSURE(0x1810),

        BLOOD_GLUCOSE(0x1808),

        CYC_SPEED_CADENCE(0x1816),

        CYC_POWER_METER(0x1818),

        RUN_SPEED_CADENCE(0x1814),

        FIRMWARE(0xEE01),

        DISPLAY(0xEE02),

        DATA_TRANSFER(0xEE03),

        // Wahoo Fitness Scale
        SCALE(0x1901),

        // immediate alert
        IMMEDIATE_ALERT(0x1802),

        // Nordic DFU
        NORDIC_DFU(0x1530),

        // Magellan Echo Fit
        MAGELLAN_ECHO_FIT(0x1010);


        private final int mCode;

        Type(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        private static final SparseArray<Type> VALUES = new SparseArray<>();

        static {
            // Built once at class load; fromCode returns null for a code with no constant, as
            // SparseArray.get does.
            for (Type type : Type.values()) VALUES.put(type.getCode(), type);
        }

        public static Type fromCode(int code) {
            return VALUES.get(code);
        }
    }

    public enum Type2 {
        ;
    }

    public static BTLEService create(BluetoothGattService service) {
        BTLEService result;

        try {
            // In the Bluetooth base UUID form, characters 4 to 7 of the UUID string hold the
            // 16-bit code. For 0000180d-0000-1000-8000-00805f9b34fb the substring is 180d, which
            // parses as hex to 0x180D and maps to HEARTRATE. Only these four characters are
            // checked.
            final int uuidPrefix = Integer.parseInt(service.getUuid().toString().substring(4, 8), 16);

            final Type type = Type.fromCode(uuidPrefix);

            result = (type != null) ? new BTLEService(service, type) : null; // NOTE: returns null if unsupported
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    private final Logger L;

    private final BluetoothGattService mService;

    private final Type mType;

    private final Collection<BTLECharacteristic> mBTLECharacteristics;

    private BTLEService(BluetoothGattService service, Type type) {
        mService = service;
        mType = type;

        L = new Logger(BTLEService.class.getSimpleName() + " " + mType);
        L.d("alloc-construct");

        Collection<BTLECharacteristic> tmp = new ArrayList<>();

        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);
            if (btleCharacteristic != null) {
                tmp.add(btleCharacteristic);
            } else {
                L.w("Unsupported characteristic " + characteristic.getUuid());
            }
        }

        // A read-only view, so callers of getCharacteristics cannot add or remove wrappers.
        mBTLECharacteristics = Collections.unmodifiableCollection(tmp);
    }

    public Collection<BTLECharacteristic> getCharacteristics() {
        return mBTLECharacteristics;
    }

    public Type getType() {
        return mType;
    }

    public UUID getUuid() {
        return mService.getUuid();
    }

    public BluetoothGattService getService() {
        return mService;
    }

    @Override
    public String toString() {
        return mType.toString();
    }

}
