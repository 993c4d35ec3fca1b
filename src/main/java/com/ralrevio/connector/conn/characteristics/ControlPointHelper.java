package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;

import java.util.UUID;

/**
 * Base helper class for all BTLE Control Points. Keeps a handle onto the underlying BTLE
 * Characteristic and executes write operations on it.
 */
public abstract class ControlPointHelper extends CharacteristicHelper {

    private static final Logger L = new Logger(ControlPointHelper.class);

    /**
     * Extends Observer to provide access to the BTLEGatt command queue.
     */
    public interface Observer extends CharacteristicHelper.Observer {
        /**
         * Every write and both SetFWUp calls go through the command queue returned here.
         */
        public BTLEGatt getBlteGatt();
    }

    private final BTLECharacteristic mCharacteristic;

    /**
     * The observer passed here must implement this Observer, because getCpObserver casts to it.
     */
    public ControlPointHelper(Observer observer, BTLECharacteristic characteristic) {
        super(observer);
        mCharacteristic = characteristic;
    }

    public BTLECharacteristic getCharacteristic() {
        return mCharacteristic;
    }
    
    public UUID getCharacteristicUUID() {
        return mCharacteristic.getUuid();
    }

    /**
     * Forwards straight to the observer's BTLEGatt and, unlike the write methods, runs even when
     * the helper is disabled.
     */
    public void SetFWUpT() {
    	Observer observer = getCpObserver();
        BTLEGatt blteGatt = observer.getBlteGatt();
        blteGatt.SetFWUpTrue();    	
	}
    public void SetFWUpF() {
    	Observer observer = getCpObserver();
        BTLEGatt blteGatt = observer.getBlteGatt();
        blteGatt.SetFWUpFalse();
	}

    // -----------------------------------------------------------------------------
    // Write Operation Methods
    // -----------------------------------------------------------------------------

    /**
     * executeWriteCommand
     * 
     * Execute a control point write
     * 
     * @param characteristic
     * @param value
     * @param desc
     * @return BTLEQueueResult
     */
    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic characteristic, byte value, Packet.Type desc) {
        return executeWriteCommand(characteristic, new byte[] { value }, desc);
    }

    /**
     * executeWriteCommand
     * 
     * Execute a control point write
     * 
     * @param characteristic
     * @param value
     * @param desc
     * @return BTLEQueueResult
     */
    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic characteristic, byte[] value, Packet.Type desc) {

        // A disabled helper queues nothing and returns QUEUE_DISABLED, so callers must check the
        // result rather than assume the write went out.
        if (isEnabled()) {

            Observer observer = getCpObserver();

            BTLEGatt btleGatt = observer.getBlteGatt();

            // Queue first, then start execution only if queuing succeeded. A failed result is
            // returned as is and nothing runs.
            BTLEQueueResult result = btleGatt.queueCommand(characteristic.createWrite(value, desc));

            if (result.success())
                btleGatt.executeCurrentCommandAndCheckNext();

            return result;

        } else {

            L.i("executeWriteCommand cannot send, helper is disabled");
            return BTLEQueueResult.QUEUE_DISABLED;

        }
    }

    /**
     * executeWriteCommand
     * 
     * Execute a control point write on this helper's characteristic
     * 
     * @param value
     * @param desc
     * @return BTLEQueueResult
     */
    protected BTLEQueueResult executeWriteCommand(byte value, Packet.Type desc) {
        return executeWriteCommand(mCharacteristic, new byte[] { value }, desc);
    }

    /**
     * executeWriteCommand
     * 
     * Execute a control point write on this helper's characteristic
     * 
     * @param value
     * @param desc
     * @return BTLEQueueResult
     */
    protected BTLEQueueResult executeWriteCommand(byte[] value, Packet.Type desc) {
        return executeWriteCommand(mCharacteristic, value, desc);
    }

    // -----------------------------------------------------------------------------
    // Utility Methods
    // -----------------------------------------------------------------------------

    protected Observer getCpObserver() {
        // This cast holds because the constructor only accepts this Observer type. An overriding
        // getObserver must also return one, as FCP_Helper's does.
        return (Observer) getObserver();
    }

}
