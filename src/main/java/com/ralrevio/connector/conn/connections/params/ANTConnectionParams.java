/*
 * Connection parameters for the ANT network, identified only by sensor type. They round-trip
 * through an Android Bundle (bundleState and fromBundleAnt) and through a JSON string (serialize
 * and fromStringAnt). Each restore builds a fresh object from the stored sensor type. Name,
 * manufacturer, RSSI and capabilities are fixed answers, since no scan data is kept.
 */
package com.ralrevio.connector.conn.connections.params;

import android.os.Bundle;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ANT connection parameters. The ANT stack supports no sensor, so these only carry the sensor
 * type through the bundle and string round trips; identity is network and sensor type.
 */
public class ANTConnectionParams extends ConnectionParams {

    private static final Logger L = new Logger(ANTConnectionParams.class);

    public ANTConnectionParams(SensorType sensorType) {
        super(NetworkType.ANT, sensorType);
    }

    @Override
    public Bundle bundleState() {
        Bundle savedState = new Bundle();
        // Both types are written, but fromBundleAnt reads back only the sensor type, because the
        // network is always ANT.
        savedState.putSerializable(KEY_NETWORK_TYPE, getNetworkType());
        savedState.putSerializable(KEY_SENSOR_TYPE, getSensorType());
        return savedState;
    }

    /**
     * Returns null when the sensor type is missing.
     */
    static ConnectionParams fromBundleAnt(Bundle savedState) {
        // A missing key makes getSerializable return null, which the check below turns into a null
        // result.
        SensorType sensorType = (SensorType) savedState.getSerializable(KEY_SENSOR_TYPE);
        if (sensorType == null) {
            L.e("fromBundleAnt: insufficient data in Bundle");
            return null;
        }
        return new ANTConnectionParams(sensorType);
    }

    @Override
    public String serialize() {
        // Stays null if building the JSON throws, so callers get null rather than a partial
        // string.
        String result = null;
        try {
            JSONObject serializer = new JSONObject();
            serializer.put(KEY_NETWORK_TYPE, getNetworkType().toString());
            serializer.put(KEY_SENSOR_TYPE, getSensorType().toString());
            result = serializer.toString();
        } catch (JSONException e) {
            L.e("serialize", e.getMessage());
        }
        return result;
    }

    /**
     * A missing key or an unknown sensor type name gives null.
     */
    static ConnectionParams fromStringAnt(String parcelableString) {
        try {
            JSONObject deserializer = new JSONObject(parcelableString);
            // A null or malformed input string also ends in the catch below, giving null.
            return new ANTConnectionParams(Enum.valueOf(SensorType.class, deserializer.getString(KEY_SENSOR_TYPE)));
        } catch (Exception e) {
            L.e("fromStringAnt", e.getMessage());
            return null;
        }
    }

    @Override
    public String getName() {
        // Built from the sensor type's string form, so two params with the same type share a name.
        return "ANT " + getSensorType();
    }

    @Override
    public String getManufacturer() {
        return null;
    }

    @Override
    public int getRssi() {
        return 0;
    }

    @Override
    public Collection<CapabilityType> getCapabilities() {
        // A new empty list is returned on every call, so a caller that changes it affects no other
        // caller.
        return new ArrayList<CapabilityType>();
    }

    @Override
    public String toString() {
        return "ANTConnectionParams [sensorType=" + getSensorType() + "]";
    }
}
