/*
 * Represents one Bluetooth LE sensor on top of a BTLEGatt connection, and builds and enables
 * characteristic helpers when the GATT services are discovered. Gatt events arrive through
 * mBtleGattObserver. For connect and disconnect events, every registered helper is told first and
 * then the GenericDevice observer. On discovery, all existing helpers are disabled. Special blocks
 * then claim some characteristics and remove them from the map, and a switch handles the rest,
 * re-enabling a helper that is already registered instead of building a new one. Helpers call back
 * through one shared CharacteristicHelperObserver. The hasData flag and the cached product type
 * are shared state guarded by mMustLock.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorTypes.SensorSubType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPS_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DFR_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.characteristics.FD_Helper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.characteristics.WCCP_Helper;
import com.ralrevio.connector.conn.characteristics.efcp.EFCP_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.data.SensorData;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Map;

public class BTLEDevice extends GenericDevice {
	
	/**
	 * Holds the mutable state that is read and written only while synchronized on the mMustLock
	 * instance: the has-data flag and the product type once it has been resolved.
	 */
	private static class MustLock {
		boolean hasData = false;
		ProductType productType = null;
	}
	
	private final MustLock mMustLock = new MustLock();

	private final Logger logger;
	
	private final Context mContext;

	/**
	 * Built once in the constructor and used for the whole life of this device; every connection
	 * state, interrupt and disconnect goes through it.
	 */
	private final BTLEGatt mBtleGatt;						// Our gatt connection
	
	/**
	 * A single instance handed to every helper created during discovery, so all helpers report
	 * through the same forwarding object.
	 */
	private final CharacteristicHelperObserver mCharacteristicHelperObserver = new CharacteristicHelperObserver();

    public BTLEDevice(Context context, BTLEConnectionParams params, GenericDevice.Observer observer) {
    	super(context, params, observer);
    	
    	mContext = context;
    	logger = new Logger(BTLEDevice.class.getSimpleName() + " " + params.getName());
    	
    	// mBtleGattObserver is a field initializer, so it has already run by the time the
    	// constructor body reaches this line, even though it is declared further down. The gatt
    	// therefore never receives a null observer.
    	mBtleGatt = new BTLEGatt(context, params.getBluetoothDevice(), mBtleGattObserver);
	}
    
	@Override
	public SensorData getData() {
		return null;
	}
	
	public SensorType getSensorType() {
		return null;
	}
	
	@Override
	public SensorSubType getSensorSubType() {
		return SensorSubType.UNSPECIFIED;
	}
	
	@Override @Deprecated
	public String getDeviceManufacturer() {
		return null;
	}
	
	@Override
	public String getAddress() {
		// The cast holds because the constructor only accepts BTLEConnectionParams for the
		// connection params.
		BTLEConnectionParams params = (BTLEConnectionParams) getConnectionParams();
		return params.getBluetoothDevice().getAddress();
	}
	
	@Override
	public String getName() {
		return getConnectionParams().getName();
	}
	
	@Override 
	public int getRssi() {
		BTLEConnectionParams params = (BTLEConnectionParams) getConnectionParams();
		return params.getRssi();
	}

	@Override @Deprecated
	public boolean hasData() {
		
        // Set to true by processPacket for every packet and reset only by clearHasData, so true
        // means at least one packet has arrived since the last clear.
        synchronized (mMustLock) {
        	return mMustLock.hasData;
		}
	}
	
	/**
	 * Clear the has data flag.
	 */
	protected final void clearHasData() {
		synchronized (mMustLock) {
			mMustLock.hasData = false;
		}
	}
	
	private void setHasData(boolean hasData) {
		
        synchronized (mMustLock) {
        	mMustLock.hasData = hasData;
		}
	}
	
	@Override
	public void disconnect() {
		logger.i("disconnect");
		// Any firmware upgrade in progress is cancelled before the gatt link is dropped, so the
		// upgrade is not left running against a closed connection.
		FCP_HelperManager helper = getFirmwareControlPointHelper();
		if (helper != null) {
			helper.cancelFirmwareUpgrade();
		}
		mBtleGatt.disconnect();
	}
	
	@Override
	protected void processPacket(Packet packet) {
		super.processPacket(packet);
		// The flag is raised after the base class has handled the packet.
		setHasData(true);
	}

	
	// BT stuff =======================================================================================================

	public BTLEGatt getBlteGatt() {
		return mBtleGatt;
	}

	@Override
	public ProductType getProductType() {
		// The whole lookup runs under the lock, so concurrent callers never resolve and store the
		// type twice.
		synchronized (mMustLock) {
			if (mMustLock.productType != null)
				return mMustLock.productType;
			
			String name = getName();
			
			// A null or empty name gives UNKNOWN without caching it, so a later call can still
			// resolve the type once a name is known. A non-empty name is resolved by
			// ProductType.fromName exactly once, and that result is returned from then on.
			if ((name == null) || (name.isEmpty())) {
				return ProductType.UNKNOWN;
			} else {
				mMustLock.productType = ProductType.fromName(name);
				return mMustLock.productType;
			}
		}
	}
	
	public FirmwareChecker2 getFirmwareChecker() {
		FCP_HelperManager helper = getFirmwareControlPointHelper();
		// Returns null when no firmware control point helper is registered, for example before a
		// discovery that found FIRMWARE_CONTROL_POINT.
		return (helper != null) ? helper.getFirmwareChecker() : null;
	}
	
	public boolean isConnected() {
		return mBtleGatt.isConnected();
	}
	
	@Override
	public String toString() {
		return "BTLEDevice [name=" + getName() + ", addr=" + getAddress() + "]";
	}
	
	/**
	 * Interrupts the underlying gatt connection.
	 */
	public void interupt() {
		logger.i("interupt");
		mBtleGatt.interupt();
	}
	
	/**
	 * Interrupts the underlying gatt connection.
	 * @param sleepTimeSec the sleep time passed on to the gatt interupt.
	 */
	public void interupt(int sleepTimeSec) {
		logger.i("interupt");
		mBtleGatt.interupt(sleepTimeSec);
	}
	
	public FCP_HelperManager getFirmwareControlPointHelper() {
		// The lookup is keyed by class, and the cast matches the key's class.
		return (FCP_HelperManager) getCharacteristicHelper(FCP_HelperManager.class);
	}

	// Observers =======================================================================================================

	/** Handle events from BTLE gatt connection */
	private final BTLEGatt.Observer mBtleGattObserver = new BTLEGatt.Observer() {
	
		@Override
		public void onDeviceConnecting() {
			logger.d("<< onDeviceConnecting");
			
			// Helpers are notified before the device observer, so by the time the observer runs,
			// every helper has already seen the state change. The same order is used for all four
			// lifecycle events.
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onDeviceConnecting();
			}
			getObserver().onDeviceConnecting(BTLEDevice.this);
		}
		
		@Override
		public void onDeviceConnected() {
			logger.d("<< onDeviceConnected");
			
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onDeviceConnected();
			}
			
			// Uses getProductType, which also caches the product type for later calls.
			GoogleAnalytics.btConnected(getContext(), getProductType());
			
			getObserver().onDeviceConnected(BTLEDevice.this);
		}
	
		@Override
		public void onDeviceDisconnecting() {
			logger.d("<< onDeviceDisconnecting");
			
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onDeviceDisconnecting();
			}
			getObserver().onDeviceDisconnecting(BTLEDevice.this);
		}
		
		@Override
		public void onDeviceDisconnected() {
			logger.d("<< onDeviceDisconnected");
			
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onDeviceDisconnected();
			}
			getObserver().onDeviceDisconnected(BTLEDevice.this);
		}

		/**
		 * Services have been discovered 
		 */
		@Override
		public void onDeviceServicesDiscovered(Map<Type, BTLECharacteristic> characteristics) {
			logger.d("<< onDeviceServicesDiscovered", characteristics.size());
			for (Type type : characteristics.keySet()) {
				logger.d("<< onDeviceServicesDiscovered", type);
			}
			
			// Taken once, before this pass registers anything. Helpers registered later in this
			// method are not looked up through this map.
			Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = copyHelpers();
			Context context = getContext();
			
			// Disable existing helpers
			for (CharacteristicHelper helper : helpers.values()) {
				helper.disable();	
			}
			
			// 
			// Special helpers
			//
			
    		{
    			// Look for optional RFLKT characteristics
    			BTLECharacteristic dcpCh = characteristics.get(Type.DISPLAY_CONTROL_POINT);
    			BTLECharacteristic dtcpCh = characteristics.get(Type.DATA_TRANSFER_CONTROL_POINT);
    			// Both characteristics are needed. When only one is present, a warning is logged
    			// and nothing is removed, so that characteristic goes on to the switch below.
    			if ((dcpCh != null) && (dtcpCh != null)) {
    				
    				// Consume these characteristics
    				characteristics.remove(Type.DISPLAY_CONTROL_POINT);
    				characteristics.remove(Type.DATA_TRANSFER_CONTROL_POINT);
    				
    				CharacteristicHelper helper = helpers.get(RFLKT_Helper.class);
    				if (helper != null) {
    					logger.i("onDeviceServicesDiscovered special RFLKT helper already exists");
    					helper.enable();
        			} else {
        				logger.i("onDeviceServicesDiscovered special RFLKT helper created");
        				helper = new RFLKT_Helper(mCharacteristicHelperObserver, dcpCh, dtcpCh, context);
        				registerHelper(helper);
        			}
       			} else if ((dcpCh != null) || (dtcpCh != null)) {
       				logger.w("onDeviceServicesDiscovered insufficient characteristics for RFLKT");
       			}
			}
    		
    		{
    			// Look for optional Battery Level characteristics
    			BTLECharacteristic battLev = characteristics.get(Type.BATTERY_LEVEL);
    			BTLECharacteristic battLevState = characteristics.get(Type.BATTERY_LEVEL_STATE);
    			BTLECharacteristic battPowState = characteristics.get(Type.BATTERY_POWER_STATE);
    			// Any one of the three battery characteristics is enough. Absent ones reach
    			// Batt_Helper as null, and all three types are removed so the switch never sees
    			// them.
    			if ((battLev != null) || (battLevState != null) || (battPowState != null)) {
    				characteristics.remove(Type.BATTERY_LEVEL);
    				characteristics.remove(Type.BATTERY_LEVEL_STATE);
    				characteristics.remove(Type.BATTERY_POWER_STATE);
    				
    				CharacteristicHelper helper = helpers.get(Batt_Helper.class);
    				if (helper != null) {
    					logger.i("onDeviceServicesDiscovered special battery helper already exists");
    					helper.enable();
        			} else {
        				logger.i("onDeviceServicesDiscovered special battery helper created");
        				helper = new Batt_Helper(mCharacteristicHelperObserver, battLev, battLevState, battPowState, mBtleGatt);
        				registerHelper(helper);
        			}
    			}
			}
    		
    		{
    			// Device info helper is always present.
    			CharacteristicHelper helper = helpers.get(DeviceInfo_Helper.class);
    			if (helper != null) {
    				logger.i("onDeviceServicesDiscovered special device info helper already exists");
    				helper.enable();
    			} else {
    				logger.i("onDeviceServicesDiscovered special device info helper created");
    				helper = new DeviceInfo_Helper(mCharacteristicHelperObserver, characteristics, mBtleGatt);
    				registerHelper(helper);
    			}
    		}
    		
    		{
    			// Consume Nordic DFU characteristics
    			BTLECharacteristic dfuControlPointCh = characteristics.get(Type.NORDIC_DFU_CONTROL_POINT);
    			BTLECharacteristic dfuPacketCh = characteristics.get(Type.NORDIC_DFU_PACKET);
    			
    			// Both DFU characteristics are removed and handed to the firmware helper found by
    			// class. The switch that creates FCP_HelperManager runs after this block, so the
    			// lookup finds only a helper registered before this point. When none is found, the
    			// device observer gets BTLE_UNEXPECTED_DFU_DEVICE.
    			if ((dfuControlPointCh != null) && (dfuPacketCh != null)) {
    				characteristics.remove(Type.NORDIC_DFU_CONTROL_POINT);
    				characteristics.remove(Type.NORDIC_DFU_PACKET);
    				
    				FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
    				if (fcpHelper != null) {
    					fcpHelper.setNordicDfuCharacteristic(dfuControlPointCh, dfuPacketCh);
    				} else {
    					logger.e("onDeviceServicesDiscovered nordic dfu characteristics recieved, but no firmware helper found");
    					getObserver().onDeviceError(BTLEDevice.this, SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
    				}
    			} else if ((dfuControlPointCh != null) || (dfuPacketCh != null)) {
    				logger.e("onDeviceServicesDiscovered only one nordic dfu characteristic received", 
    									dfuControlPointCh, dfuPacketCh);
    			}
    		}
    		
    		{
    			// Look for optional FirmwareDebug characteristics
    			BTLECharacteristic fcpCh = characteristics.get(Type.FIRMWARE_CONTROL_POINT);
    			BTLECharacteristic fdCh = characteristics.get(Type.FIRMWARE_DEBUG);  
    			
    			// Unlike the blocks above, nothing is removed here. FIRMWARE_CONTROL_POINT
    			// therefore still reaches the switch, so a device exposing both characteristics
    			// gets an FD_Helper and an FCP_HelperManager.
    			if ((fcpCh != null) && (fdCh != null)) {
    				CharacteristicHelper helper = helpers.get(FD_Helper.class);
    				if (helper != null) {
    					logger.i("onDeviceServicesDiscovered special FD_Helper already exists");
    					helper.enable();
        			} else {
        				logger.i("onDeviceServicesDiscovered special FD_Helper created");
        				helper = new FD_Helper(mCharacteristicHelperObserver, fcpCh, fdCh);
        				registerHelper(helper);
        			}
   			}
    		}    		
    		
			// 
    		// Pass characteristics to associated helper or create a new one
			//
    		for (BTLECharacteristic characteristic : characteristics.values()) {
    			
    			Type type = characteristic.getType();
    			
    			// Each case follows the same rule: re-enable the helper of that class if it was
    			// registered before this pass, otherwise construct and register it. Keys are
    			// unique in the map, so each type is seen at most once per pass.
    			switch(type) {
    			case HEARTRATE_MEASUREMENT: {
        			CharacteristicHelper helper = helpers.get(HRM_Helper.class);
        			if (helper != null) {
        				helper.enable();
        			} else {
        				helper = new HRM_Helper(mCharacteristicHelperObserver);
        				registerHelper(helper);
        			}
					break;
    			}
    			case CYC_SPEED_CADENCE_MEASUREMENT: {
        			CharacteristicHelper helper = helpers.get(CSCM_Helper.class);
        			if (helper != null) {
        				helper.enable();
        			} else {
        				helper = new CSCM_Helper(mCharacteristicHelperObserver);
        				registerHelper(helper);
        			}
					break;
    			}
    			case CYC_POWER_METER_MEASUREMENT: {
        			CharacteristicHelper helper = helpers.get(CPMM_Helper.class);
        			if (helper != null) {
        				helper.enable();
        			} else {
        				helper = new CPMM_Helper(mCharacteristicHelperObserver);
        				registerHelper(helper);
        			}
					break;
    			}
    			case CYC_POWER_METER_CONTROL_POINT: {
        			CharacteristicHelper helper = helpers.get(CPMCPS_Helper.class);
        			if (helper != null) {
        				helper.enable();
        			} else {
        				// Control point helpers are given the characteristic itself, while the
        				// measurement helpers above are built only with the observer.
        				helper = new CPMCPS_Helper(mCharacteristicHelperObserver, characteristic);
        				registerHelper(helper);
        			}
					break;
    			}
    			case CYC_POWER_METER_WAHOO_CONTROL_POINT: {
        			CharacteristicHelper helper = helpers.get(CPMCPW_Helper.class);
        			if (helper != null) {
        				helper.enable();
        			} else {
        				helper = new CPMCPW_Helper(mCharacteristicHelperObserver, characteristic, context);
        				registerHelper(helper);
        			}
					break;
    			}
    			case RUN_SPEED_CADENCE_MEASUREMENT: {
        			CharacteristicHelper helper = helpers.get(RSCM_Helper.class);
        			if (helper != null) {
        				helper.enable();
        			} else {
        				helper = new RSCM_Helper(mCharacteristicHelperObserver);
        				registerHelper(helper);
        			}
					break;
    			}
    			case FIRMWARE_CONTROL_POINT: {
        			CharacteristicHelper helper = helpers.get(FCP_HelperManager.class);
        			if (helper != null) {
        				helper.enable();
        			} else {
        				helper = new FCP_HelperManager(mCharacteristicHelperObserver, characteristic, context);
        				registerHelper(helper);
        			}
					break;
    			}
    			case WAHOO_CONNECTION_CONTROL_POINT: {
        			CharacteristicHelper helper = helpers.get(WCCP_Helper.class);
        			if (helper != null) {
        				helper.enable();
        			} else {
        				helper = new WCCP_Helper(mCharacteristicHelperObserver, characteristic);
        				registerHelper(helper);
        			}
					break;
    			}
    			case ECHOFIT_CONTROL_POINT: {
        			CharacteristicHelper helper = helpers.get(EFCP_Helper.class);
        			if (helper != null) {
        				helper.enable();
        			} else {
        				helper = new EFCP_Helper(mContext, mCharacteristicHelperObserver, characteristic);
        				registerHelper(helper);
        			}
					break;
    			}
				case DEVICE_FIRMWARE_REV: {
					CharacteristicHelper helper = helpers.get(DFR_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new DFR_Helper(mCharacteristicHelperObserver);
						registerHelper(helper);
					}
					break;
				}
    			// Characteristic types with no case here are ignored. This includes one lone RFLKT
    			// characteristic and FIRMWARE_DEBUG.
    			default:
				}
    		}
		}

		@Override
		public void onDeviceError(SensorConnectionError sensorConnectionError) {
			logger.w("<< onDeviceError", sensorConnectionError);
			// Errors from the gatt are passed to the device observer without changing any helper.
			getObserver().onDeviceError(BTLEDevice.this, sensorConnectionError);
		}
		
		@Override
		public void onPacketReceived(Packet packet) {
			// Runs through processPacket, so each received packet also raises the has-data flag.
			processPacket(packet);
		}
		
		@Override
		public void onReadRemoteRssi(int rssi) {
			logger.d("<< onReadRemoteRssi", rssi);
			
			BTLEConnectionParams params = (BTLEConnectionParams) getConnectionParams();
			// Stored in the connection params, which is where getRssi reads it back. The RSSI is
			// therefore not held in a separate field here.
			params.setRssi(rssi);
		}
		
		@Override
		public void onCharacteristicWriteComplete(BTLECommandWrite cmd, boolean successful) {
			
			// Every helper gets every write result with the command's packet type. Each helper
			// works out from that type whether the write was its own.
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onCharacteristicWriteComplete(cmd.getPacketType(), successful);
			}
		}

	};
	
	@Override
	public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
		// Folds the finer gatt state machine into four public states. For example, DISCOVERING
		// still counts as CONNECTING, because characteristics are only subscribed once
		// CONNECTED_DISCOVERED is reached.
		BTLEGattSM.State smState = mBtleGatt.getState();
		switch (smState) {
		case NULL: 			    		// Initial state
		case WAIT_CONNECT: 			   	// waiting to connect
		case CONNECTING: 		    	// Connecting
		case DISCOVERING: 		       	// Attempting service discovery - characteristics not subscribed
		case RECOVERING: 		       	// Recovering...
			return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
		case CONNECTED_DISCOVERED:    	// Connected. Characteristics are subscribed 
			return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
		case USER_DISCONNECTING: 		// User initiated disconnect
			return HardwareConnectorEnums.SensorConnectionState.DISCONNECTING;
		case USER_DISCONNECTED: 		// Disconnected via user intervention
			return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
		}
	
		// Reached only when the state matches none of the cases above. A null state would already
		// fail at the switch with a NullPointerException.
		throw new AssertionError("Unexpected enum constant " + smState);
	}
	
	/**
	 * Helpers see the device only through this adapter. Firmware and capability events go to the
	 * GenericDevice observer with this device attached, and the remaining calls are answered by
	 * the enclosing device.
	 */
	private class CharacteristicHelperObserver implements CharacteristicHelper.Observer, FCP_HelperManager.Observer {

		@Override
		public void onNewCapabilityDetected(CapabilityType capabilityType) {
			getObserver().onNewCapabilityDetected(BTLEDevice.this, capabilityType);
		}

		@Override
		public void onFirmwareUpdateRequired(String currentVersion, String recommendedVersion) {
			getObserver().onFirmwareUpdateRequired(BTLEDevice.this, currentVersion, recommendedVersion);
		}

		@Override
		public boolean isConnected() {
			// Lets helpers check the live gatt state before they try to send anything.
			return BTLEDevice.this.isConnected();
		}

		@Override
		public void interupt() {
			// Uses the no-argument interrupt, so a helper cannot choose a sleep time.
			BTLEDevice.this.interupt();
		}

		@Override
		public BTLEGatt getBlteGatt() {
			return BTLEDevice.this.getBlteGatt();
		}
		
		@Override
		public Capability getCurrentCapability(CapabilityType capabilityType) {
			return BTLEDevice.this.getCurrentCapability(capabilityType);
		}

		@Override
		public ProductType getProductType() {
			// Goes through the cached, lock-guarded lookup, so helpers and the device always agree
			// on the product type once it is resolved.
			return BTLEDevice.this.getProductType();
		}
	};
	
}
