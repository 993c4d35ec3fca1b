package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorSubType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.devices.GenericDeviceFactory;
import com.ralrevio.connector.data.SensorData;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Collection;

/**
 * A connection to a sensor. This class manages a Device including forwarding on information/events and providing
 * convenience methods such as getDevice, getConnectionState, getCapability, etc.
 */
public class SensorConnection {

	/**
	 * Gets state changes, errors and new capabilities. State changes are deduplicated by
	 * setConnectionState.
	 */
	public interface Listener {

		void onSensorConnectionStateChanged(SensorConnection sensor, SensorConnectionState newState);

		void onSensorConnectionError(SensorConnection sensor, SensorConnectionError error);

		void onNewCapabilityDetected(SensorConnection sensor, CapabilityType capabilityType);

	}

	/**
	 * Gets one call per state change, plus firmware notices. These are sent after the matching
	 * Listener call.
	 */
	public interface Observer {

		void onDeviceConnecting(SensorConnection sensorConnection);

		void onDeviceConnected(SensorConnection sensorConnection);

		void onDeviceDisconnectRequested(SensorConnection sensor);

		void onDeviceDisconnecting(SensorConnection sensor);

		void onDeviceDisconnected(SensorConnection sensor);

		void onFirmwareUpdateRequired(SensorConnection sensor, String currentFirmwareRevision, String recommendedVersion);

	}

	private final Context mContext;

	private final GenericDevice mDevice;

	private final Observer mObserver;

	private final Listener mListener;

	private final Logger L;

	// @formatter:off	
	////////////////////////////////////////////////////////////////////////////////////////
	//	CONSTRUCTORS / FACTORY
	////////////////////////////////////////////////////////////////////////////////////////
	//@formatter:on

	public SensorConnection(Context context, ConnectionParams connectionParams, Observer observer, Listener listener) {
		// A per-instance logger tagged with the connection name, so output from several sensors
		// can be told apart.
		L = new Logger(SensorConnection.class.getSimpleName() + " " + connectionParams.getName());

		mContext = context;
		mObserver = observer;
		mListener = listener;
		// mDeviceObserver is already non-null here, because field initializers run before the
		// constructor body.
		mDevice = GenericDeviceFactory.create(context, connectionParams, mDeviceObserver);
	}

	// @formatter:off	
	////////////////////////////////////////////////////////////////////////////////////////
	//	PUBLIC INTERFACE
	////////////////////////////////////////////////////////////////////////////////////////
	//@formatter:off

	/**
	 * Disconnect from this sensor
	 */
	public void disconnect() {
		L.i("disconnect");
		// The Observer is told a disconnect was requested right after the device call. Later state
		// changes arrive through mDeviceObserver.
		mDevice.disconnect();
		mObserver.onDeviceDisconnectRequested(this);
	}

	/**
	 * No longer used; calling it only logs an error.
	 */
	@Deprecated
	public void setSensorConnectionDelegate(Listener sensorConnectionDelegate) {
		// The argument is ignored. The Listener is fixed at construction.
		L.e("setSensorConnectionDelegate is deprecated and no longer used");
	}

	/**
	 * @return whether the sensor has any data available  
	 */
	public boolean hasData() {
		return mDevice.hasData();
	}

	/**
	 * @return the most recent SensorData
	 */
	public SensorData getData() {
		return mDevice.getData();
	}

	/**
	 * @return true if the sensor's connection_state is CONNECTED 
	 */
	public boolean isConnected() {
		// Reads the device's own state, not lastConnectionState. The two can differ while a
		// callback is still being delivered.
		return getConnectionState() == SensorConnectionState.CONNECTED;
	}

	/**
	 * @return the address of the sensor 
	 */
	public String getDeviceAddress() {
		return mDevice.getAddress();
	}

	/**
	 * @return the name of the sensor 
	 */
	public String getDeviceName() {
		return mDevice.getName();
	}

	/**
	 * @return the current connection_state of the sensor
	 */
	public SensorConnectionState getConnectionState() {
		return mDevice.getConnectionState();
	}

	/**
	 * @return the ConnectionParams that were used to connect to this sensor.
	 */
	public ConnectionParams getConnectionParams() {
		return mDevice.getConnectionParams();
	}

	/**
	 * @return the network_type that is being used to transport sensor data  
	 */
	public NetworkType getNetworkType() {
		return getConnectionParams().getNetworkType();
	}

	/**
	 * @return the sensor_type of the sensor  
	 */
	@Deprecated
	public SensorType getSensorType() {
		return getConnectionParams().getSensorType();
	}

	public GenericDevice getDevice() {
		return mDevice;
	}
	
	public SensorSubType getSensorSubType() {
		return getDevice().getSensorSubType();
	}
	
	/** 
	 * 
	 * @return the RSSI of the sensor
	 */
	public int getRssi() {
		return mDevice.getRssi();
	}

	/**
	 * @return the Context that was used to connect to this sensor
	 */
	public Context getContext() {
		return mContext;
	}

	@Override
	public String toString() {
		return "SensorConnection [name=" + getDeviceName() + "]";
	}

	/**
	 * @return the manufacturer name of the device
	 */
	public String getDeviceManufacturer() {
		return mDevice.getDeviceManufacturer();
	}

	/**
	 * @return the CapabilityTypes this sensor is expected to have, as given by its ConnectionParams
	 */
	public Collection<CapabilityType> getExpectedCapabilities() {
		return getConnectionParams().getCapabilities();
	}

	/**
	 * @return the CapabilityTypes currently supported by this sensor.
	 */
	public Collection<CapabilityType> getCurrentCapabilities() {
		return mDevice.getCurrentCapabilities();
	}

	/**
	 * @return the Capability matching this CapabilityType, null if not supported. 
	 */
	public Capability getCurrentCapability(CapabilityType capabilityType) {
		return mDevice.getCurrentCapability(capabilityType);
	}
	
	// @formatter:off	
	////////////////////////////////////////////////////////////////////////////////////////
	//	DEVICE LISTENER
	////////////////////////////////////////////////////////////////////////////////////////
	//@formatter:on

	private final GenericDevice.Observer mDeviceObserver = new GenericDevice.Observer() {

		@Override
		public void onDeviceConnecting(GenericDevice device) {
			L.d("<< onDeviceConnecting");
			// Events fire only on a real state change. The Listener is told before the Observer,
			// and both calls run outside the lock.
			boolean sendEvent = setConnectionState(SensorConnectionState.CONNECTING);
			if (sendEvent) {
				mListener.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.CONNECTING);
				mObserver.onDeviceConnecting(SensorConnection.this);
			}
		}

		@Override
		public void onDeviceConnected(GenericDevice device) {
			L.d("<< onDeviceConnected");
			boolean sendEvent = setConnectionState(SensorConnectionState.CONNECTED);
			if (sendEvent) {
				mListener.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.CONNECTED);
				mObserver.onDeviceConnected(SensorConnection.this);
			}
		}

		@Override
		public void onDeviceDisconnecting(GenericDevice device) {
			L.d("<< onDeviceDisconnecting");
			boolean sendEvent = setConnectionState(SensorConnectionState.DISCONNECTING);
			if (sendEvent) {
				mListener.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.DISCONNECTING);
				mObserver.onDeviceDisconnecting(SensorConnection.this);
			}
		}

		@Override
		public void onDeviceDisconnected(GenericDevice device) {
			L.d("<< onDeviceDisconnected");
			boolean sendEvent = setConnectionState(SensorConnectionState.DISCONNECTED);
			if (sendEvent) {
				mListener.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.DISCONNECTED);
				mObserver.onDeviceDisconnected(SensorConnection.this);
			}
		}

		// Errors are forwarded every time, without the change check, and they leave the connection
		// state as it is.
		@Override
		public void onDeviceError(GenericDevice device, SensorConnectionError sensorConnectionError) {
			L.w("<< onDeviceError", sensorConnectionError);
			mListener.onSensorConnectionError(SensorConnection.this, sensorConnectionError);
			// Analytics is reported after the Listener has been told.
			GoogleAnalytics.deviceError(getContext(), mDevice.getProductType(), sensorConnectionError);
		}

		@Override
		public void onFirmwareUpdateRequired(GenericDevice device, String currentFirmwareRevision, String recommendedVersion) {
			L.d("<< onFirmwareUpdateRequired", currentFirmwareRevision, recommendedVersion);
			mObserver.onFirmwareUpdateRequired(SensorConnection.this, currentFirmwareRevision, recommendedVersion);
		}

		private boolean setConnectionState(SensorConnectionState state) {
			L.d("setConnectionState", state);

			boolean sensorConnectionStateChanged = false;

			// The compare and the set happen under one lock. Two callbacks reporting the same
			// state therefore produce exactly one change event.
			synchronized (mMustLock) {
				if (mMustLock.lastConnectionState != state) {
					mMustLock.lastConnectionState = state;

					sensorConnectionStateChanged = true;
				}
			}

			return sensorConnectionStateChanged;
		}

		@Override
		public void onNewCapabilityDetected(GenericDevice device, CapabilityType capabilityType) {
			L.d("<< onNewCapabilityDetected", capabilityType);
			mListener.onNewCapabilityDetected(SensorConnection.this, capabilityType);
		}

	};

	/**
	 * Declared after mDeviceObserver, but that observer only reads it inside callbacks. All field
	 * initializers run before the constructor body hands the observer to the device.
	 */
	private final MustLock mMustLock = new MustLock();

	private static class MustLock {
		/**
		 * Starts at DISCONNECTED, so a first onDeviceDisconnected before any connect sends no
		 * event.
		 */
		SensorConnectionState lastConnectionState = SensorConnectionState.DISCONNECTED;
	}

}
