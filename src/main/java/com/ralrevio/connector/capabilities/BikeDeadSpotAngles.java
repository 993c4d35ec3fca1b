/*
 * Declares a capability that publishes top and bottom dead-spot angles. Readings arrive pushed
 * through onBikeDeadSpotAnglesData or pulled from getBikeDeadSpotAnglesData.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Bike Dead Spot Angles
 */

public interface BikeDeadSpotAngles extends Capability {
	
	/**
	 * Immutable reading: the two angles plus the timestamp held by Capability.Data.
	 */
	public static class Data extends Capability.Data {
		
		private final Angle topDeadSpotAngle;
		private final Angle bottomDeadSpotAngle;
		
		/**
		 * The top angle comes before the bottom one, and both share the Angle type, so swapped
		 * arguments still compile.
		 */
		public Data(TimeInstant time, Angle topDeadSpotAngle, Angle bottomDeadSpotAngle) {
			super(time);
			
			this.topDeadSpotAngle = topDeadSpotAngle;
			this.bottomDeadSpotAngle = bottomDeadSpotAngle;
		}
		
		public Angle getTopDeadSpotAngle() {
			return topDeadSpotAngle;
		}
		
		public Angle getBottomDeadSpotAngle() {
			return bottomDeadSpotAngle;
		}

		@Override
		public String toString() {
			return "Data [topDeadSpotAngle=" + topDeadSpotAngle + ", bottomDeadSpotAngle=" + bottomDeadSpotAngle + "]";
		}

	}
	
	public interface Listener {
		
		public void onBikeDeadSpotAnglesData(Data data);
		
	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	/**
	 * Pull access to a reading, matching what the listener is given.
	 */
	public BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData();

}
