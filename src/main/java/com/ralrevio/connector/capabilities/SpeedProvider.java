package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;

/** Provides speed information */
public interface SpeedProvider {

	/** Use this interface to be notified about change in speed{@link SpeedProvider.Data} */
	public interface Listener {
		
		/** Called with current speed data */
		public void onSpeedData(SpeedProvider.Data speedData);
		
	}
	
	/**
	 * This class does not extend Capability.Data. It keeps its own time plus a separate gpsTime.
	 */
	public static class Data {
		private final TimeInstant time;
		private final TimeInstant gpsTime;
		private final Speed speed;
		
		/**
		 * Time and gpsTime have the same type, so swapping them still compiles but mixes up the
		 * two clocks.
		 */
		public Data(TimeInstant time, TimeInstant gpsTime, Speed speed) {
			this.time = time;
			this.gpsTime = gpsTime;
			this.speed = speed;
		}
		
		public Speed getSpeed() {
			return speed;
		}
		
		public TimeInstant getTime() {
			return time;
		}
		
		public TimeInstant getGpsTime() {
			return gpsTime;
		}
		
		@Override
		public String toString() {
			return "Data [time=" + time + ", gpsTime=" + gpsTime + ", speed="
					+ speed + "]";
		}
	}	

	/**
	 * Retrieve the last received speed data
	 * 
	 * @return possibly NULL if no speed data received
	 */
	public SpeedProvider.Data getSpeedData();
	
	/** Add a speed callback listener */
	public void addListener(Listener listener);
	
	/** Remove a speed callback listener */
	public void removeListener(Listener listener);
}
