/*
 * Turns the HRM_Helper capability of a BTLE heart rate connection into a HeartrateData snapshot
 * when getData is called, and reports its sensor type as HEARTRATE.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.HeartrateData;
import com.ralrevio.connector.data.SensorData;

/**
 * Standard BTLE Heartrate device.
 */
public class BTLEHeartrateDevice extends BTLEDevice {
    private final static Logger L = new Logger(BTLEHeartrateDevice.class);

    public BTLEHeartrateDevice(Context context,
                               BTLEConnectionParams btleConnectionParams, GenericDevice.Observer observer) {
        super(context, btleConnectionParams, observer);
    }

    @Override
    public SensorData getData() {
        // The has-data flag is cleared before anything is read, so it is reset even when null is
        // returned.
        clearHasData();

        final SensorData result;

        Heartrate heartrate = getHeartrateCapability();
        // Null is returned until both the helper and its heart rate data are available, so callers
        // must handle a null snapshot.
        if (heartrate == null) {
            L.w("getData heartrate capability not yet known");
            result = null;
        } else {
            Heartrate.Data heartrateData = heartrate.getHeartrateData();
            if (heartrateData == null) {
                L.w("getData heartrate data not yet known");
                result = null;
            } else {
                int computedHeartrate = heartrateData.getHeartrateBpm();
                float accumBeatCount = heartrateData.getAccumBeatCount();
                long accumBeatCountTimeMs = heartrateData.getTime().asMillisecondsSinceRef();
                // The snapshot pairs the data's time, in milliseconds since the reference point,
                // with the bpm and the accumulated beat count.
                result = new HeartrateData(accumBeatCountTimeMs, computedHeartrate, accumBeatCount);
            }
        }
        return result;
    }

    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        return HardwareConnectorTypes.SensorType.HEARTRATE;
    }

    private Heartrate getHeartrateCapability() {
        // Looks up the helper by class; if that lookup returns null the cast gives null, and
        // HRM_Helper is returned as its Heartrate interface.
        return (HRM_Helper) getCharacteristicHelper(HRM_Helper.class);
    }
}
