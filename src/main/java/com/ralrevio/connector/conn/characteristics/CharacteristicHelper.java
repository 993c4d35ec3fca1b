/*
 * Serves as the base for per-characteristic packet handlers. Subclasses decode packets in
 * processPacket and call registerCapability when a reading type first appears, which posts one
 * onNewCapabilityDetected callback per type to the Observer. The capability set and the enabled
 * flag live under a private lock. The connection-state callbacks all lead to onDeviceNotConnected,
 * and onDeviceDisconnecting also drops every listener.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for handling incoming data from a specific characteristic.
 */
public abstract class CharacteristicHelper implements Capability {
	
	private static final Logger L = new Logger(CharacteristicHelper.class);
	
	private final class MustLock {
		final Set<CapabilityType> capabilities = new HashSet<CapabilityType>();
		
		/**
		 * Whether the helper is enabled.
		 */
		boolean enabled = true;
	}
	
	public interface Observer {

		/**
		 * Get the device's product type.
		 * 
		 * @return the device's product type.
		 */
		public ProductType getProductType();

		/**
		 * Check if the device is connected.
		 * 
		 * @return true if the device is connected
		 */
		public boolean isConnected();

		public Capability getCurrentCapability(CapabilityType capabilityType);

		public void onNewCapabilityDetected(CapabilityType capabilityType);
	}
	
	private final MustLock mMustLock = new MustLock();
	
	/**
	 * A Handler built without a Looper argument binds to the thread that constructs the helper.
	 * That thread therefore needs a Looper, and all listener and observer callbacks run on it.
	 */
	protected final Handler mCallbackHandler = new Handler();
	
	private final Observer mObserver;
	
	public void disable() {
		// The old flag is read and the new one set under the lock, so a log line appears only on
		// an actual change, and two racing calls log once.
		boolean wasEnabled;
		synchronized (mMustLock) {
			wasEnabled = mMustLock.enabled;
			mMustLock.enabled = false;
		}
		if (wasEnabled) L.i("disable", getClass().getSimpleName());
	}
	
	public void enable() {
		boolean wasEnabled;
		synchronized (mMustLock) {
			wasEnabled = mMustLock.enabled;
			mMustLock.enabled = true;
		}
		if (!wasEnabled) L.i("enable", getClass().getSimpleName());
	}

	public Collection<CapabilityType> getCapabilities() {
		synchronized (mMustLock) {
			// Returns a copy, so callers can iterate it without holding the lock.
			return new ArrayList<CapabilityType>(mMustLock.capabilities);
		}
	}

	public Capability getCapability(CapabilityType capabilityType) {
		// Returns this helper itself once the type is registered, otherwise null.
		return getCapabilities().contains(capabilityType) ? this : null;
	}
	
	public boolean isEnabled() {
		synchronized (mMustLock) {
			return mMustLock.enabled;
		}
	}
	
	public void onCharacteristicWriteComplete(Packet.Type packetType, boolean success) {
		
	}
	
	public void onDeviceConnected() {
		
	}
	
	public void onDeviceConnecting() {
		onDeviceNotConnected();
	}
	
	public void onDeviceDisconnected() {
		onDeviceNotConnected();
	}
	
	public void onDeviceDisconnecting() {
		// Only disconnecting clears listeners; connecting and disconnected just run
		// onDeviceNotConnected.
		clearListeners();
		onDeviceNotConnected();
	}
	
	/**
	 * Handles incoming {@link Packet Packets}.
	 * 
	 * @param packet current packet to process
	 */
	public abstract void processPacket(Packet packet);
	
	protected abstract void clearListeners();
	
	protected Observer getObserver() {
		return mObserver;
	}
	
	public CharacteristicHelper(Observer observer) {
		mObserver = observer;
	}
	
	protected void onDeviceNotConnected() {
		
	}
	
	protected void registerCapability(final CapabilityType capabilityType) {
		synchronized (mMustLock) {
			// The set check makes the observer callback fire once per type. Nothing in this class
			// removes a type, so a type reported once is never reported again.
			if (!mMustLock.capabilities.contains(capabilityType)) {
				mMustLock.capabilities.add(capabilityType);

				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						getObserver().onNewCapabilityDetected(capabilityType);
					}
				});
			}
		}
	}
	
	/**
	 * Check if the device is connected.
	 * 
	 * @return true if the device is connected
	 */
	protected boolean isConnected() {
		return mObserver.isConnected();
	}
}
