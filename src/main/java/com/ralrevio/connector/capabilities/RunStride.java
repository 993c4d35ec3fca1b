package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Unlike RunSpeed and RunStepRate, this capability has neither a reset method nor a reset
 * callback. Each sample carries only a stride length.
 */
public interface RunStride extends Capability {

	/** Implemented by apps that wish to be notified about RunStride{@link RunStride.Data} changes */
	public interface Listener {

		/**
		 * Called on RunStride{@link RunStride.Data} data
		 * 
		 * @param runStrideData
		 *            The RunStride{@link RunStride.Data}
		 */
		public void onRunStrideData(RunStride.Data runStrideData);

	}

	/**
	 * Retrieve the last received RunStride{@link RunStride.Data}
	 * 
	 * @return possibly NULL if no RunStride{@link RunStride.Data} was received
	 */
	public RunStride.Data getRunStrideData();

	/** Add a callback listener */
	public void addListener(Listener listener);

	/** Remove a callback listener */
	public void removeListener(Listener listener);

	/** Data object for RunStride */
	public static class Data extends Capability.Data {

		/** the length of the stride */
		private final Distance strideLength;
		
		/**
		 * The stride length is stored as given, with no null or range check.
		 */
		public Data(TimeInstant time, Distance strideLength) {
			super(time);
			
			this.strideLength = strideLength;
		}

		public Distance getStrideLength() {
			return strideLength;
		}

		@Override
		public String toString() {
			return "Data [strideLength=" + strideLength +
					", getTime()=" + getTime() + "]";
		}
		
	}
}
