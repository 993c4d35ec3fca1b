package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

/** Running Steps Capability */
public interface RunSteps extends Capability {
	
	/** Use this interface to be notified about change in steps */
	public interface Listener {
		
		/** called on RunSteps{@link RunSteps.Data} is received in RunSteps{@link RunSteps.Data} object */
		public void onRunStepsData(RunSteps.Data runStepsData);
		
	}
	
	/**
	 * Retrieve the last received RunSteps{@link RunSteps.Data}
	 * 
	 * @return possibly NULL if no RunSteps{@link RunSteps.Data} was received
	 */
	public RunSteps.Data getRunStepsData();

	/** Add a callback listener */
	public void addListener(Listener listener);

	/** Remove a callback listener */
	public void removeListener(Listener listener);
	
	/** Data object for RunSteps */
	public static class Data extends Capability.Data {
		
		/** Create a new RunStepsData object */
		public Data(TimeInstant time) {
			// This Data holds nothing beyond the time given to Capability.Data: there is no count
			// field, and RunSteps has no reset method.
			super(time);
		}
	}

}
