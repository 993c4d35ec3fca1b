/*
 * Declares a capability that reports instantaneous bike power, pushed through onBikePowerData or
 * pulled through getBikePowerData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;

public interface BikePower extends Capability {
	
	/**
	 * Base of BikePedalPowerBalance.Data, so balance readings also carry the instantaneous power.
	 */
	public static class Data extends Capability.Data {
		
		private final Power instantaneousPower;
		
		public Data(TimeInstant time, Power instantaneousPower) {
			super(time);
			
			this.instantaneousPower = instantaneousPower;
		}
		
		public Power getInstantaneousPower() {
			return instantaneousPower;
		}

		@Override
		public String toString() {
			// Includes the inherited time through getTime.
			return "BikePower.Data [instantaneousPower=" + instantaneousPower + ", getTime()=" + getTime() + "]";
		}

	}
	
	public interface Listener {
		
		public void onBikePowerData(Data data);
		
	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	public BikePower.Data getBikePowerData();

}
