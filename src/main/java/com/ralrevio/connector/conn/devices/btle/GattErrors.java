/*
 * Translates integer GATT status codes into the connector's SensorConnectionError values, and
 * names the status constants 0x80 to 0x8e. Only 0x008d and 0x101 get specific errors; every other
 * status falls through to the unknown error.
 */
package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.connector.HardwareConnectorEnums;

class GattErrors {

    static HardwareConnectorEnums.SensorConnectionError getSensorConnectionError(int status) {
        switch (status) {
            case GATT_ENCRYPTED_NO_MITM:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM;
            // GATT_FAILURE
            case 0x101:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_FAILURE;
            // Every other code lands here, including 0 and the remaining named constants.
            default:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_UNKNOWN_ERROR;
        }
    }

    static final int GATT_NO_RESOURCES = 0x0080;

    static final int GATT_INTERNAL_ERROR = 0x0081;

    static final int GATT_WRONG_STATE = 0x0082;

    static final int GATT_DB_FULL = 0x0083;

    static final int GATT_BUSY = 0x0084;

    static final int GATT_ERROR = 0x0085;

    static final int GATT_CMD_STARTED = 0x0086;

    static final int GATT_ILLEGAL_PARAMETER = 0x0087;

    static final int GATT_PENDING = 0x0088;

    static final int GATT_AUTH_FAIL = 0x0089;

    static final int GATT_MORE = 0x008a;

    static final int GATT_INVALID_CFG = 0x008b;

    static final int GATT_SERVICE_STARTED = 0x008c;

    static final int GATT_ENCRYPTED_NO_MITM = 0x008d;

    static final int GATT_NOT_ENCRYPTED = 0x008e;

    /**
     * Its value 0 equals BluetoothGatt.GATT_SUCCESS, which ToString.gattStatus prints as
     * GATT_SUCCESS.
     */
    static final int GATT_ENCRYPTED_MITM = 0;

}
