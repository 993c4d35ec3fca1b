/*
 * Turns Bluetooth GATT values into readable log text. Status codes, connection states, write types
 * and permission bitmasks become names. Characteristics and descriptors become UUID-prefix
 * summaries built with WFUtility. Every method is static and keeps no state, and the switch-based
 * lookups fall back to a label carrying the decimal value for any code they don't list.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.ralrevio.connector.util.WFUtility;

/**
 * Declared abstract so it cannot be instantiated; callers use its static methods directly.
 */
abstract class ToString {

    public static String gattStatus(int status) {
        // Case order does not affect matching. The values 0x0080 to 0x008e repeat those of the
        // GattErrors constants, and 0x101 is the code GattErrors maps to
        // BTLE_CONNECT_GATT_FAILURE.
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            /**
             * Read not permitted
             */
            case 0x0002:
                return "GATT_READ_NOT_PERMITTED";
            /**
             * Write not permitted
             */
            case 0x0003:
                return "GATT_WRITE_NOT_PERMITTED";
            /**
             * Insufficient authentication
             */
            case 0x0005:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            /**
             * Request not supported
             */
            case 0x0006:
                return "GATT_REQUEST_NOT_SUPPORTED";
            /**
             * Insufficient encryption
             */
            case 0x000f:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            /**
             * Invalid offset
             */
            case 0x0007:
                return "GATT_INVALID_OFFSET";
            /**
             * Invalid attribute length
             */
            case 0x000d:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 0x0080:
                return "GATT_NO_RESOURCES";
            case 0x0081:
                return "GATT_INTERNAL_ERROR";
            case 0x0082:
                return "GATT_WRONG_STATE";
            case 0x0083:
                return "GATT_DB_FULL";
            case 0x0084:
                return "GATT_BUSY";
            case 0x0085:
                return "GATT_ERROR";
            case 0x0086:
                return "GATT_CMD_STARTED";
            case 0x0087:
                return "GATT_ILLEGAL_PARAMETER";
            case 0x0088:
                return "GATT_PENDING";
            case 0x0089:
                return "GATT_AUTH_FAIL";
            case 0x008a:
                return "GATT_MORE";
            case 0x008b:
                return "GATT_INVALID_CFG";
            case 0x008c:
                return "GATT_SERVICE_STARTED";
            case 0x008d:
                return "GATT_ENCRYPTED_NO_MITM";
            case 0x008e:
                return "GATT_NOT_ENCRYPTED";
            case 0x101:
                return "GATT_FAILURE";
            default:
                // Unlisted codes print in decimal, so 0x0001 gives UNKNOWN_ERROR_1 and 0x90 gives
                // UNKNOWN_ERROR_144.
                return "UNKNOWN_ERROR_" + Integer.toString(status);
        }
    }

    public static String gattConnectionState(int gatt_connection_state) {
        switch (gatt_connection_state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                // An unexpected state such as 7 gives UNKNOWN 7.
                return "UNKNOWN " + Integer.toString(gatt_connection_state);
        }
    }

    public static String gattCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Shows the UUID prefix from WFUtility, followed by the characteristic's currently cached
        // value as a hex string.
        return WFUtility.getUuidPrefix(characteristic.getUuid()) + ": " + WFUtility.getHexString(characteristic.getValue());
    }

    public static String gattDescriptor(BluetoothGattDescriptor descriptor) {
        // The UUID is read through getCharacteristic(), so the descriptor must belong to a
        // characteristic. The parent's UUID is shown as a prefix and the descriptor's own UUID in
        // full.
        return "(" + WFUtility.getUuidPrefixString(descriptor.getCharacteristic().getUuid().toString()) + ": " + descriptor.getUuid() + ")";
    }

    public static String gattWriteType(int writeType) {
        switch (writeType) {
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                return "WRITE_DEFAULT";
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return "WRITE_NO_RSP";
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return "WRITE_SIGNED";
            default:
                // Unknown write types print in decimal, for example UNKNOWN 3.
                return "UNKNOWN " + Integer.toString(writeType);
        }
    }

    public static String gattCharacteristicPermissions(int permissions) {
        // Tests each permission bit on its own and appends one name plus a space for each set bit.
        // A mask of PERMISSION_READ | PERMISSION_WRITE gives READ WRITE.
        StringBuilder sb = new StringBuilder();
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ) > 0) {
            sb.append("READ ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) > 0) {
            sb.append("READ_ECNRYPTED ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) > 0) {
            sb.append("READ_ENCRYPTED_MITM ");
        }

        // Write flags are checked after the read flags, so read names always come first.
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE) > 0) {
            sb.append("WRITE ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) > 0) {
            sb.append("WRITE_ENCRYPTED ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) > 0) {
            sb.append("WRITE_ENCRYPTED_MITM ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) > 0) {
            sb.append("WRITE_SIGNED ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) > 0) {
            sb.append("WRITE_SIGNED_MITM ");
        }

        // trim drops the trailing space, and a mask of 0 yields an empty string.
        return sb.toString().trim();
    }
}
