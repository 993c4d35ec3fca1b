/*
 * Adds nothing to SensorConnection. Its package-private constructor lets only classes in this
 * package create one.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 *  A heart rate sensor.
 */
public class HeartrateConnection extends SensorConnection {

	HeartrateConnection(Context context, ConnectionParams connectionParams, Observer observer, Listener listener) {
		super(context, connectionParams, observer, listener);
	}

}
