/*
 * Holds fixed display and bike settings: the only constructor is package-private and assigns the
 * defaults below to final fields, so every instance returns the same values through its getters.
 */
package com.ralrevio.connector.data;

public class DisplaySettings 
{
	/**
	 * SensorData.isDataStale compares this with whole elapsed seconds, so data turns stale only
	 * after more than 5 full seconds.
	 */
	private static final long DEFAULT_STALE_DATA_TIMEOUT_SECONDS = 5;
	private static final String DEFAULT_STALE_DATA_STRING = "--";
	private static final boolean DEFAULT_METRIC_UNITS = false;
	private static final float DEFAULT_BIKE_WHEEL_CIRCUMFERENCE = 2.070f;
	private static final float DEFAULT_BIKE_COASTING_TIMEOUT_SEC = 3.0f; 

	private final long staleDataTimeout;
	private final String staleDataString;
	private final boolean useMetricUnits;
	private final float bikeWheelCircumference;
	private final float bikeCoastingTimeoutSec;
	
	/**
	 * There are no setters, so changing a setting means changing the defaults above.
	 */
	DisplaySettings()
	{
		this.staleDataTimeout = DEFAULT_STALE_DATA_TIMEOUT_SECONDS;
		this.staleDataString = DEFAULT_STALE_DATA_STRING;
		this.useMetricUnits = DEFAULT_METRIC_UNITS;
		this.bikeWheelCircumference = DEFAULT_BIKE_WHEEL_CIRCUMFERENCE;
		this.bikeCoastingTimeoutSec = DEFAULT_BIKE_COASTING_TIMEOUT_SEC;
	}

	public float getBikeCoastingTimeoutSec() {
		return bikeCoastingTimeoutSec;
	}

	public String getStaleDataString() {
		return staleDataString;
	}

	public float getBikeWheelCircumference() {
		return bikeWheelCircumference;
	}

	public long getStaleDataTimeout() {
		return staleDataTimeout;
	}

	public boolean useMetricUnits() {
		return this.useMetricUnits;
	}
}
