/*
 * Declares a tap-detection capability in which each TapType has its own Data, holding the tap kind
 * and a running tap count. Listeners receive new Data and per-type reset notices, and callers read
 * or reset one type at a time.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Double tap detection
 */
public interface DeviceTap extends Capability {

    /** Type of tap. */
    public enum TapType {
        SINGLE, 
        DOUBLE,
    }

    /**
     * The fields declared here are final, so they do not change after construction, and
     * accumulatedTaps is a long count for the single tapType it names.
     */
    public static class Data extends Capability.Data {
        private final TapType tapType;
        private final long accumulatedTaps;

        public Data(TimeInstant timeInstant, TapType tapType, long accumulatedTaps) {
            super(timeInstant);
            this.tapType = tapType;
            this.accumulatedTaps = accumulatedTaps;
        }

        public TapType getTapType() {
            return tapType;
        }

        public long getAccumulatedTaps() {
            return accumulatedTaps;
        }

        @Override
        public String toString() {
            return "DeviceTap.Data [tapType=" + tapType + ", accumulatedTaps=" + accumulatedTaps + "]";
        }
    }

    public static interface Listener {
        public void onDeviceTapData(Data data);

        public void onDeviceTapDataReset(TapType tapType);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    Data getDeviceTapData(TapType tapType);

    void resetDeviceTapData(TapType tapType);

}
