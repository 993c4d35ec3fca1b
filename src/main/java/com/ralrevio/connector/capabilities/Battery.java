package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Readings are pushed to listeners. A new one can be requested with sendReadBatteryData and read
 * back with getBatteryData.
 */
public interface Battery extends Capability {
	
	/**
	 * UNKNOWN is a value of its own, so callers can test for it rather than for null.
	 */
	public enum BatteryLevel { CRITICAL, LOW, GOOD, UNKNOWN }
	
	/**
	 * A battery reading and the time it was taken. The level field is final once constructed.
	 */
	public static class Data extends Capability.Data {
		
		private final BatteryLevel batteryLevel;
		
		public Data(TimeInstant time, BatteryLevel batteryLevel) {
			super(time);
			this.batteryLevel = batteryLevel;
		}
		
		public BatteryLevel getBatteryLevel() {
			return batteryLevel;
		}

		@Override
		public String toString() {
			return "Data [batteryLevel=" + batteryLevel + "]";
		}
		
	}
	
	public interface Listener {
		
		public void onBatteryData(Data data);
		
	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	/**
	 * Request the board to send an updated battery reading
	 * @return false if the board is not ready to receive a request
	 */
	public boolean sendReadBatteryData();
	
	// /////////////////////////////////////////////////////////////////////////////
	// PULL NOTIFY VALUES
	// /////////////////////////////////////////////////////////////////////////////
	
	public Data getBatteryData();

}
