/*
 * A raw power reading that keeps only its timestamp. Every abstract step of SensorRawData is a
 * no-op, and both bike speed and cadence getters return null.
 */
package com.ralrevio.connector.data;

/**
 * Raw data of a bike power sensor. It carries only its time: the power values come as
 * BikePowerData, so there are no speed or cadence counters to calculate or reset.
 */
@Deprecated
public class BikePowerRawData extends SensorRawData {

	public BikePowerRawData(long dataTimeMs) {
		super(dataTimeMs);
	}

	/**
	 * There is nothing to derive, so calling this in any order with reset or setDefaultValues
	 * changes no state.
	 */
	@Override
	public void calculateRawValues() {
	}

	/** @return null, as a power sensor's raw data holds no speed or cadence counters */
	@Override
	public BikeSpeedCadenceData getBikeSpeedCadenceData() {
		return null;
	}

	/** @return null, as a power sensor's raw data holds no speed or cadence counters */
	@Override
	public BikeSpeedCadenceRawData getBikeSpeedCadenceRawData() {
		return null;
	}

	@Override
	public void reset() {
	}

	@Override
	public void setDefaultValues() {
	}
}
