/*
 * Runs GATT operations for one connected BLE device one at a time. Callers add BTLECommand objects
 * with queueCommand, and a Poller ticking every 150 ms sends at most one of them through sendCmd,
 * which dispatches to the descriptor, read or write helpers on the BluetoothGatt that the Observer
 * supplies. The command in flight is held as workingCommand until markCompleted matches the
 * device's callback to it, which frees the slot for the next queued command. All queue state lives
 * in the MustLock object and every access synchronizes on it, so poller ticks, device callbacks
 * and callers never interleave. enable must be called before queueCommand accepts anything, and
 * disable drops both the queue and the command in flight.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.devices.btle.BTLECommand.CommandType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.threading.Poller;

import java.util.LinkedList;
import java.util.Queue;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError.BTLE_CHARACTERISTIC_SET_VALUE_ERROR;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError.BTLE_CONFIGURE_CHARACTERISTICS_ERROR;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError.BTLE_DESCRIPTOR_SET_VALUE_ERROR;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError.BTLE_READ_CHARACTERISTICS_ERROR;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError.BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError.BTLE_WRITE_DESCRIPTOR_ERROR;
import static com.ralrevio.connector.util.WFUtility.getHexString;
import static com.ralrevio.connector.util.WFUtility.mergeByteArray;

/**
 * Internal class for managing the queue of commands approaching the BTLE Device.
 */
class BTLEGattCommandQueue {

    private final static Logger L = new Logger("BTLEGattCommandQueue");

    /**
     * onPoll resends an unacknowledged command while getSendCount() is at or below this value,
     * then abandons it.
     */
    private static final int GATT_COMMAND_MAX_RETRIES = 3;

    /**
     * Tick period for mPoller; the 5000 ms timeout is only checked on ticks, so it is noticed up
     * to about 150 ms late.
     */
    private static final int GATT_COMMANDS_POLL_INTERVAL_MS = 150;

    /**
     * Static, so it is shared by every queue; when true, sendWrite overrides the write type chosen
     * from the characteristic's properties.
     */
    public static boolean IsFWUp = false;

    /**
     * The queue asks for the BluetoothGatt on each poll rather than holding one, and it reports
     * each failed send here.
     */
    interface Observer {
        BluetoothGatt getBluetoothGatt();

        void onDeviceError(SensorConnectionError error);
    }

    private final MustLock mMustLock = new MustLock();

    /**
     * Shared state, guarded by synchronizing on the instance: enabled gates queueCommand, queue
     * holds pending commands in FIFO order, and workingCommand is the single command sent but not
     * yet acknowledged.
     */
    private static class MustLock {
        boolean enabled = false;  // Filter all commands until enable() has been called

        final Queue<BTLECommand> queue = new LinkedList<>();

        BTLECommand workingCommand;    // The most recent sent command
    }

    private final Observer mObserver;

    BTLEGattCommandQueue(Observer observer) {
        super();
        mObserver = observer;
    }

    /**
     * Only queued commands are searched, not workingCommand, and only write commands are compared,
     * so a write that was already sent and awaits its callback reports false.
     */
    public boolean existsInQueue(Packet.Type packetType) {
        synchronized (mMustLock) {
            for (BTLECommand cmd : mMustLock.queue) {
                if (!(cmd instanceof BTLECommandWrite)) continue;

                BTLECommandWrite cmdWrite = (BTLECommandWrite) cmd;
                if (cmdWrite.getPacketType() == packetType) return true;
            }
            return false;
        }
    }

    /**
     * Takes the snapshot under the lock, so the array size and its contents match even while the
     * poller is draining the queue.
     */
    public String[] getQueueSummary() {
        synchronized (mMustLock) {
            String[] els = new String[mMustLock.queue.size()];
            int index = 0;
            for (BTLECommand el : mMustLock.queue) {
                els[index++] = el.toString();
            }
            return els;
        }
    }

    private BluetoothGatt getBluetoothGatt() {
        return mObserver.getBluetoothGatt();
    }

    /**
     * One poll step has three outcomes. With no GATT, nothing happens. With a command in flight,
     * it is resent once 5000 ms pass without an acknowledgement. With none in flight, the head of
     * the queue is sent, or the poller stops if the queue is empty. For example, a command sent at
     * t=0 that gets no callback is resent on the first tick at or after t=5000, and once
     * getSendCount() exceeds 3 it is dropped and the following tick moves on.
     */
    private void onPoll() {
        synchronized (mMustLock) {
            BluetoothGatt bluetoothGatt = getBluetoothGatt();

            if (bluetoothGatt == null) {
                L.e("onPoll bluetoothGatt is null");
            } else if (mMustLock.workingCommand != null) {
                if (mMustLock.workingCommand.getTimeSinceSendMs() >= 5000) {
                    // 5 secs since we last sent this command
                    int sendCount = mMustLock.workingCommand.getSendCount();
                    if (sendCount <= GATT_COMMAND_MAX_RETRIES) {
                        L.e("onPoll retrying attempt", sendCount, mMustLock.workingCommand);

                        // A failed resend is reported, but the command stays in flight, so it is
                        // retried after the next 5000 ms like an unacknowledged one.
                        SensorConnectionError err = sendCmd(bluetoothGatt, mMustLock.workingCommand);
                        // sent() is called whether or not sendCmd succeeded, so a failed attempt
                        // is recorded the same way as a successful one.
                        mMustLock.workingCommand.sent();
                        if (err != null) {
                            L.e("onPoll", err);
                            mObserver.onDeviceError(err);
                        }
                    } else {
                        L.e("onPoll retries exceeded, goodbye", mMustLock.workingCommand);
                        // Abandoning clears the slot, so the next tick takes the next queued
                        // command without any callback from the device.
                        mMustLock.workingCommand = null;
                    }
                } else {
                    L.v("onPoll working on cmd", mMustLock.workingCommand);
                }
            } else {
                // poll() returns null on an empty queue, which leads to the branch that stops the
                // poller.
                mMustLock.workingCommand = mMustLock.queue.poll();
                if (mMustLock.workingCommand != null) {
                    L.v("onPoll sending next command");
                    SensorConnectionError err = sendCmd(bluetoothGatt, mMustLock.workingCommand);
                    mMustLock.workingCommand.sent();
                    if (err != null) {
                        L.e("onPoll", err);
                        mObserver.onDeviceError(err);
                    }
                } else {
                    L.v("onPoll no more commands, stop poll");
                    // After this stop, commands that queueCommand adds later wait until something
                    // calls executeCurrentCommandAndCheckNext to restart polling.
                    mPoller.stop();
                }
            }
        }
    }

    /**
     * Only forwards ticks to onPoll; it is started and stopped through restart and stop, always
     * while holding mMustLock.
     */
    private final Poller mPoller = new Poller(GATT_COMMANDS_POLL_INTERVAL_MS) {
        @Override
        protected void onPoll() {
            BTLEGattCommandQueue.this.onPoll();
        }
    };

    /**
     * Disable this queue (if not already disabled).
     *
     * Should be called when the BTLE Device loses connection.
     *
     * After disable() only a call to enable() will enable the queue again.
     */
    void disable() {
        synchronized (mMustLock) {
            if (mMustLock.enabled) L.v("disable");

            mMustLock.enabled = false;
            // With the in-flight command cleared, a callback that arrives after disable finds no
            // workingCommand and completes nothing.
            mMustLock.workingCommand = null;
            mMustLock.queue.clear();

            mPoller.stop();
        }
    }

    /**
     * Enable this queue (if not already enabled).
     *
     * Should be called when the BTLE Device gains connection to unlock the queue and start it working.
     *
     * After enable() only a call to disable() will disable the queue again.
     */
    void enable() {
        synchronized (mMustLock) {
            if (!mMustLock.enabled) {
                L.v("enable");
            }
            mMustLock.enabled = true;
            // Kicks the poller so that any queued commands start going out.
            executeCurrentCommandAndCheckNext();
        }
    }

    void executeCurrentCommandAndCheckNext() {
        // Called when a thread wants to execute any current command
        // and then check next commands in the queue.

        synchronized (mMustLock) {
            // The choice rests only on whether the queue holds commands; workingCommand is not
            // consulted.
            if (!mMustLock.queue.isEmpty()) {
                L.v("executeCurrentCommandAndCheckNext", mMustLock.queue.size());
                mPoller.restart(true);  // restart polling to work through the queue
            } else {
                L.v("executeCurrentCommandAndCheckNext empty");
                mPoller.stop();  // no more commands
            }
        }
    }

    /**
     * Called by the BTLEDevice when a callback for this characteristic is recieved.
     *
     * @return the command corresponding to this callback (may be null)
     */
    BTLECommand markCompleted(BTLECharacteristic characteristic, CommandType commandType) {
        // Callbacks are responses from executed commands

        synchronized (mMustLock) {
            BTLECommand completed = null;

            if (mMustLock.workingCommand != null) {
                // A characteristic callback completes the in-flight command only when both the
                // command type and the characteristic match; anything else is logged, and the
                // command stays in flight until it times out and is retried.
                if (mMustLock.workingCommand.getCommandType() == commandType
                        && mMustLock.workingCommand.getCharacteristic().equals(characteristic)) {
                    completed = mMustLock.workingCommand;

                    mMustLock.workingCommand = null;  // Allow onPoll() to send the next cmd

                    L.v("markCompleted", completed.getTimeSinceSendMs(), completed);
                } else {
                    L.e("markCompleted exected", mMustLock.workingCommand, "received", characteristic, commandType);
                }
            } else {
                L.e("markCompleted workingCommand is null", characteristic, commandType);
            }

            // Runs even when nothing matched, so the poller restarts whenever commands are still
            // waiting.
            executeCurrentCommandAndCheckNext();

            return completed;
        }
    }

    /**
     * Called by the BTLEDevice when a callback for this descriptor is recieved.
     *
     * @return the command corresponding to this callback (may be null)
     */
    BTLECommand markCompleted(BTLEDescriptor descriptor) {
        synchronized (mMustLock) {
            BTLECommand completed = null;

            if (mMustLock.workingCommand != null) {
                // Descriptor callbacks can only complete descriptor commands, matched by
                // descriptor equality; a different descriptor leaves the in-flight command in
                // place.
                if (mMustLock.workingCommand instanceof BTLECommandDescriptor) {
                    BTLECommandDescriptor cmdDescriptor = (BTLECommandDescriptor) mMustLock.workingCommand;
                    if (cmdDescriptor.getDescriptor().equals(descriptor)) {
                        completed = mMustLock.workingCommand;

                        mMustLock.workingCommand = null;  // Allow onPoll() to send the next cmd

                        L.v("markCompleted", completed.getTimeSinceSendMs(), completed);
                    }
                } else {
                    L.e("markCompleted expected", mMustLock.workingCommand, "received", descriptor);
                }
            } else {
                L.e("markCompleted workingCommand is null", descriptor);
            }

            executeCurrentCommandAndCheckNext();

            return completed;
        }
    }

    /**
     * Commands should only be queued if queue is ready to receive them.
     *
     * That is, the queue is enabled and is ready to accept the command.
     *
     * If this commands is a duplicate of another command already in the queue then the already
     * queued command will be replaced with this instance.
     *
     * @return OK | DISABLED | COMMAND_REPLACED
     */
    BTLEQueueResult queueCommand(BTLECommand command) {
        // Null is refused before locking, because onPoll and sendCmd later dereference every
        // queued command.
        if (command == null) throw new AssertionError();

        synchronized (mMustLock) {
            final BTLEQueueResult result;

            // Adding does not start the poller; sending begins only when enable, a markCompleted
            // call or executeCurrentCommandAndCheckNext restarts it.
            if (mMustLock.enabled) {
                // Duplicates are found with the command's equals: the earlier instance is removed
                // and the new one goes to the tail, so a replaced command loses its place. For
                // example, with queue [A, B] and a new A' equal to A, the queue becomes [B, A']
                // and QUEUE_COMMAND_REPLACED is returned.
                boolean changed = mMustLock.queue.remove(command);

                mMustLock.queue.add(command);

                if (changed) {
                    L.w("queueCommand identical command replaced", command);
                    result = BTLEQueueResult.QUEUE_COMMAND_REPLACED;
                } else {
                    result = BTLEQueueResult.QUEUE_COMMAND_OK;
                }
            } else {
                L.e("queueCommand queue is disabled", command);
                result = BTLEQueueResult.QUEUE_DISABLED;
            }

            return result;
        }
    }

    /**
     * Returns null on success. Each cast relies on the command's class matching its CommandType,
     * and a constant with no case reaches the AssertionError.
     */
    private static SensorConnectionError sendCmd(BluetoothGatt bluetoothGatt, BTLECommand cmd) {
        CommandType cmdType = cmd.getCommandType();

        switch (cmdType) {
            case SET_INDIC:
                return BTLEGattCommandQueue.sendIndic(bluetoothGatt, (BTLECommandSetIndic) cmd);
            case SET_NOTIF:
                return BTLEGattCommandQueue.sendNotif(bluetoothGatt, (BTLECommandSetNotif) cmd);
            case READ:
                return BTLEGattCommandQueue.sendRead(bluetoothGatt, (BTLECommandRead) cmd);
            case WRITE:
                return BTLEGattCommandQueue.sendWrite(bluetoothGatt, (BTLECommandWrite) cmd);
        }
        throw new AssertionError("Unexpected enum constant " + cmdType);
    }

    /**
     * Writes the command value into the indication descriptor; when the descriptor already holds a
     * value, that value and the command value are first passed through mergeByteArray. setValue
     * changes only the local copy, and writeDescriptor starts the transfer to the device. The
     * method returns null, or the error for whichever step failed.
     */
    private static SensorConnectionError sendIndic(BluetoothGatt bluetoothGatt, BTLECommandSetIndic cmd) {
        BluetoothGattDescriptor descriptor = cmd.getRawDescriptor();

        byte[] oldDescriptorValue = descriptor.getValue();
        byte[] newDescriptorValue = cmd.getValue();
        if (oldDescriptorValue != null) {
            newDescriptorValue = mergeByteArray(oldDescriptorValue, newDescriptorValue);
        }

        if (!descriptor.setValue(newDescriptorValue)) {
            L.e("sendIndic descriptor.setValue() FAILED");
            return BTLE_DESCRIPTOR_SET_VALUE_ERROR;
        }

        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            L.e(">> GATT writeDescriptor FAILED", cmd.getCharacteristic(), getHexString(newDescriptorValue));
            return BTLE_WRITE_DESCRIPTOR_ERROR;
        }

        L.v(">> GATT writeDescriptor OK", cmd.getCharacteristic(), getHexString(newDescriptorValue));
        return null;
    }

    private static SensorConnectionError sendNotif(BluetoothGatt bluetoothGatt, BTLECommandSetNotif cmd) {
        BluetoothGattDescriptor descriptor = cmd.getRawDescriptor();
        final byte[] value = cmd.getValue();
        // The notification switch comes from the command's first two bytes: {0x01, 0x00} gives
        // true and {0x00, 0x00} gives false, so the value must hold at least two bytes.
        final boolean enable = value[0] > 0 || value[1] > 0;

        byte[] oldDescriptorValue = descriptor.getValue();
        byte[] newDescriptorValue = cmd.getValue();
        if (oldDescriptorValue != null) {
            newDescriptorValue = mergeByteArray(oldDescriptorValue, newDescriptorValue);
        }

        if (!descriptor.setValue(newDescriptorValue)) {
            L.e("sendNotif descriptor.setValue() FAILED");
            return BTLE_DESCRIPTOR_SET_VALUE_ERROR;
        }

        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            L.e(">> GATT writeDescriptor FAILED", cmd.getCharacteristic(), getHexString(newDescriptorValue));
            return BTLE_WRITE_DESCRIPTOR_ERROR;
        }

        L.v(">> GATT writeDescriptor OK", cmd.getCharacteristic(), getHexString(newDescriptorValue));

        // The local notification switch is set only after the descriptor write was accepted, and a
        // failure in either step returns its own error.
        if (!bluetoothGatt.setCharacteristicNotification(cmd.getRawCharacteristic1(), enable)) {
            L.e(">> GATT setCharacteristicNotification FAILED", enable, cmd.getCharacteristic());
            return BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR;
        }

        L.v(">> GATT setCharacteristicNotification OK", enable, cmd.getCharacteristic());
        return null;
    }

    private static SensorConnectionError sendRead(BluetoothGatt bluetoothGatt, BTLECommandRead cmd) {
        BluetoothGattCharacteristic characteristic = cmd.getRawCharacteristic1();

        // readCharacteristic only starts the read; the value arrives later, and until then the
        // command stays in flight.
        if (!bluetoothGatt.readCharacteristic(characteristic)) {
            L.e(">> GATT readCharacteristic FAILED", cmd.getCharacteristic());
            return BTLE_READ_CHARACTERISTICS_ERROR;
        }

        L.v(">> GATT readCharacteristic OK", cmd.getCharacteristic());
        return null;
    }

    private static SensorConnectionError sendWrite(BluetoothGatt bluetoothGatt, BTLECommandWrite cmd) {
        BluetoothGattCharacteristic characteristic = cmd.getRawCharacteristic1();

        int properties = characteristic.getProperties();

        // The write type follows the characteristic's properties: PROPERTY_WRITE wins when both
        // bits are set, and when neither is set the existing write type is left unchanged.
        if ((properties & PROPERTY_WRITE) > 0) {
            L.e("Property with response");
            characteristic.setWriteType(WRITE_TYPE_DEFAULT);
        } else if ((properties & PROPERTY_WRITE_NO_RESPONSE) > 0) {
            L.e("Property with no response");
            characteristic.setWriteType(WRITE_TYPE_NO_RESPONSE);
        } else {
            L.e("sendWrite unable to set write type for property mask", properties);
        }


        if (!characteristic.setValue(cmd.getValue())) {
            L.e("sendWrite characteristic.setValue() FAILED");
            return BTLE_CHARACTERISTIC_SET_VALUE_ERROR;
        }

        // Force write without response while the IsFWUp flag is set
        if(IsFWUp) {
            L.e("True");
            // Applied after setValue and after the property check, so it overrides whichever type
            // was chosen above.
            characteristic.setWriteType(WRITE_TYPE_NO_RESPONSE);
        }
        L.e("Time1:"+System.currentTimeMillis());
        // Even a no-response write keeps the in-flight slot until markCompleted or the timeout
        // clears it.
        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
            L.e(">> GATT writeCharacteristic FAILED", cmd, getHexString(cmd.getValue()));
            return BTLE_CONFIGURE_CHARACTERISTICS_ERROR;
        }

        return null;
    }

}
