package com.ralrevio.connector.listeners.discovery;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Told about the devices a running discovery finds, loses and hears again.
 */
public interface DiscoveryListener {

	/**
	 * Called once for each newly discovered device.
	 */
	void onDeviceDiscovered(ConnectionParams connectionParams);

	/**
	 * Called when a discovered device has not been heard for a while.
	 */
	void onDiscoveredDeviceLost(ConnectionParams connectionParams);

	/**
	 * Called when a discovered device is heard again with another signal strength.
	 */
	void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi);

}
