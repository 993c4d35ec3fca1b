package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/** Wheel Revolutions capability */
public interface WheelRevs extends Capability {
	
	/** Use this interface to be notified about change in {@link WheelRevs.Data} */
	public interface Listener {
		
		/** Called with current capability data */
		public void onWheelRevsData(Data data);

	}

	/**
	 * Retrieve the last received {@link WheelRevs.Data}
	 * 
	 * @return possibly NULL if no data received
	 */
	public Data getWheelRevsData();

	/** Add a callback listener */
	public void addListener(Listener listener);

	/** Remove a callback listener */
	public void removeListener(Listener listener);
	
	/** Data object for wheel speed and wheel revolutions */
	public static class Data extends Capability.Data {
		
		/** Time indicated by sensor's device clock */
		private final TimeInstant mDeviceTime;
		
		/** Count of wheel revolutions */
		private final long mWheelRevs;
		
		/** Instantaneous wheel angular speed */
		private final AngularSpeed mWheelSpeed;
		
		/** Total accumulated wheel revolutions */
		private final long mAccumWheelRevs;
		
		/** Time period over which the wheel revolutions were accumulated */
		private final TimePeriod mAccumWheelRevsPeriod;
		
		/**
		 * The reception time becomes getTime() and deviceTime is the sensor clock. WheelRevs and
		 * accumWheelRevs are both longs, so swapping them still compiles.
		 */
		public Data(TimeInstant receptionTime, TimeInstant deviceTime, long wheelRevs,
				AngularSpeed wheelSpeed, long accumWheelRevs,
				TimePeriod accumWheelRevsPeriod) {
			
			// The super call must come first, before the other fields are set.
			super(receptionTime);
			mDeviceTime = deviceTime;
			mWheelRevs = wheelRevs;
			mWheelSpeed = wheelSpeed;
			mAccumWheelRevs = accumWheelRevs;
			mAccumWheelRevsPeriod = accumWheelRevsPeriod;
		}

		/**
		 * Read this total together with getAccumWheelRevsPeriod(), which covers the same span.
		 */
		public long getAccumWheelRevs() {
			return mAccumWheelRevs;
		}

		public TimePeriod getAccumWheelRevsPeriod() {
			return mAccumWheelRevsPeriod;
		}

		public TimeInstant getDeviceTime() {
			return mDeviceTime;
		}

		public long getWheelRevs() {
			return mWheelRevs;
		}

		public AngularSpeed getWheelSpeed() {
			return mWheelSpeed;
		}

		@Override
		public String toString() {
			// The labels here use the field names with their m prefix, unlike the other Data
			// classes.
			return "Data [mAccumWheelRevs=" + mAccumWheelRevs
					+ ", mAccumWheelRevsPeriod=" + mAccumWheelRevsPeriod
					+ ", mDeviceTime=" + mDeviceTime + ", mWheelRevs="
					+ mWheelRevs + ", mWheelSpeed=" + mWheelSpeed
					+ ", getTime()=" + getTime() + "]";
		}
		
	}
}
