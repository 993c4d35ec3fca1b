/*
 * Adds the target descriptor to a characteristic command, for the commands that write a
 * descriptor, such as the indication and notification settings. Equality and hash extend the base
 * ones with the descriptor, so commands on the same characteristic but with different descriptors
 * are unequal.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

abstract class BTLECommandDescriptor extends BTLECommand {

    private final BTLEDescriptor mDescriptor;

    public BTLECommandDescriptor(BTLECharacteristic characteristic, BTLEDescriptor descriptor) {
        super(characteristic);
        mDescriptor = descriptor;
    }

    public BTLEDescriptor getDescriptor() {
        return mDescriptor;
    }

    public BluetoothGattDescriptor getRawDescriptor() {
        return mDescriptor.getRawDescriptor();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mDescriptor == null) ? 0 : mDescriptor.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // super.equals already checks the class and the characteristic; the descriptor comparison
        // then uses BTLEDescriptor's UUID-and-type equality.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECommandDescriptor other = (BTLECommandDescriptor) obj;
        if (mDescriptor == null) {
            if (other.mDescriptor != null)
                return false;
        } else if (!mDescriptor.equals(other.mDescriptor))
            return false;
        return true;
    }
}
