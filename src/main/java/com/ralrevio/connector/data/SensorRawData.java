/*
 * Abstract base for the deprecated raw sensor readings. The constructor fixes the reading time,
 * and subclasses implement calculating, resetting and defaulting values, and expose any bike speed
 * and cadence data they hold.
 */
package com.ralrevio.connector.data;

/**
 * Base of the raw sensor readings, before they are turned into SensorData. Subclasses set
 * mDataTime to the time of the newest reading they hold.
 */
@Deprecated
public abstract class SensorRawData {

	protected long mDataTime;

	public SensorRawData(long dataTimeMs) {
		mDataTime = dataTimeMs;
	}

	/** Derives the accumulated values from the latest raw readings. */
	public abstract void calculateRawValues();

	public abstract BikeSpeedCadenceData getBikeSpeedCadenceData();

	public abstract BikeSpeedCadenceRawData getBikeSpeedCadenceRawData();

	public abstract void reset();

	/** Sets the values shown before the first real reading arrives. */
	public abstract void setDefaultValues();
}
