/*
 * Wraps a GATT descriptor whose UUID maps to a known Type, for use in BTLECharacteristic's
 * descriptor list and in the set-indication and set-notification commands. The static create
 * method parses the same four hex digits of the UUID string as BTLECharacteristic does. It returns
 * null for an unknown code or on any exception. Instances are immutable, and equality and hash use
 * the owning characteristic's UUID, the descriptor's UUID and the type.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

public class BTLEDescriptor {

    public enum Type {
        HRS(0x180D),

        NONE(0),

        CHARACTERISTIC_EXTENDED_PROPERTIES(0x2900),

        CHARACTERISTIC_USER_DESCRIPTION(0x2901),

        CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902),

        SERVER_CHARACTERISTIC_CONFIGURATION(0x2903),

        CHARACTERISTIC_PRESENTATION_FORMAT(0x2904),

        CHARACTERISTIC_AGGREGATE_FORMAT(0x2905),

        VALID_RANGE(0x2906),

        EXTERNAL_REPORT_REFERENCE(0x2907),

        REPORT_REFERENCE(0x2908),

        NUMBER_OF_DIGITS(0x2909),

        TRIGGER_SETTING(0x290A);

        /**
         * Filled by the static block once all constants exist; fromCode returns null for a code
         * that is not listed.
         */
        private static final SparseArray<Type> VALUES = new SparseArray<Type>();

        static {
            for (Type t : Type.values())
                VALUES.put(t.getCode(), t);
        }

        private final int mCode;

        private Type(int code) {
            this.mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        public static Type fromCode(int code) {
            return VALUES.get(code);
        }
    }

    private final BluetoothGattDescriptor mRawDescriptor;

    private final BluetoothGattCharacteristic mRawCharacteristic;

    private final Type mType;

    /**
     * @return the descriptor if supported, null if descriptor not supported.
     */
    public static BTLEDescriptor create(BluetoothGattDescriptor rawDescriptor) {
        BTLEDescriptor descriptor = null;
        try {
            // Characters 4 to 7 of the UUID string give the 16-bit code; for example, a string
            // starting 00002902- yields "2902", which fromCode maps to
            // CLIENT_CHARACTERISTIC_CONFIGURATION.
            String uuidStr = rawDescriptor.getUuid().toString();
            String uuidCode = uuidStr.substring(4, 8);
            int intValue = Integer.parseInt(uuidCode, 16);
            Type type = Type.fromCode(intValue);
            if (type != null) {
                descriptor = new BTLEDescriptor(rawDescriptor, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return descriptor;
    }

    private BTLEDescriptor(BluetoothGattDescriptor rawDescriptor, Type type) {
        mRawDescriptor = rawDescriptor;
        // Keeps the owning characteristic so that equality can tell apart same-UUID descriptors on
        // different characteristics.
        mRawCharacteristic = rawDescriptor.getCharacteristic();
        mType = type;
    }

    public BluetoothGattDescriptor getRawDescriptor() {
        return mRawDescriptor;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public String toString() {
        return mType.name();
    }

    public boolean isType(Type type) {
        return mType.equals(type);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes UUIDs rather than the platform objects, matching equals, so two wrappers of the
        // same descriptor made at different times hash alike.
        result = prime * result + ((mRawCharacteristic == null) ? 0 : mRawCharacteristic.getUuid().hashCode());
        result = prime * result + ((mRawDescriptor == null) ? 0 : mRawDescriptor.getUuid().hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLEDescriptor other = (BTLEDescriptor) obj;
        if (mRawCharacteristic == null) {
            if (other.mRawCharacteristic != null)
                return false;
        } else if (!mRawCharacteristic.getUuid().equals(other.mRawCharacteristic.getUuid()))
            return false;
        if (mRawDescriptor == null) {
            if (other.mRawDescriptor != null)
                return false;
        } else if (!mRawDescriptor.getUuid().equals(other.mRawDescriptor.getUuid()))
            return false;
        if (mType != other.mType)
            return false;
        return true;
    }

}
