/*
 * Command that writes the client configuration descriptor to turn notifications on or off, built
 * by BTLECharacteristic.createSetNotification only when that descriptor exists.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

class BTLECommandSetNotif extends BTLECommandDescriptor {

    /**
     * References the platform's enable or disable constant array directly, and getValue hands out
     * that same array.
     */
    private final byte[] value;

    private final String mToString;

    public BTLECommandSetNotif(BTLECharacteristic characteristic, BTLEDescriptor descriptor, boolean enable) {
        super(characteristic, descriptor);

        // Enable and disable differ here only in which constant is chosen; this class does not
        // perform the descriptor write itself.
        if (enable)
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        else
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        mToString = "BTLECommandSetNotif [" + characteristic + " " + enable + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECommandSetNotif other = (BTLECommandSetNotif) obj;
        // Including the value bytes keeps an enable and a disable for the same characteristic
        // distinct, both in equals and in hash-based collections.
        if (!Arrays.equals(value, other.value))
            return false;
        return true;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.SET_NOTIF;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(value);
        return result;
    }

    @Override
    public String toString() {
        return mToString;
    }
}
