/*
 * Turns the latest CSCM_Helper readings into a BikeSpeedCadenceData snapshot. getData clears the
 * has-data flag, finds the helper and returns null if none is registered. Crank fields are filled
 * only when the helper reports crank revolutions, and wheel fields only when it reports wheel
 * revolutions. Any group that is not reported keeps its defaults.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.BikeSpeedCadenceData;
import com.ralrevio.connector.data.SensorData;

public class BTLEBikeSpeedCadenceDevice extends BTLEDevice {

    private static final Logger L = new Logger(BTLEBikeSpeedCadenceDevice.class);
    
    public BTLEBikeSpeedCadenceDevice(Context context, BTLEConnectionParams btleConnectionParams,
			GenericDevice.Observer observer) {
		super(context, btleConnectionParams, observer);
	}
	
	@Override
	public SensorData getData() {
		// The flag is reset before the lookup, so even a null result counts as a read.
		clearHasData();

		CSCM_Helper cscm = (CSCM_Helper) getCharacteristicHelper(CSCM_Helper.class);
		if (cscm == null) return null;
		
    	long wheelRevsDataTimeMS = cscm.getWheelRevsTimeMs();
    	long cadenceDataTimeMS = cscm.getCrankRevsTimeMs();
    	// The snapshot time is the newer source time, e.g. wheel 2000 ms and crank 1800 ms give
    	// 2000.
    	long lastDataTime = Math.max(wheelRevsDataTimeMS, cadenceDataTimeMS);
    	
        BikeSpeedCadenceData data = new BikeSpeedCadenceData(lastDataTime, wheelRevsDataTimeMS,
        		cadenceDataTimeMS);

        if (cscm.hasCrankRevs()) {
        	data.accumCrankRevolutions = cscm.getAccumCrankRevs(); 
            // The helper's period in milliseconds becomes seconds, so 2500 ms gives 2.5.
            data.accumCadenceTime = cscm.getAccumCrankRevsPeriodMs() / 1000.0f;
        	data.instantCrankRPM = cscm.getInstantCrankRpm();
        	
        	data.cadenceTimestamp = cscm.getCrankRevsTimeMs();
            data.cadenceTimestampOverflow = false;
        }

        // Crank support has no flag of its own here; only speed support is recorded on the data
        // object.
        data.speedSupported = cscm.hasWheelRevs();
        if (data.speedSupported) {
        	data.speedSupported = cscm.hasWheelRevs();
        	data.accumWheelRevolutions = cscm.getAccumWheelRevs(); 
        	// The same milliseconds-to-seconds scaling applies to the wheel period.
        	data.accumSpeedTime = cscm.getAccumWheelRevsPeriodMs() / 1000.0f;
        	data.instantWheelRPM = cscm.getInstantWheelRPM();
        	
            data.speedTimestamp = cscm.getWheelRevsTimeMs();
            data.speedTimestampOverflow = false;
        }
        
        return data;
	}
	
	@Override
	public HardwareConnectorTypes.SensorType getSensorType() {
		return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
	}
}
