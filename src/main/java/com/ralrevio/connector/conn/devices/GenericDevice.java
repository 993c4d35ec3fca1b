package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.data.SensorData;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base for one sensor connection. It holds the context, the connection params and the observer,
 * plus a registry of characteristic helpers keyed by their exact class. Capability queries and
 * incoming packets go through that registry.
 */
public abstract class GenericDevice {

    private static final Logger L = new Logger(GenericDevice.class);

    private final Context mContext;

    private final ConnectionParams mConnectionParams;

    private final Observer mObserver;
    
    /**
     * Concurrent map, so iterating in the capability and packet methods does not throw
     * ConcurrentModificationException when a helper is registered at the same time. Keys come from
     * getClass(), so a helper subclass gets its own entry, separate from its parent.
     */
    protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> mHelpers = new ConcurrentHashMap<>();
    
	public interface Observer {
    	public void onDeviceConnecting(GenericDevice genericDevice);
	    public void onDeviceConnected(GenericDevice genericDevice);
	    public void onDeviceError(GenericDevice genericDevice, HardwareConnectorEnums.SensorConnectionError error);
	    public void onDeviceDisconnecting(GenericDevice genericDevice);
	    public void onDeviceDisconnected(GenericDevice genericDevice);
	    
	    public void onFirmwareUpdateRequired(GenericDevice genericDevice, String currentVersion, String requiredVersion);
	    public void onNewCapabilityDetected(GenericDevice genericDevice, Capability.CapabilityType capabilityType);
    }
	
    protected GenericDevice(Context context, ConnectionParams connectionParams, Observer observer) {
        mContext = context;
        mConnectionParams = connectionParams;
        mObserver = observer;
    }
    
    public Context getContext() {
		return mContext;
	}

	public ConnectionParams getConnectionParams() {
        return mConnectionParams;
    }
    
    public Observer getObserver() {
		return mObserver;
	}
    
    ///
	/// Sensor Capability Data
	///
	
	public Collection<Capability.CapabilityType> getCurrentCapabilities() {
		// A set, so a capability type reported by several helpers appears once. A new set is built
		// on each call.
		Collection<Capability.CapabilityType> capabilityTypes = new HashSet<>();
		for (CharacteristicHelper helper : mHelpers.values()) {
			capabilityTypes.addAll(helper.getCapabilities());
		}
		return capabilityTypes;
	}
	
	public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
		// Iteration order is unspecified, so if two helpers provide the same type, which one is
		// returned is not fixed. Returns null when no helper provides it, including when none are
		// registered.
		for (CharacteristicHelper helper : mHelpers.values()) {
			Capability capabilityProvider = helper.getCapability(capabilityType);
			if (capabilityProvider != null) {
				return capabilityProvider;
			}
		}
		return null;
	}
	
	///
	/// Overriding and extending concrete GenericDevice classes
	///
	
	protected Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> copyHelpers() {
		// Snapshot: later registrations are not reflected in it, and changes to it do not affect
		// routing.
		return new HashMap<>(mHelpers);
	}
	
	/**
	 * Exact-class lookup; passing a superclass or interface of a registered helper returns null.
	 */
	public  CharacteristicHelper getCharacteristicHelper(Class<? extends CharacteristicHelper> clazz) {
		return mHelpers.get(clazz);
	}
	
	public Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> getCharacteristicHelpers() {
		// The live registry, not a copy; a caller's changes alter what capabilities and packets
		// reach.
		return mHelpers;
	}
	
	protected void registerHelper(CharacteristicHelper helper) {
		// put runs before the check, so on a duplicate the new helper has already replaced the old
		// one when the AssertionError is thrown.
		CharacteristicHelper oldValue = mHelpers.put(helper.getClass(), helper);
		if (oldValue != null) throw new AssertionError("Helper already registered for type " + helper.getClass().getSimpleName());
		L.i("registerHelper", helper.getClass().getSimpleName());
	}
	
	/** Passes the packet on to every registered helper. */
	protected void processPacket(Packet packet) {
		// Every helper sees every packet, in unspecified order.
		for (CharacteristicHelper helper : mHelpers.values()) {
			helper.processPacket(packet);
		}
	}
	
	 /** @return Human readable name e.g. "Wahoo BLUE CSC 10A5" (not actual device name). */
    public abstract String getName();
    
    /** Device address. */
    public abstract String getAddress();
    
    /** The manufacturer of the sensor. */
    public abstract String getDeviceManufacturer();
    
    /** @return Current connection state. */
    public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();
    
    public abstract HardwareConnectorTypes.SensorSubType getSensorSubType();
    
    public ProductType getProductType() {
    	return ProductType.UNKNOWN;
    }
    
    /** @return Most recent signal strength of this device. */
    public abstract int getRssi();
    
    public abstract boolean hasData();
    
    /**
     * It is possible for a sensor to stop sending data (but still maintain an open connection),
     * for example, the sensor has moved out of range.
     * 
     * Data can be processed using 2 methods: using the HardwareConnectorEnums.SensorDataListener interface (preferred method of
     * retrieving data),
     * or by calling this hasData() + getData() methods.
     * At any given time it is likely only one method will be in use by the calling thread, however you should not assume
     * a happens-before relationship between the event listener callback Thread and the hasData()/getData() calling thread(s).
     */
    public abstract SensorData getData();
    
    public abstract void disconnect();
}
