/*
 * Command that writes the client configuration descriptor to turn indications on or off for one
 * characteristic, built by BTLECharacteristic.createSetIndicate only when that descriptor exists.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

class BTLECommandSetIndic extends BTLECommandDescriptor {

    /**
     * Holds the platform's static constant array itself, not a copy, and getValue returns that
     * same array.
     */
    private final byte[] value;

    private final String mToString;

    public BTLECommandSetIndic(BTLECharacteristic characteristic, BTLEDescriptor descriptor, boolean enable) {
        super(characteristic, descriptor);

        // Disabling uses the platform's disable value, which is the same set of bytes
        // BTLECommandSetNotif writes when disabling.
        if (enable)
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        else
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        mToString = "BTLECommandSetIndic [" + characteristic + " " + enable + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECommandSetIndic other = (BTLECommandSetIndic) obj;
        // Comparing the bytes makes enable and disable commands for the same characteristic
        // unequal; a disable from BTLECommandSetNotif with equal bytes still differs because of
        // the class check.
        if (!Arrays.equals(value, other.value))
            return false;
        return true;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.SET_INDIC;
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
