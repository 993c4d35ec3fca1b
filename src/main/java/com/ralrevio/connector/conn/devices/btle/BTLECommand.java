/*
 * Base for GATT operations on one characteristic: subclasses name the operation through
 * getCommandType and carry its payload, while this class tracks how often and when the command was
 * sent. The sender calls sent() each time it transmits. getSendCount and getTimeSinceSendMs read
 * those figures under the same lock, so they can be read safely from another thread.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Abstract class representing a device command.
 */
public abstract class BTLECommand {

    public static enum CommandType {
        READ, SET_INDIC, SET_NOTIF, WRITE
    }

    /**
     * Groups the send time and count so they are always updated together under one lock.
     */
    private static class MustLock {

        long sendTimeMs = 0;

        int sendCount = 0;
    }

    private final MustLock mMustLock = new MustLock();

    private final BTLECharacteristic mCharacteristic;

    public BTLECommand(BTLECharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    /**
     * Equal when the characteristics are equal, which means the same UUID; subclasses add their
     * own fields on top.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECommand other = (BTLECommand) obj;
        if (mCharacteristic == null) {
            if (other.mCharacteristic != null)
                return false;
        } else if (!mCharacteristic.equals(other.mCharacteristic))
            return false;
        return true;
    }

    public BTLECharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    public abstract CommandType getCommandType();

    public BluetoothGattCharacteristic getRawCharacteristic1() {
        return mCharacteristic.getRawCharacteristic1();
    }

    /**
     * @return The number of times that this command has been sent
     */
    public int getSendCount() {
        synchronized (mMustLock) {
            return mMustLock.sendCount;
        }
    }

    /**
     * @return The amount of time that has passed since {@link #sent()}
     */
    public long getTimeSinceSendMs() {
        // Before the first sent() call sendTimeMs is 0, so this returns the full current epoch
        // time in milliseconds, a very large value.
        synchronized (mMustLock) {
            return System.currentTimeMillis() - mMustLock.sendTimeMs;
        }
    }

    public UUID getUuid() {
        return getRawCharacteristic1().getUuid();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCharacteristic == null) ? 0 : mCharacteristic.hashCode());
        return result;
    }

    public void sent() {
        synchronized (mMustLock) {
            mMustLock.sendTimeMs = System.currentTimeMillis();
            mMustLock.sendCount++;
        }
    }

}
