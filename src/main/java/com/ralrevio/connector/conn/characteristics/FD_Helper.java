/*
 * Provides the firmware debug capability for a device. Debug output is switched on or off by
 * writing request packets to the firmware control-point characteristic and toggling notifications
 * on the debug characteristic. Each incoming FD_Packet becomes the latest stored data and is
 * handed to listeners. The latest data sits behind one lock object so readers and the packet path
 * see a consistent value. Listeners live in a copy-on-write set and are called from tasks posted
 * to the callback handler. The capability is registered when the device connects.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.FD_Packet;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EnableDebugPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FD_Helper extends ControlPointHelper implements FirmwareDebug {

	private static final Logger L = new Logger("FD_Helper");
	
	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}
	
	@Override
	public boolean sendDisableDebug() {
		L.i("sendDisableDebug");
		
		byte data = FCPR_DisableDebugPacket.encodeRequest();
		boolean ok = executeWriteCommand(mFirmwareCpCh, data, Packet.Type.FCPR_DisableDebugPacket).success();
		
		// Notifications are turned off whatever the write result was, so the debug characteristic
		// stops reporting even if the disable command fails.
		getCpObserver().getBlteGatt().queueSetNotification(mFirmwareDebugCh, false);
		
		return ok;
	}

	@Override
	public boolean sendEnableDebug() {
		L.i("sendEnableDebug");
		
		byte data = FCPR_EnableDebugPacket.encodeRequest();
		boolean ok = executeWriteCommand(mFirmwareCpCh, data, Packet.Type.FCPR_EnableDebugPacket).success();	
		
		// Notifications are enabled only after a successful write, so a failed command leaves the
		// debug characteristic silent.
		if (ok) {
			getCpObserver().getBlteGatt().queueSetNotification(mFirmwareDebugCh, true);
		}
		
		return ok;
	}

	@Override
	public FirmwareDebug.Data getFirmwareDebugData() {
		// Returns null until the first FD_Packet has been processed.
		synchronized (mMustLock) {
			return mMustLock.data;
		}
	}

	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();
		
		registerCapability(Capability.CapabilityType.FirmwareDebug);
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet.isType(Packet.Type.FD_Packet)) {
			FD_Packet fdPacket = (FD_Packet) packet;
			
			synchronized (mMustLock) {
				// The timestamp is the packet's reception time, not the time it is processed here.
				TimeInstant time = TimeInstant.fromMillisecondsSinceRef(fdPacket.getReceptionTimeMsSinceRef());
				mMustLock.data = new FirmwareDebug.Data(time, fdPacket.getData());
				// Calling this inside the lock only posts a task; listeners run later on the
				// callback handler and do not hold the lock.
				notifyFirmwareDebugData(mMustLock.data);
			}
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////
	// Private
	// ////////////////////////////////////////////////////////////////////////////////////

	private static class MustLock {
		FirmwareDebug.Data data;
	}
	
	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<FirmwareDebug.Listener>(); 
	private final MustLock mMustLock = new MustLock();

	private final BTLECharacteristic mFirmwareCpCh;

	private final BTLECharacteristic mFirmwareDebugCh;

	public FD_Helper(Observer observer, BTLECharacteristic firmwareCpCh, BTLECharacteristic firmwareDebugCh) {
		super(observer, null);
		mFirmwareCpCh = firmwareCpCh;
		mFirmwareDebugCh = firmwareDebugCh;
	}

	private void notifyFirmwareDebugData(final FirmwareDebug.Data data) {
		// No task is posted when nobody listens. The set is iterated inside the task, so listeners
		// added or removed before it runs are taken into account.
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() { 
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onFirmwareDebugData(data);
					}
				}
			});
		}
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}
	
}
