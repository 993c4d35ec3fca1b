/*
 * Keeps the set of live Bluetooth LE sensor connections, creating them through
 * SensorConnectionFactory on request and reusing an existing one whose params are equal. Each
 * connection created here reports back through one internal observer, which drops that connection
 * from the set on disconnecting, disconnected or disconnect-requested events and forwards most
 * events to the owner's Observer. Every read or write of the set happens inside
 * synchronized(mustlock), and readers work on a copy so that calls into connections run outside
 * the lock. The logger prefix is set to the set size after each add or successful remove, and to
 * "0" after disconnectAll.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnectionFactory;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class BTLEConnectionManager {
	
	private static final Logger L = new Logger(BTLEConnectionManager.class);
	
	/**
	 * Callbacks passed on to the owner; there is no disconnect-requested callback here, so that
	 * event only updates the set.
	 */
	public interface Observer {

		/**
		 * Called when attempting to connect.
		 *
		 * @param sensorConnection SensorConnection
		 */
		void onDeviceConnecting(SensorConnection sensorConnection);

		/**
		 * Called when successfully connected.
		 * @param sensorConnection SensorConnection
		 */
		void onDeviceConnected(SensorConnection sensorConnection);
		
		void onDeviceDisconnecting(SensorConnection sensorConnection);

		void onDeviceDisconnected(SensorConnection sensorConnection);
		
		void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String recommendedVersion);
	}
	
	private final Context mContext;
	private final Observer mObserver;
	
	public BTLEConnectionManager(Context context, Observer observer) {
		mContext = context;
		mObserver = observer;
	}
	
	/**
	 * Shared by every connection this manager creates. Removal happens before forwarding, so a
	 * lookup made from inside the owner's callback no longer finds that connection.
	 */
	private final SensorConnection.Observer mSensorConnectionObserver = new SensorConnection .Observer() {

		@Override
		public void onDeviceConnecting(SensorConnection sensorConnection) {
			L.d("<< onDeviceConnecting", sensorConnection);
			mObserver.onDeviceConnecting(sensorConnection);
		}

		@Override
		public void onDeviceConnected(SensorConnection sensorConnection) {
			L.d("<< onDeviceConnected", sensorConnection);
			mObserver.onDeviceConnected(sensorConnection);
		}

		@Override
		public void onDeviceDisconnecting(SensorConnection sensorConnection) {
			L.d("<< onDeviceDisconnecting", sensorConnection);
			removeSensorConnection(sensorConnection);
			mObserver.onDeviceDisconnecting(sensorConnection);
		}

		@Override
		public void onDeviceDisconnected(SensorConnection sensorConnection) {
			L.d("<< onDeviceDisconnected", sensorConnection);
			removeSensorConnection(sensorConnection);
			mObserver.onDeviceDisconnected(sensorConnection);
		}

		@Override
		public void onDeviceDisconnectRequested(SensorConnection sensorConnection) {
			L.d("<< onDeviceDisconnectRequested", sensorConnection);
			removeSensorConnection(sensorConnection);
		}

		@Override
		public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String recommendedVersion) {
			L.d("<< onFirmwareUpdateRequired",currentVersion,recommendedVersion);
			mObserver.onFirmwareUpdateRequired(sensorConnection, currentVersion, recommendedVersion);
		}
	};
	
	/**
	 * Holds the connection set; its instance also serves as the lock, so the set is only touched
	 * while holding it.
	 */
	private static class MustLock {

		final Set<SensorConnection> sensorConnections = new HashSet<SensorConnection>();

	}


	private final MustLock mustlock = new MustLock();

	/**
	 * Remove a SensorConnection from the Set of sensor connections.
	 * @param sensorConnection SensorConnection
	 */
	private void removeSensorConnection(SensorConnection sensorConnection) {
		L.d("removeSensorConnection",sensorConnection);
		synchronized (mustlock) {
			// remove returns false when the connection is already gone, for example when
			// disconnecting and then disconnected both fire for one connection; the second call
			// only logs.
			if (mustlock.sensorConnections.remove(sensorConnection)) {
				L.setPrefix(Integer.toString(mustlock.sensorConnections.size()));
			} else {
				L.i("removeSensorConnection SensorConnection already removed",sensorConnection);
			}
		}
	}
	
	/**
	 * @param connectionParams BTLEConnectionParams
	 * @return SensorConnection null if no current connection for the BTLEConnectionParams
	 */
	public SensorConnection getSensorConnection(BTLEConnectionParams connectionParams) {
		// Scans a copy and compares params with equals, returning the first match; an empty set
		// gives null.
		for (SensorConnection sensorConnection : copySensorConnections()) {
			if (sensorConnection.getConnectionParams().equals(connectionParams)) {
				return sensorConnection;
			}
		}
		return null;
	}

	/**
	 * @param connectionParams ConnectionParams
	 * @param listener Listener passed to the new SensorConnection
	 * @return the requested SensorConnection
	 */
	public SensorConnection requestSensorConnection(BTLEConnectionParams connectionParams, SensorConnection.Listener listener) {
		L.i("requestSensorConnection",connectionParams);
		
		// Lookup and insert happen in one hold of the lock, so two concurrent requests with equal
		// params get the same connection. getSensorConnection locks the same monitor again, which
		// works because Java monitors are reentrant.
		synchronized (mustlock) {
			SensorConnection sensorConnection = getSensorConnection(connectionParams);
			if (sensorConnection == null) {
				L.i("requestSensorConnection not found, creating");
				
				sensorConnection = SensorConnectionFactory.create(mContext, connectionParams, mSensorConnectionObserver, listener);
				mustlock.sensorConnections.add(sensorConnection);
				L.setPrefix(Integer.toString(mustlock.sensorConnections.size()));
			} else {
				L.i("requestSensorConnection already exists",sensorConnection);
			}
			
			return sensorConnection;
		}
	}
	
	public void requestSensorDisconnection(SensorConnection sensorConnection) {
		L.i("requestSensorDisconnection",sensorConnection);
		// Removed before disconnecting, so any observer callbacks the disconnect triggers find it
		// already gone and only log.
		removeSensorConnection(sensorConnection);
		sensorConnection.disconnect();
	}
	
	/**
	 * @param sensorType SensorType
	 * @return Collection<SensorConnection>
	 */
	public Collection<SensorConnection> getSensorConnections(HardwareConnectorTypes.SensorType sensorType) {
		// NONE means no filter and returns a copy of the whole set; otherwise each connection's
		// type is compared with equals and matches go into a new set.
		if (sensorType == HardwareConnectorTypes.SensorType.NONE) {
			return copySensorConnections();
		} else {
			Collection<SensorConnection> ret = new HashSet<SensorConnection>();
			
			for (SensorConnection sensorConnection : copySensorConnections()) {
				if (sensorType.equals(sensorConnection.getSensorType())) {
					ret.add(sensorConnection);
				}
			}
			
			return ret;
		}
	}
	
	/**
	 * Callers get a snapshot they can iterate and call into without holding the lock, and changing
	 * it does not touch the manager's set.
	 */
	private Collection<SensorConnection> copySensorConnections() {
		synchronized (mustlock) {
			return new HashSet<SensorConnection>(mustlock.sensorConnections);
		}
	}
	
	public void disconnectAll() {
		L.d("resetConnections");
		
		Collection<SensorConnection> copy;
		// Copy and clear under the lock, then disconnect outside it, so callbacks raised by
		// disconnect find nothing left to remove.
		synchronized (mustlock) {
			copy = new HashSet<SensorConnection>(mustlock.sensorConnections);
			mustlock.sensorConnections.clear();
		}
		
		for (SensorConnection sensorConnection : copy) {
			sensorConnection.disconnect();
		}
		
		L.setPrefix("0");
	}
	
	/**
	 * True if any of the connected sensor connections has data available.
	 *
	 * @return boolean
	 */
	public boolean hasNewData() {
		// Stops at the first connection reporting data; an empty set gives false.
		for (SensorConnection sensorConnection : copySensorConnections()) {
			if (sensorConnection.hasData()) {
				return true;
			}
		}
		return false;
	}
	
	public void interuptAll() {
		Collection<SensorConnection> copy;
		synchronized (mustlock) {
			// Unlike disconnectAll, the set is left as it is; only a snapshot is taken for the
			// loop.
			copy = new HashSet<SensorConnection>(mustlock.sensorConnections);
		}
		
		for (SensorConnection sensorConnection : copy) {
			// Requires each connection's device to be a BTLEDevice; any other type makes this cast
			// throw ClassCastException.
			BTLEDevice btleDevice = (BTLEDevice)sensorConnection.getDevice();
			btleDevice.interupt();
		}
	}
}
