/*
 * Chooses the SensorConnection class for a sensor from its ConnectionParams. Every ANT sensor gets
 * a plain SensorConnection, while BTLE sensors get a subclass matched to their sensor type. Any
 * other network type, or an unlisted BTLE sensor type, throws AssertionError.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

public class SensorConnectionFactory {
	
	public static SensorConnection create(Context context, ConnectionParams connectionParams, SensorConnection.Observer observer, SensorConnection.Listener listener) {
		final SensorConnection sensorConnection;
		
		final HardwareConnectorTypes.SensorType sensorType = connectionParams.getSensorType();
		final HardwareConnectorTypes.NetworkType networkType = connectionParams.getNetworkType();
		
		// ANT is checked first, so the sensor type is never looked at for ANT. An ANT BIKE_POWER
		// sensor therefore gets a base SensorConnection without BikePowerConnection's trainer
		// methods.
		if (networkType == HardwareConnectorTypes.NetworkType.ANT) {
			sensorConnection = new SensorConnection(context, connectionParams, observer, listener);
		} else if (networkType == HardwareConnectorTypes.NetworkType.BTLE) {
			switch (sensorType) {
			case BIKE_POWER:
				sensorConnection = new BikePowerConnection(context, connectionParams, observer, listener);
				break;
			case BIKE_SPEED_CADENCE:
				sensorConnection = new BikeSpeedCadenceConnection(context, connectionParams, observer, listener);
				break;
			case FOOTPOD:
				// FOOTPOD has no subclass of its own here.
				sensorConnection = new SensorConnection(context, connectionParams, observer, listener);
				break;
			case HEARTRATE:
				sensorConnection = new HeartrateConnection(context, connectionParams, observer, listener);
				break;
			case DISPLAY:
				sensorConnection = new DisplayConnection(context, connectionParams, observer, listener);
				break;
			default:
				// A null sensorType throws NullPointerException at the switch before this line is
				// reached.
				throw new AssertionError("Unexpected sensor type " + sensorType);
			}
		} else {
			throw new AssertionError("Unexpected networkType " + networkType);
		}
		
		return sensorConnection;
	}
}
