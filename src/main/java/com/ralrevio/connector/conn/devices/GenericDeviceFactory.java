/*
 * Builds the concrete GenericDevice for a set of connection params, picking the class first by
 * network type and then, for BTLE, by sensor type. ANT params always yield an ANTDevice whatever
 * their sensor type. Any combination not listed throws an AssertionError instead of returning
 * null, so a caller gets either a device or an Error.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.ant.ANTDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEBikePowerDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEBikeSpeedCadenceDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDisplayDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEHeartrateDevice;

public abstract class GenericDeviceFactory {

	public static GenericDevice create(Context context, ConnectionParams cp, 
			GenericDevice.Observer observer) {
        
        GenericDevice genericDevice;
        
        HardwareConnectorTypes.NetworkType networkType = cp.getNetworkType();

        // A null network type makes this switch throw NullPointerException before any case is
        // tried.
        switch (networkType) {
        case ANT: {
            // The cast relies on params that report ANT being ANTConnectionParams; any other class
            // throws ClassCastException here.
            ANTConnectionParams antConnectionParams = (ANTConnectionParams) cp;
            genericDevice = new ANTDevice(context, antConnectionParams, observer);
            break;
        }
        case BTLE: {
            BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) cp;
            HardwareConnectorTypes.SensorType sensorType = btleConnectionParams.getSensorType();
            // Only BTLE params are asked for a sensor type; that value alone picks the subclass
            // below.
            switch (sensorType) {
                case BIKE_SPEED_CADENCE:
                    genericDevice = new BTLEBikeSpeedCadenceDevice(context, btleConnectionParams, observer);
                    break;
                case BIKE_POWER:
                    genericDevice = new BTLEBikePowerDevice(context, btleConnectionParams, observer);
                    break;
                case HEARTRATE:
                    genericDevice = new BTLEHeartrateDevice(context, btleConnectionParams, observer);
                    break;
                case FOOTPOD:
                    // BTLEDevice is constructed directly, so footpods get the base BTLE behaviour
                    // with no sensor-specific getData.
                    genericDevice = new BTLEDevice(context, btleConnectionParams, observer);
                    break;
                case DISPLAY:
                    genericDevice = new BTLEDisplayDevice(context, btleConnectionParams, observer);
                    break;
                default:
                    // AssertionError is an Error, not an Exception, so catch blocks for Exception
                    // will not stop it.
                    throw new AssertionError("Unrecognized sensor type " + sensorType.toString());
            }
            break;
        }
        default:
            throw new AssertionError("Unexpected NetworkType " + networkType.toString());
        }
        
        return genericDevice;
    }
}
