package com.ralrevio.connector.data;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.WFUtility;

import java.text.DecimalFormat;

/** A set of bike speed/cadence data. */
public class BikeSpeedCadenceData extends SensorData {

	private static final Logger	L = new Logger(BikeSpeedCadenceData.class);

	
	/** The last instant crank RPM obtained from the speed/cadence sensor. */
	public int instantCrankRPM;

	/** The last instant wheel RPM obtained from the speed/cadence sensor. */
	public int instantWheelRPM;

	/** The raw wheel RPMs obtained from the sensor since the beginning of recording. */
	public long accumWheelRevolutions;

	/** The accumulated wheel time obtained from the sensor since the beginning of recording. */	
	public float accumSpeedTime;

	/** The last speed timestamp. */
	public long speedTimestamp;

	/** The speed timestamp overflow bool */
	public boolean speedTimestampOverflow;

	/** Is speed data present in the report. */
	public boolean speedSupported;

	/** The raw crank revolutions obtained from the sensor since the beginning of recording. */	
	public long accumCrankRevolutions;

	/** The accumulated crank time obtained from the sensor since the beginning of recording. */	
	public float accumCadenceTime;

	/** The last cadence timestamp. */
	public long cadenceTimestamp;

	/** The cadence timestamp overflow bool. */
	public boolean cadenceTimestampOverflow;

	/** When wheel data was last received. */
	private final long	mWheelDataTime;
	
	
	/** When cadence data was last received. */
	private final long	mCadenceDataTime;
	
	
	/**
	 * The wheel and cadence times are compared against System.currentTimeMillis(), so they must be
	 * epoch milliseconds.
	 */
	public BikeSpeedCadenceData(long dataTime, long wheelDataTime, long cadenceDataTime) {
		super(dataTime);
		mWheelDataTime = wheelDataTime;
		mCadenceDataTime = cadenceDataTime;
	}

	public String getFormattedCadence(boolean showUnits) {

		long timeNow = System.currentTimeMillis();
		final float timeOffsetSec = (float)(timeNow - mCadenceDataTime) / 1000.0f; 
		// Uses the plain coasting timeout, with no crank-only adjustment and no isDataStale()
		// check, unlike BikePowerData.
		final boolean bCoasting = timeOffsetSec > getSettings().getBikeCoastingTimeoutSec();

		final String retVal;

		if (bCoasting) {
			L.v("getFormattedCadence coasting", timeNow, mCadenceDataTime, timeOffsetSec, getSettings().getBikeCoastingTimeoutSec());
			retVal = getSettings().getStaleDataString();
		} else {
			retVal = Integer.toString(instantCrankRPM) + (showUnits ? " RPM" : "");
			L.v("getFormattedCadence", retVal);
		}
		
		return retVal;
	}

	public String getFormattedDistance(boolean showUnits) {
		// Compute distance in kilometers...
		double dist = (accumWheelRevolutions * (double) getSettings().getBikeWheelCircumference()) / 1000.0;
		// The km figure assumes the circumference is in meters. For example, 10000 revolutions ×
		// 2.1 m / 1000 = 21.00 km.
		if (!getSettings().useMetricUnits()) {
			// Convert to miles if metric units were not selected...
			dist = WFUtility.kilometersToMiles(dist);
		} /* else leave as kilometers */
		DecimalFormat df = new DecimalFormat("0.00");
		String retVal = df.format(dist);
		if (showUnits) {
			if (getSettings().useMetricUnits()) {
				retVal += " km";
			} else {
				retVal += " mi";
			}
		}
		return retVal;
	}

	public String getFormattedSpeed(boolean showUnits) {

		long timeNow = System.currentTimeMillis();
		final float timeOffsetSec = (float)(timeNow - mWheelDataTime) / 1000.0f; 
		// Staleness comes from wheel data time alone, independent of cadence.
		final boolean bCoasting = timeOffsetSec > getSettings().getBikeCoastingTimeoutSec();

		final String retVal;

		if (bCoasting) {
			retVal = getSettings().getStaleDataString();
		} else {
			// Compute speed in kilometers/hour...
			double spd = (0.06 * instantWheelRPM * (double) getSettings().getBikeWheelCircumference());
			// With circumference in meters, 0.06 × RPM × circumference is km/h. For example, 200
			// rpm × 2.1 m × 0.06 = 25.2 km/h.
			if (!getSettings().useMetricUnits()) {
				// Convert to miles/hour if metric units were not selected...
				spd = WFUtility.kilometersToMiles(spd);
			} /* else leave as kilometers/hour */
			DecimalFormat df = new DecimalFormat("0.0");
			String formatted = df.format(spd);

			if (showUnits) {
				if (getSettings().useMetricUnits()) {
					formatted += " " + "km/h";
				} else {
					formatted += " " + "MPH";
				}
			}
			retVal = formatted;
		}
		
		return retVal;
		
	}

	/**
	 * Clears counters, instant values and overflow flags. speedSupported and the two data times
	 * are left unchanged.
	 */
	public void reset()	{
		accumCrankRevolutions = 0;
		accumCadenceTime = 0;
		instantCrankRPM = 0;
		cadenceTimestamp = 0;
		cadenceTimestampOverflow = false;
		accumWheelRevolutions = 0;
		accumSpeedTime = 0;
		instantWheelRPM = 0;
		speedTimestamp = 0;
		speedTimestampOverflow = false;
	}
	
	public boolean isSpeedSupported()	{
		return speedSupported;
	}
}
