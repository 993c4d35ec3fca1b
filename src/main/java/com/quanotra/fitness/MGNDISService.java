/*
 * Collects device-information characteristics into one DeviceInfo record and hands it to a
 * delegate as reads complete. getAllDevicesInfo requests nine reads in a row through the base
 * class, and each result comes back through onCharacteristicRead. Text characteristics are stored
 * as strings decoded from offset 0; the system ID, certification data and PnP ID are kept as raw
 * byte arrays. The same DeviceInfo instance is updated in place for the service's lifetime, so a
 * field stays null until its read succeeds and earlier values persist. After every successful read
 * the base class accepts, the delegate receives that shared record, so it may see several partial
 * updates.
 */
package com.quanotra.fitness;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;

public class MGNDISService extends MGNGattService {

    static public final String UUID = "0000180a-0000-1000-8000-00805f9b34fb";

    /* GATT Service */
    @Override
    public String getUUID() {
        return UUID;
    }

    @Override
    public void terminate() {
    }

    /* Delegate */
    public interface Delegate {
        public void onDeviceInfoUpdate(DeviceInfo device_info);
    }

    /* GATT Characteristics */
    private final static String CHARACTERISTIC_SYSTEM_ID_UUID           = "00002a23-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTIC_MODEL_NUMBER_UUID        = "00002a24-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTIC_SERIAL_NUMBER_UUID       = "00002a25-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTIC_FIRMWARE_REVISION_UUID   = "00002a26-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTIC_HARDWARE_REVISION_UUID   = "00002a27-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTIC_SOFTWARE_REVISION_UUID   = "00002a28-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTIC_MANUFACTURER_NAME_UUID   = "00002a29-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTIC_CERTIFICATION_DATA_UUID  = "00002a2a-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTIC_PNP_ID_UUID              = "00002a50-0000-1000-8000-00805f9b34fb";

    /**
     * Fields are public and mutable, and the delegate is given this very object rather than a
     * copy, so later reads change what it already holds.
     */
    public class DeviceInfo {
        public byte[] system_id = null;
        public String model_number = null;
        public String serail_number = null;
        public String firmware_revision = null;
        public String hardware_revision = null;
        public String software_revision = null;
        public String manufacturer_name = null;
        public byte[] certification_data = null;
        public byte[] pnp_id = null;
    }

    private DeviceInfo mDeviceInfo;
    private Delegate mDelegate;

    public MGNDISService(ArrayList<Command> cmd_seq) {
        super(cmd_seq);

        // The record starts with every field null and is never replaced.
        mDeviceInfo = new DeviceInfo();
        mDelegate = null;

        mType = 1;
    }

    /* Override parent */
    @Override
    public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        boolean ret = super.onCharacteristicRead(characteristic, status);

        // Stops before touching mDeviceInfo or the delegate when the base class does not accept
        // the read.
        if (!ret) {
            return false;
        }

        String char_uuid_str = characteristic.getUuid().toString();
        if (CHARACTERISTIC_SYSTEM_ID_UUID.equals(char_uuid_str)) {
            // A failed read leaves the previous value in place rather than clearing it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceInfo.system_id = characteristic.getValue();
            }
        } else if (CHARACTERISTIC_MODEL_NUMBER_UUID.equals(char_uuid_str)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceInfo.model_number = characteristic.getStringValue(0);
            }
        } else if (CHARACTERISTIC_SERIAL_NUMBER_UUID.equals(char_uuid_str)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceInfo.serail_number = characteristic.getStringValue(0);
            }
        } else if (CHARACTERISTIC_FIRMWARE_REVISION_UUID.equals(char_uuid_str)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceInfo.firmware_revision = characteristic.getStringValue(0);
            }
        } else if (CHARACTERISTIC_HARDWARE_REVISION_UUID.equals(char_uuid_str)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceInfo.hardware_revision = characteristic.getStringValue(0);
            }
        } else if (CHARACTERISTIC_SOFTWARE_REVISION_UUID.equals(char_uuid_str)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceInfo.software_revision = characteristic.getStringValue(0);
            }
        } else if (CHARACTERISTIC_MANUFACTURER_NAME_UUID.equals(char_uuid_str)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceInfo.manufacturer_name = characteristic.getStringValue(0);
            }
        } else if (CHARACTERISTIC_CERTIFICATION_DATA_UUID.equals(char_uuid_str)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceInfo.certification_data = characteristic.getValue();
            }
        } else if (CHARACTERISTIC_PNP_ID_UUID.equals(char_uuid_str)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceInfo.pnp_id = characteristic.getValue();
            }
        }

        // This runs after any successful read, including one whose UUID matched none of the
        // branches above, so the delegate can be called with an unchanged record.
        if (mDelegate != null && status == BluetoothGatt.GATT_SUCCESS) {
            mDelegate.onDeviceInfoUpdate(mDeviceInfo);
        }

        return ret;
    }

    /* Services API */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * The return values of readCharacteristic are ignored, so the caller cannot tell which
     * requests were started; the delegate is told once per successful read rather than once for
     * the whole set.
     */
    public void getAllDevicesInfo() {
        readCharacteristic(CHARACTERISTIC_SYSTEM_ID_UUID);
        readCharacteristic(CHARACTERISTIC_MODEL_NUMBER_UUID);
        readCharacteristic(CHARACTERISTIC_SERIAL_NUMBER_UUID);
        readCharacteristic(CHARACTERISTIC_FIRMWARE_REVISION_UUID);
        readCharacteristic(CHARACTERISTIC_HARDWARE_REVISION_UUID);
        readCharacteristic(CHARACTERISTIC_SOFTWARE_REVISION_UUID);
        readCharacteristic(CHARACTERISTIC_MANUFACTURER_NAME_UUID);
        readCharacteristic(CHARACTERISTIC_CERTIFICATION_DATA_UUID);
        readCharacteristic(CHARACTERISTIC_PNP_ID_UUID);
    }
}
