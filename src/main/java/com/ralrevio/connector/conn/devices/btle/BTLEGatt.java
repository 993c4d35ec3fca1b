/*
 * Wraps one Bluetooth LE GATT connection. A BTLEGattSM drives connecting, disconnecting and the
 * GATT callbacks, and a BTLEGattCommandQueue runs reads, writes and notification or indication
 * setup one after another. State-machine callbacks arrive through mBtleGattSMObserver. On service
 * discovery it builds a type-keyed characteristic map and queues indication, notification and read
 * commands. It also marks queue entries complete, turns characteristic values into Packets and
 * forwards everything to the caller's Observer. When discovery finds a characteristic whose string
 * form is ECHOFIT_CONTROL_POINT, setup and the connected event are handed to mPoller, which first
 * waits for bonding if a bond-state broadcast was seen for this device. Exclusive mode lets one
 * client id limit notifications to chosen types, and a permission-guarded test receiver,
 * registered while connected, can inject packets or block packet classes.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.threading.Poller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The abstraction of a BTLE Gatt connection.
 */
public class BTLEGatt {

    /**
     * Period in seconds for RSSI requests; onConnectedPoll requests one whenever the connected
     * time modulo this value is 1.
     */
    protected static final long READ_RSSI_PERIOD_SEC = 20;
    
    /**
     * Receives every event of this connection, relayed from the state-machine observer, the
     * command-queue observer, mPoller and the test receiver.
     */
    public interface Observer {

        /**
         * Gets the live mCharacteristics map itself, not a copy, so its contents are cleared and
         * refilled if setup runs again.
         */
        public void onDeviceServicesDiscovered(Map<BTLECharacteristic.Type, BTLECharacteristic> characteristics);

        /**
         * Called only when the queue entry matched for the written characteristic is a WRITE
         * command; success is the GATT result.
         */
        public void onCharacteristicWriteComplete(BTLECommandWrite cmd, boolean success);

        /**
         * Packets come from characteristic notifications, successful reads and, while connected,
         * injected test broadcasts; notification and read packets whose class name is test-blocked
         * are dropped before this.
         */
        public void onPacketReceived(Packet packet);

        /**
         * Forwarded from the RSSI reads requested every READ_RSSI_PERIOD_SEC seconds.
         */
        public void onReadRemoteRssi(int rssi);

        /** onDeviceConnecting is called when the gatt has started a connection. */
        public void onDeviceConnecting();

        /**
         * For IsANCS devices this is not sent on the state machine's connected event but later by
         * mPoller, once characteristic setup is done.
         */
        public void onDeviceConnected();

        /** onDeviceDisconnecting is called when the gatt has started a disconnect. */
        public void onDeviceDisconnecting();

        /**
         * Sent after the command queue has been disabled.
         */
        public void onDeviceDisconnected();

        /**
         * Raised by either the state machine or the command queue.
         */
        public void onDeviceError(HardwareConnectorEnums.SensorConnectionError error);

    }

    /**
     * Connected time, in seconds, at which the one-off batch of READ_CHARACTERISTICS reads is
     * queued.
     */
    private static final int    AUTO_READ_CHARACTERISTIC_DELAY_SEC  = 5;

    /**
     * Types that get indications enabled through queueSetIndicate during setup; this list is
     * checked before NOTIF_CHARARCTERISTICS, so a type in both would only be indicated.
     */
    private static final List<BTLECharacteristic.Type> INDIC_CHARARCTERISTICS = Arrays.asList(
            BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT,
            BTLECharacteristic.Type.CYC_POWER_METER_CONTROL_POINT);
    
    /**
     * Types whose notifications are enabled during setup and enabled again by
     * releaseExclusiveMode.
     */
    private static final List<BTLECharacteristic.Type> NOTIF_CHARARCTERISTICS = Arrays.asList(
    		BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT ,
    		BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, 
			BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT,
			BTLECharacteristic.Type.NORDIC_DFU_PACKET,
            BTLECharacteristic.Type.HEARTRATE_MEASUREMENT,
            BTLECharacteristic.Type.DISPLAY_CONTROL_POINT, 
            BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT,
            BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT_DEPRECATED,
            BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT,
            BTLECharacteristic.Type.TICKRX_MOTION_ANALYSIS_CUMULATIVE, 
            BTLECharacteristic.Type.TICKRX_CONTROL_POINT, 
            BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT,
            BTLECharacteristic.Type.ECHOFIT_CONTROL_POINT);
    
    /**
     * Types read once, AUTO_READ_CHARACTERISTIC_DELAY_SEC seconds after connecting, if the device
     * exposes them.
     */
    private static final List<BTLECharacteristic.Type> READ_CHARACTERISTICS = Arrays.asList(
            BTLECharacteristic.Type.BATTERY_LEVEL, 
            BTLECharacteristic.Type.BATTERY_POWER_STATE, 
            BTLECharacteristic.Type.BATTERY_LEVEL_STATE, 

            BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER,
            BTLECharacteristic.Type.DEVICE_FIRMWARE_REV,
            BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME,
            BTLECharacteristic.Type.DEVICE_MODEL_NUMBER,
            BTLECharacteristic.Type.DEVICE_HARDWARE_REV,
            BTLECharacteristic.Type.DEVICE_SOFTWARE_REV, 

            BTLECharacteristic.Type.GENERAL_DEVICE_NAME
            );

    private final Logger logger;

    /**
     * Holds the Android GATT object, device and context; the getters here delegate to it.
     */
    private final BTLEGattSM mBtleGattSM;

    /**
     * Disabled on connecting, disconnecting, disconnect and interrupt, and enabled again only
     * during characteristic setup or the non-deferred connected event.
     */
    private final BTLEGattCommandQueue mBtleGattCommandQueue;

    private final Observer mObserver;

    /**
     * Characteristics of the current connection keyed by type; rebuilt on each setup, and when a
     * type appears twice the last one seen wins.
     */
    private final Map<BTLECharacteristic.Type, BTLECharacteristic> mCharacteristics = new HashMap<BTLECharacteristic.Type, BTLECharacteristic>();

    /**
     * State guarded by synchronizing on mMustLock: the client holding exclusive mode (null when
     * none) and the types whose notification or indication was last queued as enabled.
     */
    private class MustLock {
        String exclusiveModeClientId = null;
        final Set<BTLECharacteristic.Type>  notificationEnabled = new HashSet<BTLECharacteristic.Type>();
    }
    private final MustLock mMustLock = new MustLock();

    /**
     * Set true by any bond-state broadcast for this device and never set back to false here; it
     * makes mPoller wait until the device shows up among the bonded devices.
     */
    private boolean pairing=false;
    private String  DeviceName;
    /**
     * Set true when discovery finds the ECHOFIT_CONTROL_POINT characteristic and never set back to
     * false here, so later discoveries on this object also take the deferred path.
     */
    private boolean IsANCS;
    /**
     * Services from the last deferred discovery, read by mPoller during setup.
     */
    private List<BTLEService> Mservices ;

    /**
     * Field initializers, including both observers, mPoller and the bond receiver, run before this
     * body, so they are already non-null when passed to the state machine, the queue and
     * registerReceiver.
     */
    public BTLEGatt(Context context, BluetoothDevice btDevice, Observer observer) {
        logger = new Logger(BTLEGatt.class.getSimpleName() + " " + btDevice.getName());
        mObserver = observer;

        mBtleGattSM = new BTLEGattSM(context, btDevice, mBtleGattSMObserver);

        mBtleGattCommandQueue = new BTLEGattCommandQueue(mBtleGattCommandQueueObserver);

         DeviceName = btDevice.getName();
         IntentFilter filter = new IntentFilter();
         filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
         // Stays registered until disconnect unregisters it.
         context.registerReceiver(mBroadcastReceiver_BT, filter);
    }
    /**
     * Reacts only to bond-state changes for this object's device address. Any new state, not just
     * bonded, sets pairing.
     */
    private final BroadcastReceiver mBroadcastReceiver_BT = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            {
            	 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	 if (device == null || !device.getAddress().equals(getBluetoothDevice().getAddress())) {
            		 return;
            	 }
            	 int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,  BluetoothDevice.ERROR);
                 logger.e("state=" + state);
            	 pairing=true;
                
            }
        }
    };
    
    public void cleanDiscovery() {
        mBtleGattSM.cleanDiscovery();
    }

    /**
     * Stops command execution and the setup poller before disconnecting, then drops both
     * receivers. Unregister errors, such as a receiver that is already removed, are swallowed.
     */
    public void disconnect() {
        logger.d("disconnect");
        mBtleGattCommandQueue.disable();
        mPoller.stop();
        mBtleGattSM.disconnect();
        connectTestBroadcastListener(false);
        try {
            getContext().unregisterReceiver(mBroadcastReceiver_BT);
        } catch (Exception e) {
        }
    }

    public void executeCurrentCommandAndCheckNext() {
        mBtleGattCommandQueue.executeCurrentCommandAndCheckNext();
    }

    /**
     * IsFWUp is a static field of BTLEGattCommandQueue, so this changes it for every connection's
     * queue, not only this one.
     */
    public void SetFWUpTrue(){
    	BTLEGattCommandQueue.IsFWUp=true;
    }
    
    /**
     * Clears the same static flag for every queue.
     */
    public void SetFWUpFalse(){
    	BTLEGattCommandQueue.IsFWUp=false;
    }
    
    public BluetoothDevice getBluetoothDevice() {
        return mBtleGattSM.getBluetoothDevice();
    }

    public String[] getQueueSummary() {
        return mBtleGattCommandQueue.getQueueSummary();
    }

    public BTLEGattSM.State getState() {
        return mBtleGattSM.getState();
    }

    /**
     * Disables the queue first, then hands the interruption to the state machine.
     */
    public void interupt() {
        logger.i("interupt");
        mBtleGattCommandQueue.disable();
        mBtleGattSM.interupt();
    }

    /**
     * Same as interupt(), but passes a sleep time in seconds to the state machine.
     */
    public void interupt(int sleepTimeSec) {
        logger.i("interupt");
        mBtleGattCommandQueue.disable();
        mBtleGattSM.interupt(sleepTimeSec);
    }

    public boolean isConnected() {
        return mBtleGattSM.isConnected();
    }

    public BTLEQueueResult queueCommand(BTLECommand cmd) {
        return mBtleGattCommandQueue.queueCommand(cmd);
    }

    /**
     * Only the current holder can release; a mismatch or a missing holder is reported to
     * GoogleAnalytics and returns false. On success it queues disables for every notifiable
     * characteristic outside NOTIF_CHARARCTERISTICS, then enables the NOTIF ones, restoring the
     * default set. Disables for types not recorded as enabled are skipped inside
     * queueSetNotification.
     */
    public boolean releaseExclusiveMode(String clientId) {
        synchronized (mMustLock) {
            if ((mMustLock.exclusiveModeClientId == null) || !mMustLock.exclusiveModeClientId.equals(clientId)) {
                GoogleAnalytics.error(getContext(), BTLEGatt.class, "releaseExclusiveMode", "Invalid client: existing", mMustLock.exclusiveModeClientId, ", requesting", clientId);
                return false;
            }

            logger.i("releaseExclusiveMode", clientId);
            mMustLock.exclusiveModeClientId = null;
        }

        // The lock covers only the change of holder; the characteristic map is iterated outside
        // it.
        for (BTLECharacteristic characteristic : mCharacteristics.values()) {
            if (!NOTIF_CHARARCTERISTICS.contains(characteristic.getType())) {
                if (characteristic.supportsNotification()) {
                    logger.v("releaseExclusiveMode", characteristic, "DISABLE");
                    queueSetNotification(characteristic, false);
                }
            }
        }

        for (BTLECharacteristic characteristic : mCharacteristics.values()) {
            if (NOTIF_CHARARCTERISTICS.contains(characteristic.getType())) {
                if (characteristic.supportsNotification()) {
                    logger.v("releaseExclusiveMode", characteristic, "ENABLE");
                    queueSetNotification(characteristic, true);
                } else {
                    logger.e("releaseExclusiveMode characteristic dosn't support notification", characteristic);
                }
            }
        }

        return true;
    }

    /**
     * The same client asking again gets true with no change to notifications, and another client
     * gets false. Otherwise the client takes ownership, every notifiable characteristic not named
     * is disabled, and the named ones are enabled. Example: with heart rate and battery notifiable
     * and only HEARTRATE_MEASUREMENT requested, battery gets a disable and heart rate an enable.
     */
    public boolean requestExclusiveMode(String clientId, BTLECharacteristic.Type... characteristics) {
        synchronized (mMustLock) {
            if (mMustLock.exclusiveModeClientId != null) {
                if (mMustLock.exclusiveModeClientId.equals(clientId)) {
                    logger.w("requestExclusiveMode", clientId, "already exclusive");
                    return true;
                } else {
                    logger.e("requestExclusiveMode cannot enter", clientId, "busy with", mMustLock.exclusiveModeClientId);
                    return false;
                }
            }

            logger.i("requestExclusiveMode", clientId);
            mMustLock.exclusiveModeClientId = clientId;
        }

        // Named types the device lacks are never matched and are silently ignored.
        List<BTLECharacteristic.Type> allowedTypes = Arrays.asList(characteristics);

        // Disables are queued before enables, so the queue receives them in that order.
        for (BTLECharacteristic characteristic : mCharacteristics.values()) {
            if (!allowedTypes.contains(characteristic.getType())) {
                if (characteristic.supportsNotification()) {
                    logger.v("requestExclusiveMode", characteristic, "DISABLE");
                    queueSetNotification(characteristic, false);
                }
            }
        }

        for (BTLECharacteristic characteristic : mCharacteristics.values()) {
            if (allowedTypes.contains(characteristic.getType())) {
                if (characteristic.supportsNotification()) {
                    logger.v("requestExclusiveMode", characteristic, "ENABLE");
                    queueSetNotification(characteristic, true);
                } else {
                    logger.e("requestExclusiveMode characteristic dosn't support notification", characteristic);
                }
            }
        }

        return true;
    }

    public void setRecoveryTime(int timeSec) {
        mBtleGattSM.setRecoveryTime(timeSec);
    }

    /**
     * Lets the queue reach the current GATT object through the state machine and passes queue
     * errors on to the caller.
     */
    private final BTLEGattCommandQueue.Observer mBtleGattCommandQueueObserver = new BTLEGattCommandQueue.Observer() {

        @Override
        public BluetoothGatt getBluetoothGatt() {
            return BTLEGatt.this.getBluetoothGatt();
        }

        @Override
        public void onDeviceError(HardwareConnectorEnums.SensorConnectionError error) {
            logger.d("onDeviceError", error);
            mObserver.onDeviceError(error);
        }

    };

    /**
     * Runs deferred setup for IsANCS devices; onServicesDiscovered starts it, and it stops itself
     * after setup or is stopped by disconnect. With no bond-state broadcast seen, it sets up on
     * the first poll. Otherwise it keeps polling until the device's address is among the adapter's
     * bonded devices.
     */
    private final Poller mPoller = new Poller(1000) {
        @Override
        protected void onPoll() {
        	if(!pairing){
        		logger.e("No Pair processdure");
        		// Enabled before queuing so the setup commands can run, and enabled again just
        		// before the connected event.
        		mBtleGattCommandQueue.enable();
                mCharacteristics.clear();
                for (BTLEService service : Mservices) {

                    for (BTLECharacteristic characteristic : service.getCharacteristics()) {
                        BTLECharacteristic.Type type = characteristic.getType();

                        if (mCharacteristics.containsKey(type)) {
                            logger.e("onServicesDiscovered duplicate characteristic found", characteristic);
                        }

                        mCharacteristics.put(type, characteristic);

                        // Indication wins over notification for a type found in both lists.
                        if (INDIC_CHARARCTERISTICS.contains(type)) {
                            queueSetIndicate(characteristic, true);
                        } else if (NOTIF_CHARARCTERISTICS.contains(type)) {
                            queueSetNotification(characteristic, true);
                        }
                    }
                }
                executeCurrentCommandAndCheckNext();
                
                mObserver.onDeviceServicesDiscovered(mCharacteristics);
                mBtleGattCommandQueue.enable();
                // The deferred connected event that onDeviceConnected holds back for IsANCS
                // devices.
                mObserver.onDeviceConnected();
                connectTestBroadcastListener(true);
                // Stopping here makes setup run only once per start.
                mPoller.stop();
        	}
        	else{
        		logger.e("Pair processdure");
        		BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        		// Reads the adapter's bond list; if there is no match on this poll, the next poll
        		// tries again.
        		Set<BluetoothDevice> pairedDevices = m_BluetoothAdapter.getBondedDevices();
        		if ( pairedDevices.size() > 0 ) {
        		    for ( BluetoothDevice device : pairedDevices ) {
        		    	if(device.getAddress().equals(getBluetoothDevice().getAddress())){
                    		mBtleGattCommandQueue.enable();
            		        mCharacteristics.clear();
            		        for (BTLEService service : Mservices) {

            		            for (BTLECharacteristic characteristic : service.getCharacteristics()) {
            		                BTLECharacteristic.Type type = characteristic.getType();

            		                if (mCharacteristics.containsKey(type)) {
            		                    logger.e("onServicesDiscovered duplicate characteristic found", characteristic);
            		                }

            		                mCharacteristics.put(type, characteristic);

            		                if (INDIC_CHARARCTERISTICS.contains(type)) {
            		                    queueSetIndicate(characteristic, true);
            		                } else if (NOTIF_CHARARCTERISTICS.contains(type)) {
            		                    queueSetNotification(characteristic, true);
            		                }
            		            }
            		        }
                 		    executeCurrentCommandAndCheckNext();
        	                
        	                mObserver.onDeviceServicesDiscovered(mCharacteristics);
        	                mBtleGattCommandQueue.enable();
        	                mObserver.onDeviceConnected();
        	                connectTestBroadcastListener(true);
            		        mPoller.stop();
        		    	}    		    	
        		    }
        		} 
        	}
		}
    };
		
    /**
     * Adapts state-machine callbacks: it completes queue entries, builds packets and relays
     * connection events to mObserver.
     */
    private final BTLEGattSM.Observer mBtleGattSMObserver = new BTLEGattSM.Observer() {

        @Override
        public void onConnectedPoll(long connectedTimeSec) {
        		// Because this is an equality test, the batch is queued only on the poll that
        		// reports exactly 5 seconds of connection.
        		if (connectedTimeSec == AUTO_READ_CHARACTERISTIC_DELAY_SEC) {
            		logger.v("onConnectedPoll", connectedTimeSec, "queue auto read commands");
            		for (BTLECharacteristic characteristic : mCharacteristics.values()) {
            			BTLECharacteristic.Type type = characteristic.getType();

            			if (READ_CHARACTERISTICS.contains(type)) {
            				queueCommand(characteristic.createRead());
            			}
            		}

            		executeCurrentCommandAndCheckNext();
            		}

            		// Example: with a period of 20 this fires at 1, 21 and 41 seconds and so on,
            		// never at the 5-second read batch.
            		if (connectedTimeSec % READ_RSSI_PERIOD_SEC == 1) {
            		// Don't read rssi the same time as reading all the characteristics.
            		mBtleGattSM.requestRssiMeasurement();
            		}
        }

        @Override
        public void onDescriptorRead(BTLEDescriptor descriptor, boolean success) {
            logger.de(success, "<< onDescriptorRead", success ? "SUCCESS" : "FAILED", descriptor);
            // Descriptor reads and writes are marked completed whatever their result.
            mBtleGattCommandQueue.markCompleted(descriptor);
        }

        @Override
        public void onDescriptorWrite(BTLEDescriptor descriptor, boolean success) {
            logger.de(success, "<< onDescriptorWrite", success ? "SUCCESS" : "FAILED", descriptor);
            mBtleGattCommandQueue.markCompleted(descriptor);
        }

        @Override
        public void onCharacteristicWrite(BTLECharacteristic bTLECharacteristic, boolean success) {
            // markCompleted returns the matched queue entry, or null when nothing matched.
            BTLECommand cmd = mBtleGattCommandQueue.markCompleted(bTLECharacteristic, BTLECommand.CommandType.WRITE);

            if ((cmd != null) && (cmd.getCommandType() == BTLECommand.CommandType.WRITE)) {
                mObserver.onCharacteristicWriteComplete((BTLECommandWrite) cmd, success);
            }
        }

        @Override
        public void onCharacteristicChanged(BTLECharacteristic characteristic) {
            // Notifications are not queue commands, so nothing is marked completed here.
            Packet packet = Packet.create(characteristic);

            if (packet != null) {
                if (!packetIsTestBlocked(packet)) {
                    logger.v("Packet.create", characteristic.getType(), packet, characteristic.getValueHumanReadable());
                    mObserver.onPacketReceived(packet);
                } else {
                    logger.w("Packet.create BLOCKED", characteristic.getType(), packet, characteristic.getValueHumanReadable());
                }
            } else {
                logger.e("Packet.create FAILED", characteristic.getType());
            }
        }

        @Override
        public void onCharacteristicRead(BTLECharacteristic bTLECharacteristic, boolean success) {

            // Marked completed before success is checked; only successful reads are turned into
            // packets.
            mBtleGattCommandQueue.markCompleted(bTLECharacteristic, BTLECommand.CommandType.READ);

            if (success) {
                Packet packet = Packet.create(bTLECharacteristic);

                if (packet != null) {
                    if (!packetIsTestBlocked(packet)) {
                        logger.v("Packet.create", bTLECharacteristic.getType(), packet, bTLECharacteristic.getValueHumanReadable());
                        mObserver.onPacketReceived(packet);
                    } else {
                        logger.w("Packet.create BLOCKED", bTLECharacteristic.getType(), packet, bTLECharacteristic.getValueHumanReadable());
                    }
                } else {
                    logger.e("Packet.create FAILED", bTLECharacteristic.getType());
                }

            }
        }

        @Override
        public void onServicesDiscovered(List<BTLEService> services, boolean success) {
            // Setup goes ahead with whatever services are passed; the success flag shows up only
            // in the log call.
            logger.de(success, "<< onServicesDiscovered", success ? "SUCCESS" : "FAILED", services.size());
            for(BTLEService service : services){
            	for(BTLECharacteristic characteristic : service.getCharacteristics()){
            		// Matches on the characteristic's string form.
            		if(characteristic.toString().equals("ECHOFIT_CONTROL_POINT")){
            			IsANCS=true;
            			 logger.e("Set ANCS true");
            		}
            	}
            }

            // Normal path: rebuild the map, queue indications or notifications, run the queue and
            // report the characteristics right away.
            if( !IsANCS){
            	 logger.e("No ANCS");
        		mBtleGattCommandQueue.enable();
		        mCharacteristics.clear();
		        for (BTLEService service : services) {

		            for (BTLECharacteristic characteristic : service.getCharacteristics()) {
		                BTLECharacteristic.Type type = characteristic.getType();

		                if (mCharacteristics.containsKey(type)) {
		                    logger.e("onServicesDiscovered duplicate characteristic found", characteristic);
		                }

		                mCharacteristics.put(type, characteristic);

		                if (INDIC_CHARARCTERISTICS.contains(type)) {
		                    queueSetIndicate(characteristic, true);
		                } else if (NOTIF_CHARARCTERISTICS.contains(type)) {
		                    queueSetNotification(characteristic, true);
		                }
		            }
		        }
	            executeCurrentCommandAndCheckNext();
		        mObserver.onDeviceServicesDiscovered(mCharacteristics);
           	} else{
        	   // Deferred path: mPoller later runs the same setup and then sends the connected
        	   // event.
        	   mPoller.start();
        	   Mservices = services;
           }
        }

        @Override
        public void onDeviceConnecting() {
            logger.d("<< onDeviceConnecting");

            // Stops command execution while the link is being established.
            mBtleGattCommandQueue.disable();

            mObserver.onDeviceConnecting();
            connectTestBroadcastListener(false);
        }

        @Override
        public void onDeviceConnected() {
            logger.d("<< onDeviceConnected");
            // For IsANCS devices the queue is left as it is, and mObserver.onDeviceConnected is
            // left to mPoller.
            if(IsANCS){
                connectTestBroadcastListener(true);
            }
            else{
            mBtleGattCommandQueue.enable();
            
            mObserver.onDeviceConnected();
            connectTestBroadcastListener(true);
            }
        }

        @Override
        public void onDeviceDisconnecting() {
            logger.d("<< onDeviceDisconnecting");

            mBtleGattCommandQueue.disable();
            mObserver.onDeviceDisconnecting();
            connectTestBroadcastListener(false);
        }

        @Override
        public void onDeviceDisconnected() {
            logger.d("<< onDeviceDisconnected");

            mBtleGattCommandQueue.disable();
            mObserver.onDeviceDisconnected();
            connectTestBroadcastListener(false);
        }

        @Override
        public void onReadRemoteRssi(int rssi) {
            logger.d("<< onReadRemoteRssi", rssi);
            mObserver.onReadRemoteRssi(rssi);
        }

        @Override
        public void onDeviceError(HardwareConnectorEnums.SensorConnectionError error) {
            logger.w("<< onDeviceError", error);
            mObserver.onDeviceError(error);
        }



    };

    // //////////////////////////////////////////////////////////////////////
    // private methods
    // //////////////////////////////////////////////////////////////////////

    private BluetoothGatt getBluetoothGatt() {
        return mBtleGattSM.getBluetoothGatt();
    }

    private Context getContext() {
        return mBtleGattSM.getContext();
    }

    /**
     * Enables local notification delivery on the Android GATT object, then queues the indicate
     * command built by the characteristic. It returns false only when there is no GATT object or
     * that call fails; a null command is logged and still returns true. The type is recorded as
     * enabled, so a later disable through queueSetNotification is not skipped. When enabling a
     * readable characteristic it also queues a read, and it always runs the queue at the end.
     */
    private boolean queueSetIndicate(BTLECharacteristic characteristic, boolean enable) {
        logger.v("queueSetIndicate", characteristic, enable);

        BluetoothGatt bluetoothGatt = getBluetoothGatt();
        if (bluetoothGatt == null) {
            logger.e("queueSetIndicate BluetoothGatt is null");
            return false;
        }

        if (!bluetoothGatt.setCharacteristicNotification(characteristic.getRawCharacteristic1(), true)) {
            logger.e("queueSetIndicate setCharacteristicNotification FAILED");
            return false;
        }

        BTLECommand cmd = characteristic.createSetIndicate(enable);
        if (cmd != null) {
            mBtleGattCommandQueue.queueCommand(cmd);

            synchronized (mMustLock) {
                if (enable) {
                    mMustLock.notificationEnabled.add(characteristic.getType());
                } else {
                    mMustLock.notificationEnabled.remove(characteristic.getType());
                }
            }
        } else {
            logger.e("queueSetIndicate createSetIndicate FAILED", characteristic);
        }

        if (enable && characteristic.supportsRead()) {
            queueCommand(characteristic.createRead());
        }

        executeCurrentCommandAndCheckNext();

        return true;
    }

    /**
     * Disabling a type that is not recorded as enabled returns early, while enabling always
     * queues, even if the type is already on. It always returns true, including when
     * createSetNotification gives null. After enabling a readable characteristic it queues a read
     * so the current value arrives, then runs the queue.
     */
    public boolean queueSetNotification(BTLECharacteristic characteristic, boolean enable) {

        synchronized (mMustLock) {
            if (!enable && !mMustLock.notificationEnabled.contains(characteristic.getType())) {
                logger.i("queueSetNotification already disabled", characteristic);
                return true;
            }
        }

        BTLECommand cmd = characteristic.createSetNotification(enable);
        if (cmd != null) {
            logger.v("queueSetNotification", characteristic, enable);
            mBtleGattCommandQueue.queueCommand(cmd);

            synchronized (mMustLock) {
                if (enable) {
                    mMustLock.notificationEnabled.add(characteristic.getType());
                } else {
                    mMustLock.notificationEnabled.remove(characteristic.getType());
                }
            }
        } else {
            logger.e("queueSetNotification createSetNotification FAILED", characteristic);
        }

        if (enable && characteristic.supportsRead()) {
            queueCommand(characteristic.createRead());
        }

        executeCurrentCommandAndCheckNext();

        return true;
    }

    // //////////////////////////////////////////////////////////////////////
    // _test support with test-bed
    // //////////////////////////////////////////////////////////////////////

    private String  mTestBlockedPackets;
    
    /**
     * Action of the test broadcast that sets the list of blocked packet classes.
     */
    private static final String BTLE_TEST_BLOCK_DEVICE_PACKETS = "BTLE_TEST_BLOCK_DEVICE_PACKETS";

    /** A signature permission: only apps signed like this one may send the test-bed broadcasts. */
    private static final String BTLE_TEST_PERMISSION = "com.ralrevio.connector.permission.BTLE_TEST";

    /**
     * Ignores broadcasts when there is no GATT object or when the btAddress extra differs from the
     * connected device's address. An intent that TestPacketMaker turns into a packet goes straight
     * to mObserver and skips the block check. Otherwise the block action replaces the blocked
     * list.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String btAddress = intent.getStringExtra("btAddress");

            logger.i("onReceive", action, btAddress);

            BluetoothGatt bluetoothGatt = getBluetoothGatt();
            if (bluetoothGatt == null) {
                return;
            }

            BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
            String address = bluetoothDevice.getAddress();
            if (!address.equals(btAddress)) {
                return;
            }

            Packet packet = TestPacketMaker.createPacketFromIntent(intent);

            if (packet != null) {
                mObserver.onPacketReceived(packet);
            } else {
                // NOT a TestPacket

                if (action.equals(BTLE_TEST_BLOCK_DEVICE_PACKETS)) {
                    mTestBlockedPackets = intent.getStringExtra("blockedPackets");
                    
                    if (mTestBlockedPackets != null) {
                        if (mTestBlockedPackets.trim().isEmpty()) {
                            // A blank list means nothing is blocked.
                            mTestBlockedPackets = null;
                        }
                    }
                    
                    logger.i("onReceive blocked packets", mTestBlockedPackets);

                }
            }
        }
    };

    /**
     * A substring test on the packet's simple class name. Example: with the list
     * "AbcPacket,XyzPacket", an AbcPacket is dropped, and so is any class whose simple name occurs
     * inside that text, such as one named Packet.
     */
    protected boolean packetIsTestBlocked(Packet packet) {
        if (mTestBlockedPackets == null) {
            return false;
        }
        
        final String packetType = packet.getClass().getSimpleName();
        
        return mTestBlockedPackets.contains(packetType);
    }

    private void connectTestBroadcastListener(boolean connect) {
        logger.d("connectTestBroadcastListener", connect);

        if (connect) {
            IntentFilter filter = new IntentFilter();
            TestPacketMaker.populateFilter(filter);
            filter.addAction(BTLE_TEST_BLOCK_DEVICE_PACKETS);

            // Only senders holding BTLE_TEST_PERMISSION can deliver to this receiver.
            getContext().registerReceiver(mBroadcastReceiver, filter, BTLE_TEST_PERMISSION, null);
        } else {
            try {
                // Errors are swallowed, for example when the receiver is not registered.
                getContext().unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // _test support for various synchronization issues
    // //////////////////////////////////////////////////////////////////////

    public boolean existsInQueue(Packet.Type packetType) {
        // Asks the command queue whether a command for this packet type is still pending.
        return mBtleGattCommandQueue.existsInQueue(packetType);
    }
}
