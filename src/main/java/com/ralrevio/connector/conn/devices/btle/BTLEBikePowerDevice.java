/*
 * Turns the latest CPMM_Helper readings into a BikePowerData snapshot. getData first clears the
 * has-data flag and finds the helper registered under its exact class. It then copies power,
 * torque and any crank and wheel values. Finally it fills the accumulated fields from the wheel if
 * supported, else from the crank. With no helper registered, the result is null.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.BikePowerData;
import com.ralrevio.connector.data.BTLEBikePowerRawData;
import com.ralrevio.connector.data.SensorData;
import com.ralrevio.connector.data.SensorRawData;

public class BTLEBikePowerDevice extends BTLEDevice {

    private static final Logger L = new Logger(BTLEBikePowerDevice.class);
    
    public BTLEBikePowerDevice(Context context, BTLEConnectionParams btleConnectionParams,
			GenericDevice.Observer observer) {
		super(context, btleConnectionParams, observer);
	}
	
	@Override
	public SensorData getData() {
		// Clearing comes before the helper lookup, so the flag is reset even when null is
		// returned.
		clearHasData();

		// Helpers are keyed by their exact runtime class, so a subclass of CPMM_Helper would not
		// be found under this key.
		CPMM_Helper cpmm = (CPMM_Helper) getCharacteristicHelper(CPMM_Helper.class);
		if (cpmm == null) return null;
		
    	long wheelRevsDataTimeMS = cpmm.getWheelRevsTimeMs();
    	long cadenceDataTimeMS = cpmm.getCrankRevsTimeMs();
    	// The snapshot takes the newer of the two source times, e.g. wheel at 1000 ms and crank at
    	// 1500 ms give 1500.
    	long lastDataTime = Math.max(wheelRevsDataTimeMS, cadenceDataTimeMS);
    	
        BikePowerData data = new BikePowerData(lastDataTime, wheelRevsDataTimeMS,
        		cadenceDataTimeMS);

        data.sensorType = HardwareConnectorTypes.BikePowerType.BIKE_POWER_TYPE_BTLE;
        data.instantPower = cpmm.getInstantaneousPowerWatts();
        data.accumulatedPower = 0;
        // Dividing by 32 scales the helper's value, so a raw 64 becomes 2.0.
        data.accumulatedTorque = (float) cpmm.getAccumTorque_1_32Nm() / 32.0;
        
        data.crankRevolutionSupported = cpmm.hasCrankRevs();
        // When unsupported, the crank fields keep their BikePowerData defaults.
        if (data.crankRevolutionSupported) {
        	data.instantCadence = cpmm.getInstantCrankRpm();
        	
        	data.crankRevolutions = cpmm.getAccumCrankRevs(); 
        	data.crankTimestamp = cpmm.getCrankRevsTimeMs();
        	data.crankTime = cpmm.getCrankRevsTimeMs();
            data.crankTimestampOverflow = false;
        }

        data.wheelRevolutionSupported = cpmm.hasWheelRevs();
        if (data.wheelRevolutionSupported) {
        	data.instantWheelRPM = cpmm.getInstantWheelRPM();
        	
        	data.wheelRevolutions = cpmm.getAccumWheelRevs(); 
            data.wheelTimestamp = cpmm.getWheelRevsTimeMs();
            data.wheelTime = cpmm.getWheelRevsTimeMs();
            data.wheelTimestampOverflow = false;
        }
        
        // Accumulated values come from the wheel if available, otherwise from the crank
        if (data.wheelRevolutionSupported) {
        	// Wheel data wins whenever both are supported, so crank counts only feed the
        	// accumulated fields on crank-only sensors.
        	data.accumulatedEventCount = data.wheelRevolutions;
        	data.accumulatedTimestamp = data.wheelTimestamp;
        	data.accumulatedTimestampOverflow = data.wheelTimestampOverflow;
        	data.accumulatedTime = data.wheelTime;
        } else if (data.crankRevolutionSupported) {
        	// If neither wheel nor crank is supported, all four accumulated fields keep their
        	// BikePowerData defaults.
        	data.accumulatedEventCount = data.crankRevolutions;
        	data.accumulatedTimestamp = data.crankTimestamp;
        	data.accumulatedTimestampOverflow = data.crankTimestampOverflow;
        	data.accumulatedTime = data.crankTime;
        }
        
        return data;
	}

	@Override
	public HardwareConnectorTypes.SensorType getSensorType() {
		return HardwareConnectorTypes.SensorType.BIKE_POWER;
	}

	/**
	 * Builds a raw-data object stamped with the current wall-clock time, and resets the has-data
	 * flag just as getData does.
	 */
	public SensorRawData getRawData() {
		clearHasData();
		BTLEBikePowerRawData bikeData = new BTLEBikePowerRawData(System.currentTimeMillis());
		return bikeData;
	}
}
