package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface RunStepRate extends Capability {

	/** Implemented by apps that wish to be notified about RunStepRate{@link RunStepRate.Data} changes */
	public interface Listener {

		/**
		 * Called on RunStepRate{@link RunStepRate.Data} data
		 * 
		 * @param runStepRateData
		 *            The RunStepRate{@link RunStepRate.Data}
		 */
		public void onRunStepRateData(RunStepRate.Data runStepRateData);

		/** called after {@link RunStepRate#resetRunStepRateData} in effect */
		public void onRunStepRateDataReset();

	}

	/**
	 * Retrieve the last received RunStepRate{@link RunStepRate.Data}
	 * 
	 * @return possibly NULL if no RunStepRate{@link RunStepRate.Data} was received
	 */
	public RunStepRate.Data getRunStepRateData();

	/** Add a callback listener */
	public void addListener(Listener listener);

	/** Remove a callback listener */
	public void removeListener(Listener listener);

	/**
	 * Reset and zero accumulated steps, active time and average step rate.
	 */
	public void resetRunStepRateData();

	/** Data object for RunStepRate */
	public static class Data extends Capability.Data {

		/** The current step rate */
		private final Rate stepRate;
		
		/** Cumulative step count since the last reset */
		private final double accumulatedSteps;

		/** time period over which the steps were accumulated */
		private final TimePeriod accumulationPeriod;

		/** the calculated average step rate */
		private final Rate avgStepRate;
		
		/**
		 * The argument order (stepRate, avgStepRate, accumulatedSteps) differs from the field
		 * order. The two Rate arguments have the same type, so swapping them still compiles.
		 */
		public Data(TimeInstant time, Rate stepRate, Rate avgStepRate, double accumulatedSteps,
				TimePeriod accumulationPeriod) {
			
			super(time);

			this.stepRate = stepRate;
			this.avgStepRate = avgStepRate;
			this.accumulatedSteps = accumulatedSteps;
			this.accumulationPeriod = accumulationPeriod;
		}

		public Rate getStepRate() {
			return stepRate;
		}

		/**
		 * The step total is a double, so a provider may report fractional steps here.
		 */
		public double getAccumulatedSteps() {
			return accumulatedSteps;
		}

		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		public Rate getAvgStepRate() {
			return avgStepRate;
		}

		@Override
		public String toString() {
			// The step total goes through sDecimalFormat and is not concatenated raw, so its
			// printed digits depend on that format.
			return "RunStepRate.Data [stepRate=" + stepRate +
					", accumulatedSteps=" + sDecimalFormat.format(accumulatedSteps) +
					", accumulationPeriod=" + accumulationPeriod + 
					", getTime()=" + getTime() + "]";
		}
		
	}
}
