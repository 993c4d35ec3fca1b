/*
 * Declares a capability that reports maximum and minimum angle, force and torque magnitudes in a
 * single reading. Listeners receive each reading through onBikeExtremeMagnitudesData, and
 * getBikeExtremeMagnitudesData gives pull access to a reading.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.Torque;

/**
 * Bike Extreme Magnitudes: maximum and minimum force, torque and angle
 */

public interface BikeExtremeMagnitudes extends Capability {
	
	/**
	 * Immutable holder of six values, a max and min pair for each of angle, force and torque, plus
	 * the timestamp from Capability.Data.
	 */
	public static class Data extends Capability.Data {
		
		private final Angle extremeAngleMagnitudeMax;
		private final Angle extremeAngleMagnitudeMin;
		
		private final Force extremeForceMagnitudeMax;
		private final Force extremeForceMagnitudeMin;
		
		private final Torque extremeTorqueMagnitudeMax;
		private final Torque extremeTorqueMagnitudeMin;

		/**
		 * The arguments go in pairs, max before min, in the order angle, force, torque. Within a
		 * pair both share one type, so a swapped max and min compiles silently and only shows up
		 * in the values.
		 */
		public Data(TimeInstant time, Angle extremeAngleMagnitudeMax, Angle extremeAngleMagnitudeMin,
				Force extremeForceMagnitudeMax, Force extremeForceMagnitudeMin, Torque extremeTorqueMagnitudeMax,
				Torque extremeTorqueMagnitudeMin) {
			super(time);

			this.extremeAngleMagnitudeMax = extremeAngleMagnitudeMax;
			this.extremeAngleMagnitudeMin = extremeAngleMagnitudeMin;
			this.extremeForceMagnitudeMax = extremeForceMagnitudeMax;
			this.extremeForceMagnitudeMin = extremeForceMagnitudeMin;
			this.extremeTorqueMagnitudeMax = extremeTorqueMagnitudeMax;
			this.extremeTorqueMagnitudeMin = extremeTorqueMagnitudeMin;
		}

		public Angle getExtremeAngleMagnitudeMax() {
			return extremeAngleMagnitudeMax;
		}

		public Angle getExtremeAngleMagnitudeMin() {
			return extremeAngleMagnitudeMin;
		}

		public Force getExtremeForceMagnitudeMax() {
			return extremeForceMagnitudeMax;
		}

		public Force getExtremeForceMagnitudeMin() {
			return extremeForceMagnitudeMin;
		}

		public Torque getExtremeTorqueMagnitudeMax() {
			return extremeTorqueMagnitudeMax;
		}

		public Torque getExtremeTorqueMagnitudeMin() {
			return extremeTorqueMagnitudeMin;
		}

		@Override
		public String toString() {
			// Lists all six fields but leaves out the timestamp.
			return "Data [extremeAngleMagnitudeMax=" + extremeAngleMagnitudeMax + ", extremeAngleMagnitudeMin="
					+ extremeAngleMagnitudeMin + ", extremeForceMagnitudeMax=" + extremeForceMagnitudeMax
					+ ", extremeForceMagnitudeMin=" + extremeForceMagnitudeMin + ", extremeTorqueMagnitudeMax="
					+ extremeTorqueMagnitudeMax + ", extremeTorqueMagnitudeMin=" + extremeTorqueMagnitudeMin + "]";
		}

	}
	
	public interface Listener {
		
		public void onBikeExtremeMagnitudesData(Data data);
		
	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	/**
	 * Pull counterpart of the listener callback.
	 */
	public BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData();

}
