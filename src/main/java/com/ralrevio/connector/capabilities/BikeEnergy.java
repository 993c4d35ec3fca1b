/*
 * Declares a capability that reports accumulated energy, either pushed to listeners or pulled
 * through getBikeEnergyData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Bike Energy
 * 
 */
public interface BikeEnergy extends Capability {
	
	/**
	 * Immutable reading of one accumulated energy value with its timestamp.
	 */
	public static class Data extends Capability.Data {
		
		private final Energy accumulatedEnergy;
		
		public Data(TimeInstant time, Energy accumulatedEnergy) {
			super(time);
			
			this.accumulatedEnergy = accumulatedEnergy;
		}
		
		public Energy getAccumulatedEnergy() {
			return accumulatedEnergy;
		}

		@Override
		public String toString() {
			return "Data [accumulatedEnergy=" + accumulatedEnergy + "]";
		}

	}
	
	public interface Listener {
		
		public void onBikeEnergyData(Data data);
		
	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	public BikeEnergy.Data getBikeEnergyData();

}
