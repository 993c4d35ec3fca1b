/*
 * Wraps one Bluetooth LE peripheral and drives it through the states offline, connecting, service
 * discovery, authentication and connected, reporting each step to an optional Delegate. connect()
 * opens a GATT link that reports to mGattCallback. When the link comes up, the callback starts
 * service discovery. initServices then builds one MGNGattService wrapper for each recognised
 * service, and authDevice asks the firmware wrapper to authenticate; the answer comes back through
 * mFirmwareSvcDelegate. Every characteristic and descriptor callback is offered to the wrappers in
 * list order until one claims it. All wrappers share mCmdSequence, one command queue, so GATT
 * requests from different services are issued one at a time.
 */
package com.quanotra.fitness;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Represent a gatt server device
 */
public class MGNGattDevice
{
    private static final String TAG = "MGNGattDevice";

    // device state
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_GETTING_SERVICE = 2;
    public static final int STATE_GETTING_AUTH = 3;
    /**
     * Reached only after the firmware service accepts authentication. A peer without that service
     * stays in STATE_GETTING_AUTH, because authDevice returns before sending any request.
     */
    public static final int STATE_CONNECTED = 4;

    /**
     * Methods are invoked directly from the GATT callbacks and from connect(), so they run on
     * those callers' threads. onDeviceConnected and onDeviceDisconnected each follow the matching
     * onDeviceStateChanged call.
     */
    public interface Delegate
    {
        void onDeviceStateChanged(MGNGattDevice device, int device_state);
        void onDeviceConnected(MGNGattDevice device);
        void onDeviceDisconnected(MGNGattDevice device);
        void onDeviceAuthFailure(MGNGattDevice device, int resp);
        void onFirmwareUpdating(int percent);
    }

    private BluetoothDevice mDevice = null;
    private BluetoothGatt mGatt = null;
    /**
     * One queue passed by reference to every service wrapper; its head entry is the request
     * awaiting its GATT callback. disconnect() empties it so that a new link does not wait on a
     * reply from the old one.
     */
    private ArrayList<MGNGattService.Command> mCmdSequence = new ArrayList<MGNGattService.Command>();

    /**
     * Installed on the firmware wrapper by authDevice() before the auth request is sent, so the
     * reply has somewhere to go.
     */
    private final MGNWFFirmwareService.Delegate mFirmwareSvcDelegate = new MGNWFFirmwareService.Delegate()
    {
        @Override
        public void onResponseAuthDevice(boolean success, int resp)
        {
            if (!success)
            {
                onDeviceAuthFailure(resp);
            }
            else
            {
                // A successful auth is the only path to STATE_CONNECTED, and with it to
                // onDeviceConnected.
                onDeviceStateChanged(STATE_CONNECTED);
            }
        }

        @Override
        public void onResponseReset(boolean success)
        {
            Log.d(TAG, "onResponseReset = "+success);
        }

        @Override
        public void onUpdateFirmwareProgress(int percent)
        {
            mDelegate.onFirmwareUpdating(percent);
        }
    };

    /**
     * Each data callback walks mServices and stops at the first wrapper that returns true. In the
     * base class, true means the event completed the head of the shared queue and the next command
     * was started.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);

            for (MGNGattService svc : mServices)
            {
                if (svc.onCharacteristicChanged(characteristic))
                    break;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);

            for (MGNGattService svc : mServices)
            {
                if (svc.onCharacteristicRead(characteristic, status))
                    break;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);

            for (MGNGattService svc : mServices)
            {
                if (svc.onCharacteristicWrite(characteristic, status))
                    break;
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                // Discovery is started as soon as the link is up; its result arrives in
                // onServicesDiscovered.
                onDeviceStateChanged(STATE_GETTING_SERVICE);
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                onDeviceStateChanged(STATE_OFFLINE);
                // The closed gatt cannot be reused, so the next connect() opens a new one.
                // clearServices then terminates and drops the wrappers bound to it.
                gatt.close();

                clearServices();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorRead(gatt, descriptor, status);

            for (MGNGattService svc : mServices)
            {
                if (svc.onDescriptorRead(descriptor, status))
                    break;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorWrite(gatt, descriptor, status);

            for (MGNGattService svc : mServices)
            {
                if (svc.onDescriptorWrite(descriptor, status))
                    break;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);

            // Results for any gatt other than the current mGatt are ignored, for example one that
            // disconnect() dropped before discovery finished.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt)
            {
                initServices(gatt);

                onDeviceStateChanged(STATE_GETTING_AUTH);
                authDevice();
            }
        }
    };

    /**
     * Rebuilt on each successful discovery and emptied on disconnect. Insertion order is the order
     * in which callbacks are offered to the wrappers.
     */
    private ArrayList<MGNGattService> mServices = new ArrayList<MGNGattService>();

    private Delegate mDelegate = null;


    public MGNGattDevice(BluetoothDevice device)
    {
        mDevice = device;

        // The assert is checked only when assertions are enabled; otherwise a null device first
        // fails at connectGatt.
        assert (mDevice != null);
    }

    private void clearServices()
    {
        for (MGNGattService svc : mServices)
        {
            // Each wrapper is terminated before the list is cleared, while the references are
            // still available.
            svc.terminate();
        }

        mServices.clear();
    }

    private void initServices(BluetoothGatt gatt)
    {
        assert (gatt != null);

        // Clearing first keeps a repeated discovery on the same object from leaving duplicate
        // wrappers.
        clearServices();

        BluetoothGattService service;

        // create firmware service
        service = gatt.getService(UUID.fromString("a026ee01-0a7d-4ab3-97fa-f1500f9feb8b"));
        // A wrapper is created only when the peer exposes that service UUID, so getService()
        // returns null for any service the peer lacks.
        if (service != null)
        {
            MGNWFFirmwareService wff_svc = new MGNWFFirmwareService(mCmdSequence);
            wff_svc.setGatt(gatt);
            mServices.add(wff_svc);
        }

        // create display service
        service = gatt.getService(UUID.fromString("a026ee02-0a7d-4ab3-97fa-f1500f9feb8b"));
        if (service != null)
        {
            MGNWFDisplayService wfd_svc = new MGNWFDisplayService(mCmdSequence);
            wfd_svc.setGatt(gatt);
            mServices.add(wfd_svc);
        }

        // create DIS service
        service = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
        // 0x180A and 0x180F are the standard Bluetooth SIG Device Information and Battery
        // services, written in full 128-bit base-UUID form.
        if (service != null)
        {
            MGNDISService dis_svc = new MGNDISService(mCmdSequence);
            dis_svc.setGatt(gatt);
            mServices.add(dis_svc);
        }

        // create battery service
        service = gatt.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        if (service != null)
        {
            MGNBASService bas_svc = new MGNBASService(mCmdSequence);
            bas_svc.setGatt(gatt);
            mServices.add(bas_svc);
        }
    }

    private void authDevice()
    {
        MGNWFFirmwareService firmware_svc = (MGNWFFirmwareService)getService(MGNGattService.GATTService_WFFirmware);
        if (firmware_svc == null)
        {
            Log.e(TAG, "Firmware service not found on device: " + mDevice.getAddress());
            return;
        }

        // The delegate is set before the request goes out so that the auth response is routed back
        // to this device.
        firmware_svc.setDelegate(mFirmwareSvcDelegate);

        firmware_svc.authDevice(1);
    }

    private void onDeviceAuthFailure(int resp)
    {
        if (mDelegate != null)
        {
            mDelegate.onDeviceAuthFailure(this, resp);
        }
    }

    /**
     * The generic state callback always comes first, then the specific connected or disconnected
     * one. Nothing is reported while no delegate is set.
     */
    private void onDeviceStateChanged(int device_state)
    {
        if (mDelegate != null)
        {
            mDelegate.onDeviceStateChanged(this, device_state);

            if (device_state == STATE_OFFLINE)
            {
                mDelegate.onDeviceDisconnected(this);
            }
            else if (device_state == STATE_CONNECTED)
            {
                mDelegate.onDeviceConnected(this);
            }
        }
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    /**
     * Any existing link is torn down first. Returns false only when connectGatt gives no handle.
     * True means only that the attempt started; the outcome arrives later through the state
     * callbacks.
     */
    public boolean connect(Context context, boolean auto_connect)
    {
        boolean result = true;

        disconnect();

        mGatt = mDevice.connectGatt(context, auto_connect, mGattCallback);
        if (mGatt == null)
        {
            Log.e(TAG, "Can't connect to device: " + mDevice.getAddress());

            result = false;
        }
        else
        {
            onDeviceStateChanged(STATE_CONNECTING);
        }

        return result;
    }

    public void disconnect()
    {
        if (!mCmdSequence.isEmpty())    // close gatt while still has pending commands, then clear them all
            mCmdSequence.clear();

        if (mGatt != null)
        {
            // disconnect will fire plugout callback
            mGatt.disconnect();
            // Nulling mGatt here makes onServicesDiscovered ignore a late result from the old
            // link, while onConnectionStateChange still closes that link using the gatt object it
            // is given.
            mGatt = null;
        }
    }

    /**
     * Linear search that returns the first wrapper whose mType equals type, or null when none
     * does, for example before discovery or after a disconnect.
     */
    public MGNGattService getService(int type)
    {
        MGNGattService result = null;
        for (MGNGattService svc : mServices)
        {
            if (svc.mType == type)
            {
                result = svc;
                break;
            }
        }

        return result;
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return mDevice;
    }

    /**
     * Start the firmware update
     */
    public void startFWUpdate()
    {
        // Firmware progress is reported back through Delegate.onFirmwareUpdating by way of
        // mFirmwareSvcDelegate.
        MGNWFFirmwareService firmware_svc = (MGNWFFirmwareService)getService(MGNGattService.GATTService_WFFirmware);

        firmware_svc.startFirmwareUpdata();
    }

    /**
     * Start the firmware update
     * @param folder_path : The firmware path
     */
    public void startFWUpdate(String folder_path)
    {
        MGNWFFirmwareService firmware_svc = (MGNWFFirmwareService)getService(MGNGattService.GATTService_WFFirmware);

        // Same as the no-argument form, except that the firmware wrapper receives the folder path.
        firmware_svc.startFirmwareUpdata(folder_path);
    }

    public void startFWUpdate(InputStream input)
    {
        MGNWFFirmwareService firmware_svc = (MGNWFFirmwareService)getService(MGNGattService.GATTService_WFFirmware);

        // Same as the other forms, except that the firmware image is supplied as a stream.
        firmware_svc.startFirmwareUpdata(input);
    }

    /**
     * Get the latest firmware version
     * @return The latest exist firmware version
     */
    public String getLatestFirmwareVersion()
    {
        MGNWFFirmwareService firmware_svc = (MGNWFFirmwareService)getService(MGNGattService.GATTService_WFFirmware);

        // The version string comes straight from the firmware wrapper; this class does not inspect
        // it.
        return firmware_svc.getLatestFirmwareVersion();
    }
}
