package com.ralrevio.connector.data;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.util.WFUtility;

import java.text.DecimalFormat;

/** A set of bike power data. */
public class BikePowerData extends SensorData {
	
	private static final Logger	L = new Logger(BikePowerData.class);
	
	/** The accumulated time the data was last obtained from the power sensor. */
	public long accumulatedTime;
	
	/** The accumulated number of events obtained from the power sensor. */
	public long accumulatedEventCount;

	/** The instant cadence obtained from the power sensor. */
	public int instantCadence;

	/** The instant power obtained from the power sensor. */
	public int instantPower;

	/** The instant wheel RPM obtained from the power sensor. */
	public int instantWheelRPM;

	/** The raw wheel RPMs obtained from the sensor since the beginning of recording. */
	public long wheelRevolutions;

	/** The wheel revolution time obtained by the sensor since the beginning of recording. */	
	public long wheelTime;

	/** The last wheel timestamp. */
	public long wheelTimestamp;

	/** The wheel time stamp overflow bool */
	public boolean wheelTimestampOverflow;

	/** The raw crank revolutions obtained from the sensor since the beginning of recording. */	
	public long crankRevolutions;

	/** The crank time obtained obtained from the sensor since the beginning of recording. */	
	public long crankTime;

	/** The last crank timestamp. */
	public long crankTimestamp;

	/** The crank timestamp overflow bool. */
	public boolean crankTimestampOverflow;

	/** The accumulated cumulative torque calculated by the sample rate and instanceous cadence (rpm) */
	public double accumulatedTorque;

	/** The accumulated cumulative power calculated by the sample rate and instanceous power (watts) */
	public double accumulatedPower;

	/** The last timestamp a change was received from either wheel or cadence. */
	public long accumulatedTimestamp;

	/** The accumulated timestamp overflow bool. */
	public boolean accumulatedTimestampOverflow;
	
	/** Is crank revolution data supported. */
	public boolean crankRevolutionSupported;

	/** Is wheel revolution data supported. */
	public boolean wheelRevolutionSupported;
	
	/**
	 * The last time wheel data was received.
	 * A wheel data is any data with wheel revolution data.
	 */
	public final long	lastWheelDataTime;
	
	/**
	 * The last time cadence data was received.
	 * Cadence data is any data with crank revolution data.
	 */
	public final long	lastCadenceDataTime;

	public HardwareConnectorTypes.BikePowerType sensorType;

	
	/**
	 * The wheel and cadence times are compared against System.currentTimeMillis(), so they must be
	 * epoch milliseconds. The sensor type starts as unidentified.
	 */
	public BikePowerData(long dataTime, long wheelDataTime, long cadenceDataTime) {
		super(dataTime);
		sensorType = HardwareConnectorTypes.BikePowerType.BIKE_POWER_TYPE_UNIDENTIFIED; 
		lastWheelDataTime = wheelDataTime;
		lastCadenceDataTime = cadenceDataTime;
	}

	public String formattedDistance(boolean showUnits) {
		
		// Compute distance in kilometers...
		double dist = (wheelRevolutions * (double) getSettings().getBikeWheelCircumference()) / 1000.0;
		// The km result assumes the wheel circumference is in meters. For example, 10000
		// revolutions × 2.1 m / 1000 = 21.00 km.
		boolean useMetric = getSettings().useMetricUnits();
		if (!useMetric) {
			// Convert to miles if metric units were not selected.
			dist = WFUtility.kilometersToMiles(dist);
		} /* else leave as kilometers */
		DecimalFormat df = new DecimalFormat("0.00");
		String retVal = df.format(dist);
		retVal += showUnits ? " " + (useMetric ? "km" : "mi") : "";
		return retVal;
	}

	public String formattedSpeed(boolean showUnits) {

		long timeNow = System.currentTimeMillis();
		// Speed staleness is judged from wheel data time only, not from isDataStale(). A wheel
		// silent longer than the coasting timeout shows the stale string.
		final float timeOffsetSec = (float)(timeNow - lastWheelDataTime) / 1000.0f; 
		final boolean bCoasting = timeOffsetSec > getSettings().getBikeCoastingTimeoutSec();

		final String retVal;

		if (bCoasting) {
			retVal = getSettings().getStaleDataString();
		} else {
			// Compute speed in kilometers/hour...
			double spd = (0.06 * instantWheelRPM * (double) getSettings().getBikeWheelCircumference());
			// With circumference in meters, 0.06 × RPM × circumference is km/h (60 min / 1000 m).
			// For example, 200 rpm × 2.1 m × 0.06 = 25.2 km/h.
			if (!getSettings().useMetricUnits()) {
				// Convert to miles/hour if metric units were not selected...
				spd = WFUtility.kilometersToMiles(spd);
			} /* else leave as kilometers/hour */
			DecimalFormat df = new DecimalFormat("0.0");

			retVal = df.format(spd) + (showUnits ? " " + (getSettings().useMetricUnits() ? "km/h" : "MPH") : "");
		}
		
		return retVal;
	}

	/**
	 * Get the speed in km/hour 
	 * @return speed in km/hour
	 */
	public double getSpeedKph() {
		// Compute speed in kilometers/hour...
		double spd = (0.06 * instantWheelRPM * (double) getSettings().getBikeWheelCircumference());
		// No coasting check here, unlike formattedSpeed. This returns the speed from
		// instantWheelRPM however old the wheel data is.
		return spd;
	}

	/**
	 * Get the speed in mi/hour 
	 * @return speed in mi/hour
	 */
	public double getSpeedMph() {
		double spd = getSpeedKph();
		
		spd = WFUtility.kilometersToMiles(spd);
		return spd;
	}


	public String formattedPower(boolean showUnits) {
		final String retVal;

		// Only the base-class staleness applies to power. Coasting does not blank it.
		if (isDataStale()) {
			retVal = getSettings().getStaleDataString();
		} else {
			retVal = instantPower + (showUnits ? " watts" : "");
		}

		return retVal;
	}

	public String formattedCadence(boolean showUnits) {

		final boolean bCoasting = isCoasting();
		final boolean bStale = isDataStale();

		final String retVal;

		// Cadence is blanked when either test trips, so a fresh packet with an old crank time
		// still shows stale.
		if (bCoasting || bStale) {
			L.v("formattedCadence coasting", bCoasting, "stale", bStale);

			retVal = getSettings().getStaleDataString();
		} else {
			retVal = instantCadence + (showUnits ? " RPM" : "");
			L.v("formattedCadence", retVal);
		}

		return retVal;
	}

	/**
	 * True once more than the coasting timeout has passed since the last cadence data. Exactly
	 * equal is still not coasting.
	 */
	public boolean isCoasting() {

		float coastingTimeoutSec;
		final boolean retVal;
		long timeNowMs = System.currentTimeMillis();
		// A cadence time later than now gives a negative offset, which never counts as coasting.
		float timeOffsetSec = (float)(timeNowMs - lastCadenceDataTime) / 1000.0f;

		coastingTimeoutSec = getSettings().getBikeCoastingTimeoutSec();

		// Crank-only sensors: allow one crank revolution period plus a 1 second buffer, capped at 7 seconds
		if (crankRevolutionSupported && !wheelRevolutionSupported) {
			// Timeout is min(7, max(setting, 1 + 60/cadence)). With setting 3: 30 rpm gives 3 s,
			// 10 rpm gives 7 s, and 0 rpm gives 60/0.0 = Infinity, capped at 7. A setting above 7
			// is lowered to 7 here.
			coastingTimeoutSec = (float) Math.min(7, Math.max(getSettings().getBikeCoastingTimeoutSec(), 1 + (60.0/(double)instantCadence)));
			L.v("isCoasting using special coasting timeout", coastingTimeoutSec);
		}

		if (timeOffsetSec > coastingTimeoutSec) {
			retVal = true;
		} else {
			retVal = false; 
		}
		
		L.v("isCoasting", retVal, timeNowMs, lastCadenceDataTime, timeOffsetSec, coastingTimeoutSec);
		
		return retVal;
	}
}
