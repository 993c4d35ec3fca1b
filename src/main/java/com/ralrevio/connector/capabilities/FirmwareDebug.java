/*
 * Declares a debug-data capability. sendEnableDebug and sendDisableDebug switch debug output. Each
 * FirmwareDebug.Data, a raw byte array with its time, goes to listeners and can be read back with
 * getFirmwareDebugData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

import java.util.Arrays;

/**
 * Debug firmware.
 */
public interface FirmwareDebug extends Capability {

    public static class Data extends Capability.Data {

        private final byte[] data;

        public Data(TimeInstant timeInstant, byte[] data) {
            super(timeInstant);
            // Keeps the caller's array, not a copy, and getData returns that same array.
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "FirmwareDebug.Data [data=" + Arrays.toString(data) + ", getTime()=" + getTime() + "]";
        }
    }

    public static interface Listener {
        public void onFirmwareDebugData(FirmwareDebug.Data data);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    FirmwareDebug.Data getFirmwareDebugData();

    boolean sendEnableDebug();

    boolean sendDisableDebug();

}
