package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLEBikePowerDevice;
import com.ralrevio.connector.data.BikePowerData;
import com.ralrevio.connector.data.BikePowerRawData;

/**
 *  A bike power sensor.
 */
public class BikePowerConnection extends SensorConnection {

	private static final Logger L = new Logger(BikePowerConnection.class);

	// @formatter:off	
	////////////////////////////////////////////////////////////////////////////////////////
	//	CONSTRUCTORS
	////////////////////////////////////////////////////////////////////////////////////////
	//@formatter:on

	BikePowerConnection(Context context, ConnectionParams connectionParams, Observer observer, Listener listener) {
		super(context, connectionParams, observer, listener);
	}

	// @formatter:off	
	////////////////////////////////////////////////////////////////////////////////////////
	//	PUBLIC INTERFACE
	////////////////////////////////////////////////////////////////////////////////////////
	//@formatter:off

	/**
	 * A type safe wrapper around getData()
	 * @return BikePowerData
	 */
	public BikePowerData getBikePowerData() {
		// The cast throws ClassCastException if the device reports any other SensorData type. A
		// null result passes through as null.
		return (BikePowerData) getData();
	}

	/**
	 * A type safe wrapper around getDevice().getRawData()
	 * @return BikePowerRawData
	 */
	public BikePowerRawData getBikePowerRawData() {
		// Both casts assume this connection wraps a BTLEBikePowerDevice. Any other device throws
		// ClassCastException here, not a null return.
		BTLEBikePowerDevice device = (BTLEBikePowerDevice) getDevice();
		BikePowerRawData rawData = (BikePowerRawData) device.getRawData();
		return rawData;
	}
	
	@Deprecated
	public boolean setBikePowerCalibrationOffset(int offset) {
		L.i("setBikePowerCalibrationOffset", offset);
		// Deprecated: it only logs the offset and always returns false. No request reaches the
		// device.
		return false;
	}
	
	/**
	 * @return true if a kickr is present and is spinning down (implies a spindown request has been received)   
	 */
	public boolean isSpindownInProgress() {
		// False covers both "no BikeTrainer capability" and "not spinning down". Only the error
		// log tells them apart.
		boolean result = false;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			result = kickr.isSpindownInProgress();
		} else {
			L.e("isSpindownInProgress Kickr capability not supported");
		}
		return result;
	}
	
	
	/**
	 * Request the attached kickr to start spinning down.
	 * @return true if kickr is present and request sent   
	 */
	public boolean trainerInitSpindown() {
		// True only means sendStartSpindown was called. It does not mean the trainer accepted or
		// finished the spindown. Only a missing capability makes it false.
		boolean result = true;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			L.d("trainerInitSpindown");
			kickr.sendStartSpindown();
		} else {
			result = false;
			L.e("trainerInitSpindown Kickr capability not supported");
		}
		return result;
	}	
	
	/**
	 * Return the result of the last spin down performed by the attached kickr.
	 * @return SpinDownResult or null if not available (maybe no kickr is attached) 
	 */
	public BikeTrainer.SpinDownResult getLastSpinDownResult() {
		// Null means either no BikeTrainer capability or no result stored by the capability yet.
		BikeTrainer.SpinDownResult result = null;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			result = kickr.getLastSpinDownResult();
		} else {
			L.e("getLastSpinDownResult Kickr capability not supported");
		}
		return result;
	}
	
	/**
	 * Send a set indoor bike trainer erg mode request to the attached kickr
	 * 
	 * @param usWatts
	 * @return true if kickr is present and request sent
	 */
	public boolean trainerSetErgMode(int usWatts) {
		// usWatts is passed on unchecked. Any range rule is left to the BikeTrainer capability.
		boolean result = true;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			L.d("trainerSetErgMode", usWatts);
			kickr.sendSetErgMode(usWatts);
		} else {
			result = false;
			L.e("trainerSetErgMode Kickr capability not supported");
		}
		return result;
	}

	/**
	 * Send a set indoor bike trainer standard mode level request to the attached kickr
	 * 
	 * @param level
	 * @return true if kickr is present and request sent
	 */
	public boolean trainerSetStandardMode(int level) {
		boolean result = true;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			L.d("trainerSetStandardMode", level);
			kickr.sendSetStandardMode(level);
		} else {
			result = false;
			L.e("trainerSetStandardMode Kickr capability not supported");
		}
		return result;
	}

	/**
	 * Send a set indoor bike trainer resistance mode request to the attached kickr
	 * 
	 * @param fpScale
	 * @return true if kickr is present and request sent
	 */
	public boolean trainerSetResistanceMode(float fpScale) {
		// fpScale is passed on unchecked, like the other trainer setters.
		boolean result = true;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			L.d("trainerSetResistanceMode", fpScale);
			kickr.sendSetResistanceMode(fpScale);
		} else {
			result = false;
			L.e("trainerSetResistanceMode Kickr capability not supported");
		}
		return result;
	}
	
	/**
	 * Send a set indoor bike trainer SIM mode request to the attached kickr
	 * @see BikeTrainer#sendSetSimMode(float, float, float)
	 * 
	 * @param fWeight
	 * @param fCrr
	 * @param fC
	 * @return true if kickr is present and request sent
	 */
	public boolean trainerSetSimMode(float fWeight, float fCrr, float fC) {
		// All three SIM values go in one request. The single-value setters below each send only
		// one of them.
		boolean result = true;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			L.d("trainerSetSimMode", fWeight, fCrr, fC);
			kickr.sendSetSimMode(fWeight, fCrr, fC);
		} else {
			result = false;
			L.e("trainerSetSimMode Kickr capability not supported");
		}
		return result;
	}
	
	/**
	 * Set the SIM mode grade.
	 * 
	 * @param fGrade
	 * @return true if kickr is present and request sent
	 */
	public boolean trainerSetGrade(float fGrade) {
		boolean result = true;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			L.d("trainerSetGrade", fGrade);
			kickr.sendSetSimModeGrade(fGrade);
		} else {
			result = false;
			L.e("trainerSetGrade Kickr capability not supported");
		}
		return result;
	}

	/**
	 * Set rolling resistance coefficient.
	 * @param fCrr
	 * @return true if kickr is present and request sent
	 */
	public boolean trainerSetRollingResistance(float fCrr) {
		boolean result = true;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			L.d("trainerSetRollingResistance", fCrr);
			kickr.sendSetSimModeRollingResistance(fCrr);
		} else {
			result = false;
			L.e("trainerSetRollingResistance Kickr capability not supported");
		}
		return result;
	}

	/**
	 * Set wind resistance coefficient.
	 * @param fC
	 * @return true if kickr is present and request sent
	 */
	public boolean trainerSetWindResistance(float fC) {
		boolean result = true;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			L.d("trainerSetWindResistance", fC);
			kickr.sendSetSimModeWindResistance(fC);
		} else {
			result = false;
			L.e("trainerSetWindResistance Kickr capability not supported");
		}
		return result;
	}

	/**
	 * Set wind speed.
	 * @param mpsWindSpeed
	 * @return true if kickr is present and request sent
	 */
	public boolean trainerSetWindSpeed(float mpsWindSpeed) {
		boolean result = true;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			L.d("trainerSetWindSpeed", mpsWindSpeed);
			kickr.sendSetSimModeWindSpeed(mpsWindSpeed);
		} else {
			result = false;
			L.e("trainerSetWindSpeed Kickr capability not supported");
		}
		return result;
	}
	
	/**
	 * 
	 * @param mmCircumference
	 * @return true if kickr is present and request sent
	 */
	public boolean trainerSetWheelCircumference(float mmCircumference) {
		boolean result = true;
		BikeTrainer kickr = getKickrCapability();
		if (kickr != null) {
			L.d("trainerSetWheelCircumference", mmCircumference);
			kickr.sendSetWheelCircumference(mmCircumference);
		} else {
			result = false;
			L.e("trainerSetWheelCircumference Kickr capability not supported");
		}
		return result;
	}

	/** 
	 * 
	 * @return the strain gauge reading taken during the last manual zero, or -1 if not available
	 */
	public int getManualZeroStrainTicks() {
		// -1 is returned both when the capability is missing and when no manual zero result is
		// stored.
		int result = -1;
		CyclePowerMeterControl helper = getCyclePowerMeterControlCapability();
		if (helper != null) {
			L.d("getManualZeroStrainTicks");
			CyclePowerMeterControl.ManualZeroCalibrationResult lastManualZeroCal = helper.getLastManualZeroCalibrationResult();
			if (lastManualZeroCal != null) {
				result = lastManualZeroCal.getStrainTicks();
			}
		} else {
			L.e("getManualZeroStrainTicks CyclePowerMeterControl capability not supported");
		}
		return result;
	}

	/** 
	 * 
	 * @return the temperature reading taken during the last manual zero, or -1 if not available
	 */
	public int getManualZeroTemperature() {
		// Same -1 rule as getManualZeroStrainTicks: no capability or no stored result.
		int result = -1;
		CyclePowerMeterControl helper = getCyclePowerMeterControlCapability();
		if (helper != null) {
			L.d("getManualZeroTemperature");
			CyclePowerMeterControl.ManualZeroCalibrationResult lastManualZeroCal = helper.getLastManualZeroCalibrationResult();
			if (lastManualZeroCal != null) {
				result = lastManualZeroCal.getTemperatureDegC();
			}
		} else {
			L.e("getManualZeroTemperature CyclePowerMeterControl capability not supported");
		}
		return result;
	}

	/**
	 * Request the attached power meter to do a manual zero calibration.
	 * @return true if the power meter control capability is present and request sent
	 */
	public boolean sendManualZeroRequest() {
		// True only means the start request was handed to the capability. Read the outcome later
		// through getManualZeroStrainTicks and getManualZeroTemperature.
		boolean result = true;
		CyclePowerMeterControl helper = getCyclePowerMeterControlCapability();
		if (helper != null) {
			L.d("sendManualZeroRequest");
			helper.sendStartManualZeroConfiguration();
		} else {
			result = false;
			L.e("sendManualZeroRequest CyclePowerMeterControl capability not supported");
		}
		return result;
	}

	// @formatter:off	
	////////////////////////////////////////////////////////////////////////////////////////
	//	PRIVATE
	////////////////////////////////////////////////////////////////////////////////////////
	//@formatter:on

	private CyclePowerMeterControl getCyclePowerMeterControlCapability() {
		// Looked up on every call, so a capability detected after connecting is found. This is
		// null while unsupported.
		return (CyclePowerMeterControl) getCurrentCapability(Capability.CapabilityType.CyclePowerMeterControl);
	}
	
	private BikeTrainer getKickrCapability() {
		// Returns the current BikeTrainer capability or null. Every trainer method checks for null
		// before sending.
		return (BikeTrainer) getCurrentCapability(Capability.CapabilityType.BikeTrainer);
	}




}
