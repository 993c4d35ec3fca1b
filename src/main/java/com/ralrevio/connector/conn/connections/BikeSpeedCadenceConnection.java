/*
 * Adds nothing to SensorConnection. Its package-private constructor lets only classes in this
 * package create one.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 *  A bike speed and cadence sensor.
 */
public class BikeSpeedCadenceConnection extends SensorConnection {

	BikeSpeedCadenceConnection(Context context, ConnectionParams connectionParams, Observer observer, Listener listener) {
		super(context, connectionParams, observer, listener);
	}

}
