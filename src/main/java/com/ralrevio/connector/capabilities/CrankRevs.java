/*
 * Declares crank revolution reporting, with readings that hold two timestamps, a revolution count,
 * a speed, and an accumulated count with its period. Readings are pushed through onCrankRevsData
 * or pulled through getCrankRevsData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Unlike the other capability interfaces here, this one does not extend Capability, although its
 * Data still extends Capability.Data.
 */
public interface CrankRevs {
	
	public static class Data extends Capability.Data {
		
		/**
		 * Held apart from the time given to Capability.Data, so each reading carries two
		 * independent timestamps.
		 */
		private final TimeInstant mDeviceTime;
		
		private final int mCrankRevs;
		
		private final AngularSpeed mCrankSpeed;

		/**
		 * The accumulated count is a long, while the plain count is an int.
		 */
		private final long mAccumCrankRevs;
		
		private final TimePeriod mAccumCrankRevsPeriod;
		
		/**
		 * Argument order is time, then deviceTime, both of type TimeInstant, so swapping them
		 * compiles silently.
		 */
		public Data(TimeInstant time, TimeInstant deviceTime, int crankRevs, AngularSpeed crankSpeed, long accumCrankRevs, TimePeriod accumCrankRevsPeriod) {
			super(time);
			mDeviceTime = deviceTime;
			mCrankRevs = crankRevs;
			mCrankSpeed = crankSpeed;
			mAccumCrankRevs = accumCrankRevs;
			mAccumCrankRevsPeriod = accumCrankRevsPeriod;
		}
		
		public long getAccumCrankRevs() {
			return mAccumCrankRevs;
		}
		
		public TimePeriod getAccumCrankRevsPeriod() {
			return mAccumCrankRevsPeriod;
		}
		
		public int getCrankRevs() {
			return mCrankRevs;
		}
		
		public AngularSpeed getCrankSpeed() {
			return mCrankSpeed;
		}

		public TimeInstant getDeviceTime() {
			return mDeviceTime;
		}

		@Override
		public String toString() {
			// Prints every field, with the inherited time through getTime.
			return "Data [mAccumCrankRevs=" + mAccumCrankRevs + ", mAccumCrankRevsPeriod=" + mAccumCrankRevsPeriod + ", mCrankRevs=" + mCrankRevs + ", mCrankSpeed=" + mCrankSpeed + ", mDeviceTime=" + mDeviceTime
					+ ", getTime()=" + getTime() + "]";
		}

	}
	
	public interface Listener {
		
		/**
		 * Called with new crank revolution data
		 * @param data
		 */
		public void onCrankRevsData(Data data);
		
	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	public Data getCrankRevsData();
	
}
