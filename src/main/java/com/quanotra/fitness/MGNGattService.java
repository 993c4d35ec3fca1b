/*
 * Base for wrappers around one discovered GATT service. All wrappers of a device route their
 * reads, writes and notification setup through the same command queue. Each request helper appends
 * a Command; if the queue was empty it also issues the GATT request at once, and removes the entry
 * again if the stack refuses it. When a read or write callback arrives, dequeueCharCmd or
 * dequeueDescCmd removes the head only if it targets the same service and attribute, then
 * executeCurCmd starts the next command, dropping any that fail to start. The request helpers
 * return false until setGatt binds mGatt and looks up mGattService by getUUID().
 */
package com.quanotra.fitness;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Abstract gatt service
 *
 * A gatt service should contain the custom logic to do read/write character, enable/disable notification,
 * process read/write/notification/event response of the character it contain.
 */
public abstract class MGNGattService
{
    private static final String TAG = "MGNGattService";

    private static final int GATTService_Unknown = 0;
    public static final int GATTService_DIS = 1;
    public static final int GATTService_WFDisplay = 2;
    public static final int GATTService_WFFirmware = 3;
    public static final int GATTService_Battery = 4;

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902). Writing it is what
     * makes the peer start or stop sending notifications.
     */
    private static final String DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * mGattObj holds a BluetoothGattCharacteristic or a BluetoothGattDescriptor, according to
     * mType. Being a non-static inner class, each Command also refers to the wrapper that created
     * it.
     */
    public class Command
    {
        public static final int COMMAND_READ = 1;
        public static final int COMMAND_WRITE = 2;

        public static final int TYPE_CHARACTERISTIC = 1;
        public static final int TYPE_DESCRIPTOR = 2;

        public int mCmd = 0;
        public int mType = 0;

        public Object mGattObj = null;
        /**
         * The parent characteristic is compared as well as the descriptor UUID, because the same
         * descriptor UUID, such as the CCCD, can appear under several characteristics.
         */
        public BluetoothGattCharacteristic mParent = null;  // used to identify when mType == TYPE_DESCRIPTOR

        public byte[] mValue = null;    // only used when cmd is write
        public boolean mWithoutResp = false; // only use when cmd is write characteristic
    }

    public abstract void terminate();

    public abstract String getUUID();

    /**
     * The same list object as the device's mCmdSequence and every other wrapper's. The request and
     * dequeue paths synchronize on it.
     */
    private ArrayList<Command> mCmdSequence = null;  // reference of command sequence

    protected BluetoothGatt mGatt = null;
    protected BluetoothGattService mGattService = null;

    /**
     * Read by MGNGattDevice.getService(). Stays GATTService_Unknown unless a subclass sets it.
     */
    public int mType = GATTService_Unknown;

    public MGNGattService(ArrayList<Command> cmd_seq)
    {
        assert (cmd_seq != null);

        mCmdSequence = cmd_seq;
    }

    /**
     * Only appends; the caller decides whether to start the command. The value and the no-response
     * flag are kept only for writes.
     */
    private synchronized void queueCharCmd(int cmd, BluetoothGattCharacteristic char_obj, byte[] value,
                                           boolean without_response)
    {
        Command cmd_obj = new Command();

        cmd_obj.mCmd = cmd;
        cmd_obj.mType = Command.TYPE_CHARACTERISTIC;
        cmd_obj.mGattObj = char_obj;
        if (cmd == Command.COMMAND_WRITE)
        {
            cmd_obj.mValue = value;
            cmd_obj.mWithoutResp = without_response;
        }

        mCmdSequence.add(cmd_obj);
    }

    private synchronized void queueDescCmd(int cmd, BluetoothGattDescriptor desc_obj, byte[] value)
    {
        Command cmd_obj = new Command();

        cmd_obj.mCmd = cmd;
        cmd_obj.mType = Command.TYPE_DESCRIPTOR;
        cmd_obj.mGattObj = desc_obj;
        // The parent is recorded so that dequeueDescCmd can match on both the descriptor UUID and
        // its characteristic's UUID.
        cmd_obj.mParent = desc_obj.getCharacteristic();

        if (cmd == Command.COMMAND_WRITE)
            cmd_obj.mValue = value;

        mCmdSequence.add(cmd_obj);
    }

    /**
     * Returns true only when the head is a characteristic command on this wrapper's service whose
     * characteristic UUID matches the callback's. In that case the head is removed and the next
     * command started. Any other case returns false, so the device offers the callback to the next
     * wrapper.
     */
    private boolean dequeueCharCmd(BluetoothGattCharacteristic char_obj)
    {
        boolean result = false;

        synchronized (mCmdSequence)
        {
            if (!mCmdSequence.isEmpty())
            {
                Command cmd = mCmdSequence.get(0);              // only can peek first command

                if (cmd.mType == Command.TYPE_CHARACTERISTIC)
                {
                    BluetoothGattService svc = char_obj.getService();
                    // UUID.toString() yields lowercase text, so getUUID() must return the
                    // lowercase form for this match to succeed. The check lets a wrapper claim
                    // only events on its own service.
                    if (svc.getUuid().toString().equals(getUUID()))
                    {
                        BluetoothGattCharacteristic cmd_char_obj = (BluetoothGattCharacteristic)cmd.mGattObj;
                        if (char_obj.getUuid().toString().equals(cmd_char_obj.getUuid().toString()))
                        {
                            // Removing the head makes the next pending command the new head. A
                            // command that cannot start is logged and removed, and the loop ends
                            // once a command starts or the queue is empty, where executeCurCmd
                            // returns true. Example: with queue [write A, read B], A's callback
                            // removes A and starts B; B's callback then empties the queue.
                            mCmdSequence.remove(0);

                            // here means the current executing command is OK, execute the next pending one
                            while (!executeCurCmd())
                            {
                                Log.e(TAG, "Execute pending command failed!");
                                mCmdSequence.remove(0);
                            }

                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    private boolean dequeueDescCmd(BluetoothGattDescriptor desc_obj)
    {
        boolean result = false;

        synchronized (mCmdSequence)
        {
            if (!mCmdSequence.isEmpty())
            {
                Command cmd = mCmdSequence.get(0);              // only can peek first command

                if (cmd.mType == Command.TYPE_DESCRIPTOR)
                {
                    BluetoothGattService svc = desc_obj.getCharacteristic().getService();
                    if (svc.getUuid().toString().equals(getUUID()))
                    {
                        BluetoothGattDescriptor cmd_desc_obj = (BluetoothGattDescriptor)cmd.mGattObj;
                        // Both must match: a CCCD callback from one characteristic does not
                        // complete a CCCD write queued for another characteristic of the same
                        // service.
                        if ((desc_obj.getUuid().toString().equals(cmd_desc_obj.getUuid().toString())) &&
                                desc_obj.getCharacteristic().getUuid().toString().equals(cmd.mParent.getUuid().toString()))
                        {
                            mCmdSequence.remove(0);

                            // here means the current executing command is OK, execute the next pending one
                            while (!executeCurCmd())
                            {
                                Log.e(TAG, "Execute pending command failed!");
                                mCmdSequence.remove(0);
                            }

                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Starts the head command without removing it, and returns the result of the start. Returns
     * true for an empty queue, and false for a command whose mCmd or mType is neither known value.
     */
    private boolean executeCurCmd()
    {
        boolean result = true;

        if (!mCmdSequence.isEmpty())
        {
            Command cur_cmd = mCmdSequence.get(0);        // only can peek first command

            if (cur_cmd.mCmd == Command.COMMAND_READ)
            {
                if (cur_cmd.mType == Command.TYPE_CHARACTERISTIC)
                    return actualReadCharacteristic((BluetoothGattCharacteristic) cur_cmd.mGattObj);
                else if (cur_cmd.mType == Command.TYPE_DESCRIPTOR)
                    return actualReadDescriptor((BluetoothGattDescriptor)cur_cmd.mGattObj);
            }
            else if (cur_cmd.mCmd == Command.COMMAND_WRITE)
            {
                if (cur_cmd.mType == Command.TYPE_CHARACTERISTIC)
                    return actualWriteCharacteristic((BluetoothGattCharacteristic) cur_cmd.mGattObj, cur_cmd.mValue, cur_cmd.mWithoutResp);
                else if (cur_cmd.mType == Command.TYPE_DESCRIPTOR)
                    return actualWriteDescriptor((BluetoothGattDescriptor)cur_cmd.mGattObj, cur_cmd.mValue);
            }

            Log.e(TAG, "Meeting invalid pending command!");
            result = false;
        }

        return result;
    }

    public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status)
    {
        // The base handling only advances the queue; the status is not examined, so completion
        // does not depend on it.
        return dequeueCharCmd(characteristic);
    }

    public boolean onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status)
    {
        return dequeueCharCmd(characteristic);
    }

    /**
     * Returning false lets the device offer the notification to the next wrapper. Notifications
     * never touch the command queue.
     */
    public boolean onCharacteristicChanged(BluetoothGattCharacteristic characteristic)
    {
        //
        // NOTE:
        //
        // The child service should override this method to process it own data
        //

        return false;
    }

    public boolean onDescriptorRead(BluetoothGattDescriptor descriptor, int status)
    {
        return dequeueDescCmd(descriptor);
    }

    public boolean onDescriptorWrite(BluetoothGattDescriptor descriptor, int status)
    {
        return dequeueDescCmd(descriptor);
    }

    /**
     * Implements the logic to read the characteristic
     * @param character - the character to read
     * @return reads result
     */
    private boolean actualReadCharacteristic(BluetoothGattCharacteristic character)
    {
        // The PROPERTY_READ flag is checked first, so an unreadable characteristic fails here with
        // false and no request is sent.
        int character_prop = character.getProperties();
        boolean result;

        if ((character_prop & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
        {
            Log.e(TAG, "character " + character.getUuid().toString() + " don't support read");

            result = false;
        }
        else
        {
            result = mGatt.readCharacteristic(character);
        }

        return result;
    }

    /**
     * Interface to read value of character
     * @param char_uuid - the character uuid to read
     */
    protected boolean readCharacteristic(String char_uuid)
    {
        // Returns true when the read was queued behind others or issued successfully. Returns
        // false when the service or characteristic is missing, or when an immediate read was
        // refused.
        boolean result = false;

        if (mGattService != null)
        {
            BluetoothGattCharacteristic character = mGattService.getCharacteristic(UUID.fromString(char_uuid));
            if (character == null)
            {
                Log.e(TAG, "Can't find read character " + char_uuid);
            }
            else
            {
                synchronized (mCmdSequence)
                {
                    // A non-empty queue means a request is already in flight, so this one waits.
                    // It is reported as true now, even though its later start may fail and drop
                    // it.
                    if (!mCmdSequence.isEmpty())
                    {
                        // just queue it
                        queueCharCmd(Command.COMMAND_READ, character, null, false);

                        result = true;
                    }
                    else
                    {
                        // The entry is added before the read is issued, and both steps happen
                        // under the lock that dequeueCharCmd also takes. The callback therefore
                        // always finds its entry at the head. The entry is removed again if the
                        // stack refuses the read.
                        queueCharCmd(Command.COMMAND_READ, character, null, false);

                        result = actualReadCharacteristic(character);
                        if (!result)
                            mCmdSequence.remove(0);
                    }
                }
            }
        }

        return result;
    }

    private boolean actualWriteCharacteristic(BluetoothGattCharacteristic character, byte[] value, boolean without_response)
    {
        boolean result = false;
        int character_prop = character.getProperties();

        // The write type is set on the characteristic before writeCharacteristic is called, and
        // each branch first checks the matching property bit.
        if (without_response)
        {
            if ((character_prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0)
            {
                Log.e(TAG, "character " + character.getUuid().toString() + " don't support write without response");

                return result;
            }

            character.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        else
        {
            if ((character_prop & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0)
            {
                Log.e(TAG, "character " + character.getUuid().toString() + " don't support write");

                return result;
            }

            character.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        // The value is set on the characteristic just before the write, so a queued write sends
        // the bytes captured in its own Command.
        if (!character.setValue(value))
        {
            Log.e(TAG, "Can't set value for " + character.getUuid().toString());
        }
        else
        {
            result = mGatt.writeCharacteristic(character);
        }

        return result;
    }

    /**
     * Interface to write data to character
     * @param char_uuid - the character uuid to write
     * @param value - the data to be write
     * @param without_response - whether the peer should respond when write complete
     */
    protected boolean writeCharacteristic(String char_uuid, byte[] value, boolean without_response)
    {
        boolean result = false;

        if (mGattService != null)
        {
            BluetoothGattCharacteristic character = mGattService.getCharacteristic(UUID.fromString(char_uuid));
            if (character == null)
            {
                Log.e(TAG, "Can't find write character " + char_uuid);
            }
            else
            {
                // only can peek first command
                synchronized (mCmdSequence)
                {
                    if (!mCmdSequence.isEmpty())
                    {
                        // just queue it
                        queueCharCmd(Command.COMMAND_WRITE, character, value, without_response);

                        result = true;
                    }
                    else
                    {
                        // Same queue-then-issue pattern as readCharacteristic, with the same lock,
                        // ordering and removal on refusal.
                        queueCharCmd(Command.COMMAND_WRITE, character, value, without_response);

                        result = actualWriteCharacteristic(character, value, without_response);
                        if (!result)
                            mCmdSequence.remove(0);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Two steps are needed. setCharacteristicNotification turns on local delivery, and writing
     * ENABLE_NOTIFICATION_VALUE or DISABLE_NOTIFICATION_VALUE to the CCCD tells the peer. Returns
     * true once local delivery is set, whatever the descriptor write returns.
     */
    protected boolean enableCharacteristicNotification(String char_uuid, boolean enabled)
    {
        boolean result = false;

        if (mGattService != null)
        {
            BluetoothGattCharacteristic character = mGattService.getCharacteristic(UUID.fromString(char_uuid));
            if (character == null)
            {
                Log.e(TAG, "Can't find enable notification of character " + char_uuid);
            }
            else
            {
                int character_prop = character.getProperties();

                if ((character_prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
                {
                    Log.e(TAG, "character " + char_uuid + " don't support notification");
                }
                else
                {
                    if (!mGatt.setCharacteristicNotification(character, enabled))
                    {
                        Log.e(TAG, "failed to enable notification of character " + char_uuid);
                    }
                    else
                    {
                        writeDescriptor(character, DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG_UUID,
                                enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private boolean actualReadDescriptor(BluetoothGattDescriptor desc)
    {
        // Unlike the characteristic path, no property check is made before reading.
        return mGatt.readDescriptor(desc);
    }

    /**
     * Checks mGatt rather than mGattService, and takes the characteristic object from the caller
     * rather than looking it up by UUID.
     */
    protected boolean readDescriptor(BluetoothGattCharacteristic character, String desc_uuid)
    {
        boolean result = false;

        if (mGatt != null)
        {
            BluetoothGattDescriptor desc = character.getDescriptor(UUID.fromString(desc_uuid));
            if (desc == null)
            {
                Log.w(TAG, "Not found descriptor: " + desc_uuid);
            }
            else
            {
                // only can peek first command
                synchronized (mCmdSequence)
                {
                    if (!mCmdSequence.isEmpty())
                    {
                        // just queue it
                        queueDescCmd(Command.COMMAND_READ, desc, null);

                        result = true;
                    }
                    else
                    {
                        queueDescCmd(Command.COMMAND_READ, desc, null);

                        result = actualReadDescriptor(desc);
                        if (!result)
                            mCmdSequence.remove(0);
                    }
                }
            }
        }

        return result;
    }

    private boolean actualWriteDescriptor(BluetoothGattDescriptor desc, byte[] value)
    {
        // value already set when set by above caller operation
        return mGatt.writeDescriptor(desc);
    }

    protected boolean writeDescriptor(BluetoothGattCharacteristic character, String desc_uuid, byte[] value)
    {
        boolean result = false;

        if (mGatt != null)
        {
            BluetoothGattDescriptor desc = character.getDescriptor(UUID.fromString(desc_uuid));
            if (desc == null)
            {
                Log.w(TAG, "Not found descriptor: " + desc_uuid);
            }
            else
            {
                // The value is stored on the descriptor before queueing, and actualWriteDescriptor
                // relies on that.
                desc.setValue(value);

                // only can peek first command
                synchronized (mCmdSequence)
                {
                    if (!mCmdSequence.isEmpty())
                    {
                        // just queue it
                        queueDescCmd(Command.COMMAND_WRITE, desc, value);

                        result = true;
                    }
                    else
                    {
                        queueDescCmd(Command.COMMAND_WRITE, desc, value);

                        result = actualWriteDescriptor(desc, value);
                        if (!result)
                            mCmdSequence.remove(0);
                    }
                }
            }
        }

        return result;
    }

    public void setGatt(BluetoothGatt gatt)
    {
        mGatt = gatt;

        // mGattService is null when the peer lacks the service named by getUUID(). The
        // characteristic helpers then return false.
        mGattService = gatt.getService(UUID.fromString(getUUID()));
    }
}
