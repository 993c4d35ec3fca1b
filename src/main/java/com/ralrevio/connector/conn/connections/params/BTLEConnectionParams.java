/*
 * Holds the parameters for one Bluetooth LE sensor connection: the device handle, its address
 * captured at construction, a changeable display name and the last signal strength with the time
 * it was set. Instances are saved to a Bundle or to a JSON string and rebuilt by the static
 * factories that ConnectionParams dispatches to. Name, RSSI and RSSI time live in a MustLock
 * holder and are only touched while holding that holder's monitor, so threads calling the setters
 * and getters see matching values. Equality and hashing use the address, not the name, while
 * capabilities are derived each time from the current name through ProductType.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BTLEConnectionParams extends ConnectionParams {

    /**
     * These key strings are written by bundleState and serialize and read back by the two static
     * factories, so renaming one breaks data that was already stored.
     */
    private static final String KEY_DEVICE_NAME = "deviceName";
    private static final String KEY_BLUETOOTHDEVICE = "bluetoothDevice";

    private static final Logger L = new Logger(BTLEConnectionParams.class);

    private final BluetoothDevice mBluetoothDevice;

    /**
     * Fields here are read and written only inside synchronized (mMustLock); rssi starts at 0 and
     * the timestamp at creation time, so before any setRssi call getRssiAgeMs measures time since
     * construction.
     */
    private static class MustLock {
        String deviceName;
        int rssi = 0;
        long rssiTimeMs = System.currentTimeMillis();
    }

    private final MustLock mMustLock = new MustLock();

    /**
     * Cached once so that serialize, equals and hashCode keep using the same address whatever
     * later happens to the name.
     */
    private final String mMachAddress;

    public BTLEConnectionParams(String deviceName, BluetoothDevice bluetoothDevice,
                                SensorType sensorType) {
        super(NetworkType.BTLE, sensorType);
        mBluetoothDevice = bluetoothDevice;
        // A null bluetoothDevice makes this call throw NullPointerException, so both constructors
        // need a device.
        mMachAddress = mBluetoothDevice.getAddress();
        mMustLock.deviceName = deviceName;
    }

    public BTLEConnectionParams(BluetoothDevice bluetoothDevice,
                                SensorType sensorType) {
        // The device's name may be null here, in which case getName asks the device again later.
        this(bluetoothDevice.getName(), bluetoothDevice, sensorType);
    }

    @Override
    public Bundle bundleState() {
        L.d("bundleState");
        Bundle savedState = new Bundle();
        // KEY_NETWORK_TYPE is what ConnectionParams.fromBundle reads to pick fromBundleBtle for
        // this Bundle.
        savedState.putSerializable(KEY_NETWORK_TYPE, getNetworkType());
        savedState.putSerializable(KEY_SENSOR_TYPE, getSensorType());
        savedState.putSerializable(KEY_DEVICE_NAME, getName());
        savedState.putParcelable(KEY_BLUETOOTHDEVICE, mBluetoothDevice);
        return savedState;
    }

    /**
     * Returns null when the device or sensor type is missing; a missing name is passed on as null
     * and left to getName to fill.
     */
    static ConnectionParams fromBundleBtle(Bundle savedState) {
        BTLEConnectionParams params = null;
        SensorType sensorType = (SensorType) savedState.getSerializable(KEY_SENSOR_TYPE);
        BluetoothDevice bluetoothDevice = savedState.getParcelable(KEY_BLUETOOTHDEVICE);
        if (bluetoothDevice != null && sensorType != null) {
            String deviceName = (String) savedState.getSerializable(KEY_DEVICE_NAME);
            params = new BTLEConnectionParams(deviceName, bluetoothDevice, sensorType);
        } else {
            L.e("fromBundleBtle: insufficient data in Bundle");
        }
        return params;
    }

    @Override
    public String serialize() {
        // Stays null if building the JSON throws, so callers get null rather than an exception.
        String result = null;
        try {
            JSONObject serializer = new JSONObject();
            serializer.put(KEY_NETWORK_TYPE, getNetworkType().toString());
            serializer.put(KEY_SENSOR_TYPE, getSensorType().toString());
            serializer.put(KEY_DEVICE_NAME, getName());
            // Only the address is written, so fromStringBtle has to look the device up again
            // through the default adapter.
            serializer.put(KEY_BLUETOOTHDEVICE, mMachAddress);
            result = serializer.toString();
            L.v("serialize", result);
        } catch (JSONException e) {
            L.e("serialize", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Any failure, such as malformed JSON, a missing required key, an unknown sensor type name or
     * a failed device lookup, is caught below and yields null.
     */
    static ConnectionParams fromStringBtle(String parcelableString) {
        L.d("fromStringBtle");
        BTLEConnectionParams params = null;
        try {
            JSONObject deserializer = new JSONObject(parcelableString);
            String btAddressStr = deserializer.getString(KEY_BLUETOOTHDEVICE);
            String sensorTypeStr = deserializer.getString(KEY_SENSOR_TYPE);
            if (btAddressStr != null && sensorTypeStr != null) {
                BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                        btAddressStr);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a SensorType
                // constant; the catch below turns that into a null result.
                SensorType sensorType = Enum
                        .valueOf(SensorType.class, sensorTypeStr);
                // The name key is optional; without it the name stays null and getName falls back
                // to the device's own name.
                String deviceName = null;
                if (deserializer.has(KEY_DEVICE_NAME)) {
                    deviceName = deserializer.getString(KEY_DEVICE_NAME);
                } else {
                    L.w("fromStringBtle deviceName not found, use null");
                }
                params = new BTLEConnectionParams(deviceName, bluetoothDevice, sensorType);
            } else {
                L.e("fromStringBtle: insufficient data in String");
            }
        } catch (Exception e) {
            L.e("fromStringBtle", e.getMessage());
            e.printStackTrace();
        }
        return params;
    }


    /**
     * @return the mBluetoothDevice
     */
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * The value and its timestamp are set together under the lock so getRssiAgeMs measures how
     * stale this exact value is, e.g. set at 1000 ms and read at 4500 ms gives 3500.
     */
    public synchronized void setRssi(int rssi) {
        L.d("setRssi", rssi);
        synchronized (mMustLock) {
            mMustLock.rssi = rssi;
            mMustLock.rssiTimeMs = System.currentTimeMillis();
        }
    }

    @Override
    public synchronized int getRssi() {
        synchronized (mMustLock) {
            return mMustLock.rssi;
        }
    }

    public synchronized long getRssiAgeMs() {
        synchronized (mMustLock) {
            return System.currentTimeMillis() - mMustLock.rssiTimeMs;
        }
    }

    /**
     * Reads the cached name under the lock; if it is null or empty it asks the device outside the
     * lock and caches what comes back, a null included, while an exception from the device gives
     * "" without caching it.
     */
    @Override
    public String getName() {
        String result;
        synchronized (mMustLock) {
            result = mMustLock.deviceName;
        }
        if (result == null || result.isEmpty()) {
            try {
                result = mBluetoothDevice.getName();
                synchronized (mMustLock) {
                    mMustLock.deviceName = result;
                }
            } catch (Exception e) {
                L.e("getName", e.getMessage());
                e.printStackTrace();
                result = "";
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Adds only the address to the base hash, matching equals, so changing the name leaves the
        // hash alone.
        result = prime * result + ((mMachAddress == null) ? 0 : mMachAddress.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        BTLEConnectionParams other = (BTLEConnectionParams) obj;
        if (mMachAddress == null) {
            if (other.mMachAddress != null) return false;
        } else if (!mMachAddress.equals(other.mMachAddress)) return false;
        return true;
    }

    @Override
    public String toString() {
        String result;
        try {
            // Reads name and address straight from the device rather than the cached name, and
            // falls back to a fixed text if either call throws.
            result = "BTLEConnectionParams [name=" +
                    mBluetoothDevice.getName() +
                    ", addr=" +
                    mBluetoothDevice.getAddress() +
                    "]";
        } catch (Exception e) {
            e.printStackTrace();
            result = "BTLEConnectionParams [error]";
        }
        return result;
    }

    @Override
    public String getManufacturer() {
        return null;
    }

    private ProductType getProduct() {
        // Resolved on every call from the current name, so setName changes the product and its
        // capabilities; a null name gives UNKNOWN.
        return ProductType.fromName(getName());
    }

    @Override
    public Collection<CapabilityType> getCapabilities() {
        // ProductType.getCapabilities returns a new set, so callers may change the result freely.
        return getProduct().getCapabilities();
    }

    /**
     * Setting null or an empty string makes the next getName ask the device for its name again.
     */
    public void setName(String deviceName) {
        synchronized (mMustLock) {
            mMustLock.deviceName = deviceName;
        }
    }
}
