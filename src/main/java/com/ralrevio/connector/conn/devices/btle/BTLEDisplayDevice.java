/*
 * Specializes BTLEDevice only by reporting the DISPLAY sensor type. Connection handling and
 * capabilities come unchanged from BTLEDevice, which is built from the same BTLEConnectionParams.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;

/**
 * BTLE wrist display. Its display control is the Rflkt capability that BTLEDevice registers; it
 * has no sensor data.
 */
public class BTLEDisplayDevice extends BTLEDevice {

    public BTLEDisplayDevice(Context context,
                             BTLEConnectionParams btleConnectionParams, GenericDevice.Observer observer) {
        super(context, btleConnectionParams, observer);
    }

    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        return HardwareConnectorTypes.SensorType.DISPLAY;
    }
}
