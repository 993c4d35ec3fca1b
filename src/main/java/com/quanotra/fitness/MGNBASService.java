/*
 * Reports a GATT battery level to a single delegate, from explicit reads and from notifications.
 * setGatt asks the base class to enable notifications on the battery level characteristic and
 * falls back to the level-state characteristic only if that fails. getBatteryLevel starts a read
 * whose result comes back through onCharacteristicRead. Both callback paths decode the first byte
 * as an unsigned 8-bit value and pass it through onBatteryLevelChanged, which drops it when no
 * delegate is set.
 */
package com.quanotra.fitness;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;

public class MGNBASService extends MGNGattService {

    static public final String UUID = "0000180f-0000-1000-8000-00805f9b34fb";

    private final static String TAG = "MGNBASService";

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
        public void onBatteryLevelChanged(int battery_level);
    }

    /* GATT Characteristics */
    private final static String CHARACTERISTIC_BATTERY_LEVEL_UUID       = "00002a19-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTIC_BATTERY_LEVEL_STATE_UUID = "00002a1b-0000-1000-8000-00805f9b34fb";

    private Delegate mDelegate = null;

    public MGNBASService(ArrayList<Command> cmd_seq) {
        super(cmd_seq);

        mType = 4;
    }

    @Override
    public void setGatt(BluetoothGatt gatt) {
        super.setGatt(gatt);

        // The second characteristic is tried only when enabling the first returns false, so a
        // device that accepts the first never has the second enabled here.
        if (!enableCharacteristicNotification(CHARACTERISTIC_BATTERY_LEVEL_UUID, true)) {
            enableCharacteristicNotification(CHARACTERISTIC_BATTERY_LEVEL_STATE_UUID, true);
        }
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        boolean ret = super.onCharacteristicRead(characteristic, status);

        // Reads the base class does not accept are passed over without decoding; a failed read of
        // the battery level is only logged and the delegate is not called.
        if (!ret) {
            return false;
        }

        String char_uuid_str = characteristic.getUuid().toString();
        if (char_uuid_str.equals(CHARACTERISTIC_BATTERY_LEVEL_UUID)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                int battery_level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                onBatteryLevelChanged(battery_level);
            } else {
                Log.w(TAG, "Failed to read character: " + char_uuid_str);
            }
        }

        return ret;
    }

    @Override
    public boolean onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(characteristic);

        String char_uuid_str = characteristic.getUuid().toString();
        if (char_uuid_str.equals(CHARACTERISTIC_BATTERY_LEVEL_UUID) ||
            char_uuid_str.equals(CHARACTERISTIC_BATTERY_LEVEL_STATE_UUID)) {
            // Both characteristics are decoded the same way, byte 0 as UINT8, so the reported
            // value lies in 0 to 255.
            int battery_level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            onBatteryLevelChanged(battery_level);
        }

        return false;
    }

    private void onBatteryLevelChanged(int battery_level) {
        if (mDelegate != null) {
            mDelegate.onBatteryLevelChanged(battery_level);
        }
    }

    /* Services API */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Returns only whether the read was started; the level itself arrives later through
     * onCharacteristicRead and the delegate.
     */
    public boolean getBatteryLevel() {
        return readCharacteristic(CHARACTERISTIC_BATTERY_LEVEL_UUID);
    }
}
