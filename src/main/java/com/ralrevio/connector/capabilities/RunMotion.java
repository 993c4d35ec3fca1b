package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * A device that supports motion can send back data regarding the motion of the device.
 */
public interface RunMotion extends Capability {
	
	/** Use this interface to be notified about change in RunMotion{@link RunMotion.Data} */
	public interface Listener {
		
		/** called on RunMotion{@link RunMotion.Data} is received in {@link RunMotion.Data} object */
		public void onRunMotionData(RunMotion.Data data);
		
		/** called after {@link RunMotion#resetRunMotionData} in effect */
		public void onRunMotionDataReset();
		
	}

	/**
	 * Retrieve the last received RunMotion{@link RunMotion.Data}
	 * 
	 * @return possibly NULL if no RunMotion{@link RunMotion.Data} was received
	 */
	public RunMotion.Data getRunMotionData();

	/** Add a callback listener */
	public void addListener(Listener listener);

	/** Remove a callback listener */
	public void removeListener(Listener listener);
	
	/** 
	 * Reset and zero accumulated step count, active time, average vertical oscillation and
	 * average ground contact time.
	 */
	public void resetRunMotionData();
	
	/** Data object for RunMotion */
	public static class Data extends Capability.Data {
		
		/** Time indicated by RunMotion provider's device clock */
		private final TimeInstant mDeviceTime;
		
		/** A measure of the number of steps taken since the last reset. */
		private final long mMotionCount;
		
		/** The number of steps per minute at the time the data was sampled */
		private final Rate mStepRate;
		
		/** The X component of the motion power vector. */
		private final double mMotionPowerX;
		
		/** The Y component of the motion power vector. */
		private final double mMotionPowerY;
		 
		/** The Z component of the motion power vector. */
		private final double mMotionPowerZ;
		 
		/** A measure of the average ground contact time since the last reset. */
		private final TimePeriod mAvgGroundContactTime;
		
		/** A measure of the average vertical motion of the device since the last reset. */
		private final Distance mAvgVerticalOscillation;
		
		/**
		 * Both times are kept: time goes to Capability.Data and is returned by getTime(), while
		 * deviceTime is the sensor's own clock. The cadence argument becomes the step rate. No
		 * argument is checked for null or range, so every getter returns exactly what was passed
		 * in.
		 */
		public Data(TimeInstant time, TimeInstant deviceTime, long motionCount,	Rate cadence, 
				double motionPowerX, double motionPowerY, double motionPowerZ, 
				TimePeriod avgGroundContactTime, Distance avgVerticalOscillation) {
			
			// Java requires the super call to come first, so the reception time is set before any
			// motion field.
			super(time);
			
			mDeviceTime = deviceTime;
			mMotionCount = motionCount;
			mStepRate = cadence;
			mMotionPowerX = motionPowerX;
			mMotionPowerY = motionPowerY;
			mMotionPowerZ = motionPowerZ;
			mAvgGroundContactTime = avgGroundContactTime;
			mAvgVerticalOscillation = avgVerticalOscillation;
		}

		public TimeInstant getDeviceTime() {
			return mDeviceTime;
		}

		/**
		 * This is a long count since the last resetRunMotionData, whereas RunStepRate keeps its
		 * step total as a double.
		 */
		public long getMotionCount() {
			return mMotionCount;
		}

		public Rate getStepRate() {
			return mStepRate;
		}

		/**
		 * The X, Y and Z components are stored separately, and no combined magnitude is worked out
		 * in this class.
		 */
		public double getMotionPowerX() {
			return mMotionPowerX;
		}

		public double getMotionPowerY() {
			return mMotionPowerY;
		}

		public double getMotionPowerZ() {
			return mMotionPowerZ;
		}

		public TimePeriod getAvgGroundContactTime() {
			return mAvgGroundContactTime;
		}

		public Distance getAvgVerticalOscillation() {
			return mAvgVerticalOscillation;
		}

		@Override
		public String toString() {
			// The step rate is printed under the label "cadence", which matches the constructor
			// argument and not the getter name.
			return "Data [deviceTime=" + mDeviceTime + ", motionCount="
					+ mMotionCount + ", cadence=" + mStepRate + ", motionPowerX="
					+ mMotionPowerX + ", motionPowerY=" + mMotionPowerY
					+ ", motionPowerZ=" + mMotionPowerZ + ", avgGroundContactTime="
					+ mAvgGroundContactTime + ", avgVerticalOscillation="
					+ mAvgVerticalOscillation + ", getTime()=" + getTime() + "]";
		}
		
	}
	
}
