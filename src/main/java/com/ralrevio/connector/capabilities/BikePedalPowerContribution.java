package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Bike Pedal Power Contribution: left and right crank shares of the total power
 */

public interface BikePedalPowerContribution extends Capability {
	
	public static class Data extends BikePedalPowerBalance.Data {
		
		/**
		 * The balance percent stored by the parent is taken as the left crank's share.
		 */
		public Data(TimeInstant time, Power instantaneousPower, float leftPedalPowerBalancePercent) {
			super(time, instantaneousPower, leftPedalPowerBalancePercent);
		}

		/**
		 * @return The measured contribution of the left crank to the total power
		 */
		public Power getLeftPedalPowerContribution() {
			// Throws if the instantaneous power is null. toString calls this method, so it throws
			// in that case too.
			double powerWatts = getInstantaneousPower().asWatts();
			// Example: 250 W at a 52 % balance gives 250 * 52 / 100 = 130 W for the left crank.
			Power leftPower = Power.fromWatts(powerWatts * getPedalPowerBalancePercent() / 100.0);
			return leftPower;
		}

		/**
		 * @return The percentage contribution of the left crank to the total power
		 */
		public float getLeftPedalPowerContributionPercent() {
			return getPedalPowerBalancePercent();
		}

		/**
		 * @return The measured contribution of the right crank to the total power
		 */
		public Power getRightPedalPowerContribution() {
			double powerWatts = getInstantaneousPower().asWatts();
			// The right crank gets the remainder. With 250 W at 52 %, that is 250 * 48 / 100 = 120
			// W, so left and right add up to the total.
			Power rightPower = Power.fromWatts(powerWatts *(100.0 - getPedalPowerBalancePercent()) / 100.0);
			return rightPower;
		}

		/**
		 * @return The percentage contribution of the right crank to the total power
		 */
		public float getRightPedalPowerContributionPercent() {
			// Float arithmetic: 100 - 52.0 = 48.0.
			return 100 - getPedalPowerBalancePercent();
		}

		@Override
		public String toString() {
			return "BikePedalPowerContribution.Data [getLeftPedalPowerContribution()=" + getLeftPedalPowerContribution()
					+ ", getLeftPedalPowerContributionPercent()=" + getLeftPedalPowerContributionPercent()
					+ ", getRightPedalPowerContribution()=" + getRightPedalPowerContribution()
					+ ", getRightPedalPowerContributionPercent()=" + getRightPedalPowerContributionPercent()
					+ ", getPedalPowerBalancePercent()=" + getPedalPowerBalancePercent() + ", getInstantaneousPower()="
					+ getInstantaneousPower() + ", getTime()=" + getTime() + "]";
		}

	}
	
	public interface Listener {
		
		public void onBikePedalPowerContributionData(Data data);
		
	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	public BikePedalPowerContribution.Data getBikePedalPowerContributionData();

}
