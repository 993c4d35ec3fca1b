package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Resetting zeros distance, active time and average speed, and listeners hear of it through
 * onRunSpeedDataReset.
 */
public interface RunSpeed extends Capability {

	/** Implemented by apps that wish to be notified about RunSpeed{@link RunSpeed.Data} changes */
	public interface Listener {

		/**
		 * Called on RunSpeed{@link RunSpeed.Data} data
		 * 
		 * @param runSpeedData
		 *            The RunSpeed{@link RunSpeed.Data}
		 */
		public void onRunSpeedData(RunSpeed.Data runSpeedData);

		/** called after {@link RunSpeed#resetRunSpeedData} in effect */
		public void onRunSpeedDataReset();

	}

	/**
	 * Retrieve the last received RunSpeed{@link RunSpeed.Data}
	 * 
	 * @return possibly NULL if no RunSpeed{@link RunSpeed.Data} was received
	 */
	public RunSpeed.Data getRunSpeedData();

	/** Add a callback listener */
	public void addListener(Listener listener);

	/** Remove a callback listener */
	public void removeListener(Listener listener);

	/**
	 * Reset and zero accumulated distance, active time and average speed.
	 */
	public void resetRunSpeedData();

	/** Data object for RunSpeed */
	public static class Data extends Capability.Data {

		/** the instantaneous speed at the time the data was sampled */
		private final Speed mSpeed;
		
		/** the calculated average speed */
		private final Speed mAvgSpeed;

		/** the distance accumulated since the last reset */
		private final Distance mAccumulatedDistance;
		
		/** time period over which accumulated distance was acquired */
		private final TimePeriod mAccumulationPeriod;

		/**
		 * Speed and avgSpeed have the same type, so swapping them still compiles but gives wrong
		 * values. The distance and period that follow are meant to describe the same span.
		 */
		public Data(TimeInstant time, Speed speed, Speed avgSpeed,
				Distance accumulatedDistance, TimePeriod accumulationPeriod) {
			
			super(time);

			this.mSpeed = speed;
			this.mAvgSpeed = avgSpeed;
			this.mAccumulatedDistance = accumulatedDistance;
			this.mAccumulationPeriod = accumulationPeriod;
		}

		public Speed getSpeed() {
			return mSpeed;
		}

		public Distance getAccumulatedDistance() {
			return mAccumulatedDistance;
		}

		public TimePeriod getAccumulationPeriod() {
			return mAccumulationPeriod;
		}

		public Speed getAvgSpeed() {
			return mAvgSpeed;
		}

		@Override
		public String toString() {
			// The accumulation period is printed under the label "accumulationTime".
			return "Data [speed=" + mSpeed +
					", avgSpeed=" + mAvgSpeed +
					", accumulatedDistance=" + mAccumulatedDistance +
					", accumulationTime=" + mAccumulationPeriod +
					", getTime()=" + getTime() + "]";
		}
		
	}
}
