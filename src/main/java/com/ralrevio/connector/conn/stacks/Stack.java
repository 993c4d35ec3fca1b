/*
 * Defines what a radio stack offers the rest of the connector: hardware state and enablement,
 * discovery of sensors by type, and connection requests that return SensorConnection objects.
 * Progress is reported in two ways. Connection and hardware events go to Stack.Observer, and
 * discovery findings go to the DiscoveryListener passed to startDiscovery.
 */
package com.ralrevio.connector.conn.stacks;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.Collection;

/**
 * One radio's stack (BTLE or ANT): its hardware state, discovery and sensor connections.
 */
public interface Stack {

	/**
	 * Told about the stack's connections and hardware state. Each call names the stack it comes
	 * from.
	 */
	public interface Observer {

		void onDeviceConnecting(Stack stack, SensorConnection sensorConnection);

		void onDeviceConnected(Stack stack, SensorConnection sensorConnection);

		void onDeviceDisconnecting(Stack stack, SensorConnection sensorConnection);

		void onDeviceDisconnected(Stack stack, SensorConnection sensorConnection);

		void onHardwareStateChanged(Stack stack, HardwareConnectorState hardwareState);

		void onFirmwareUpdateRequired(Stack stack, SensorConnection sensorConnection, String currentVersion, String recommendedVersion);
	}

	void shutdown();

	boolean isEnabled();

	NetworkType getNetworkType();

	boolean hasNewData();

	HardwareConnectorState getHardwareState();

	/**
	 * @deprecated Use {@link #getSensorConnection(ConnectionParams)} instead
	 */
	@Deprecated
	SensorConnection getSensorConnections(ConnectionParams connectionParams);

	SensorConnection getSensorConnection(ConnectionParams connectionParams);

	/**
	 * Unlike the lookup by params, this returns every connection of one sensor type.
	 */
	Collection<SensorConnection> getSensorConnections(SensorType sensorType);

	/**
	 * The returned code tells how starting went; devices found afterwards are reported through the
	 * listener.
	 */
	DiscoveryResultCode startDiscovery(SensorType sensorType, DiscoveryListener discoveryListener);

	boolean isDiscovering();

	Collection<ConnectionParams> getDiscoveredConnectionParams(SensorType sensorType);

	@Deprecated
	void requestSensorDisconnection(SensorConnection sensorConnection);

	/**
	 * The listener given here belongs to the returned connection and is separate from the stack's
	 * Observer.
	 */
	SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener sensorConnectionListener);

	void disconnectAll();

	void stopDiscovery();

}
