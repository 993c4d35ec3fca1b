/*
 * Declares a capability that reports accumulated torque together with the period it covers and
 * whether it came from the crank, the wheel or an unknown source. Readings are pushed to listeners
 * or pulled through getBikeTorqueData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;

/**
 * Bike Torque
 * 
 */
public interface BikeTorque extends Capability {
	
	public enum TorqueSource {
		CRANK,
		UNKNOWN,
		WHEEL
	};
	
	public static class Data extends Capability.Data {
		
		private final Torque accumulatedTorque;
		private final TorqueSource accumulatedTorqueSource;
		private final TimePeriod accumulatedTorquePeriod;
		
		/**
		 * The period argument comes before the source argument, which is a different order from
		 * the fields.
		 */
		public Data(TimeInstant time, Torque accumulatedTorque, TimePeriod torquePeriod, TorqueSource torqueSource) {
			super(time);
			
			this.accumulatedTorque = accumulatedTorque;
			this.accumulatedTorqueSource = torqueSource;
			this.accumulatedTorquePeriod = torquePeriod;
		}
		
		public Torque getAccumulatedTorque() {
			return accumulatedTorque;
		}
		
		/**
		 * @return The time period the accumulated torque was captured over
		 */
		public TimePeriod getAccumulatedTorquePeriod() {
			return accumulatedTorquePeriod;
		}
		
		public TorqueSource getAccumulatedTorqueSource() {
			return accumulatedTorqueSource;
		}

		@Override
		public String toString() {
			// Prints only the torque and its source; the period and the time are left out, so read
			// them through their getters.
			return "Data [accumulatedTorque=" + accumulatedTorque + ", accumulatedTorqueSource=" + accumulatedTorqueSource + "]";
		}

	}
	
	public interface Listener {
		
		public void onBikeTorqueData(Data data);
		
	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	public BikeTorque.Data getBikeTorqueData();

}
