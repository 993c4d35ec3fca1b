/*
 * Declares a capability that reports pedal power balance together with instantaneous power.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Bike Pedal Power Balance
 */

public interface BikePedalPowerBalance extends Capability {
	
	/**
	 * Extends BikePower.Data, so every reading also carries the instantaneous power and the time.
	 */
	public static class Data extends BikePower.Data {

		/**
		 * The percentage is stored as given, with no range check.
		 */
		private final float pedalPowerBalancePercent;
		
		public Data(TimeInstant time, Power instantaneousPower, float pedalPowerBalancePercent) {
			super(time, instantaneousPower);
			this.pedalPowerBalancePercent = pedalPowerBalancePercent;
		}

		/**
		 * @return The pedal power balance expressed as per cent
		 */
		public float getPedalPowerBalancePercent() {
			return pedalPowerBalancePercent;
		}

		@Override
		public String toString() {
			// Reads the inherited values through their getters because the parent fields are
			// private.
			return "BikePedalPowerBalance.Data [pedalPowerBalancePercent=" + pedalPowerBalancePercent
					+ ", getInstantaneousPower()=" + getInstantaneousPower() + ", getTime()=" + getTime() + "]";
		}


	}
	
	public interface Listener {
		
		public void onBikePedalPowerBalanceData(Data data);
		
	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	public BikePedalPowerBalance.Data getBikePedalPowerBalanceData();

}
