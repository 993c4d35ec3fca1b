package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Monitor the heartrate sensor.
 */
public interface Heartrate extends Capability {

    /** The data associated with the heartrate sensor. */
    public static class Data extends Capability.Data {
        private final Rate heartrate;
        private final Rate avgHeartrate;
        private final double accumulatedBeats;
        private final TimePeriod accumulationPeriod;

        /**
         * Constructor.
         *
         * @param time when data was received.
         * @param heartrate current heartrate.
         * @param avgHeartrate average heartrate.
         * @param accumulatedBeats number of beats since last reset.
         * @param accumulationPeriod time between last reset and current data.
         */
        public Data(TimeInstant time, Rate heartrate, Rate avgHeartrate, double accumulatedBeats, TimePeriod accumulationPeriod) {
            super(time);
            this.heartrate = heartrate;
            this.avgHeartrate = avgHeartrate;
            this.accumulatedBeats = accumulatedBeats;
            this.accumulationPeriod = accumulationPeriod;
        }

        /**
         * Same count as getAccumulatedBeats, narrowed to float. Above 16,777,216, not every whole
         * count can be represented exactly.
         */
        public float getAccumBeatCount() {
            return (float) accumulatedBeats;
        }

        /**
         * Returns the same period as getAccumulationPeriod.
         */
        public TimePeriod getAccumBeatCountPeriod() {
            return accumulationPeriod;
        }

        /** Number of beats since last reset. */
        public double getAccumulatedBeats() {
            return accumulatedBeats;
        }

        /** Time between last reset and current data. */
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        /** Average heartrate. */
        public Rate getAvgHeartrate() {
            return avgHeartrate;
        }

        /** Last heartrate reading. */
        public Rate getHeartrate() {
            return heartrate;
        }

        /** Last heartrate reading in BPM. */
        public int getHeartrateBpm() {
            // Rounds to the nearest whole beat: 72.5 becomes 73 and 72.4 becomes 72. The long
            // returned by Math.round is cast to int.
            return (int) Math.round(heartrate.asEventsPerMinute());
        }

        @Override
        public String toString() {
            return "Heartrate.Data [heartrate=" + heartrate + ", avgHeartrate=" + avgHeartrate + ", accumulatedBeats="
                    + accumulatedBeats + ", accumulationPeriod=" + accumulationPeriod + ", getTime()=" + getTime()
                    + "]";
        }
    }

    /** Observe incoming heartrate data. */
    public static interface Listener {
        public void onHeartrateData(Heartrate.Data data);

        public void onHeartrateDataReset();
    }

    /**
     * Add a heartrate sensor data listener, to receive events when there is a new heartrate reading.
     *
     * @param listener the listener
     */
    void addListener(Listener listener);

    /**
     *  Remove a listener.
     *
     * @param listener the listener
     */
    void removeListener(Listener listener);

    /**
     * @return the current data.
     */
    Heartrate.Data getHeartrateData();

    /**
     * Reset the beat accumulation on the sensor.
     */
    void resetHeartrateData();

}
