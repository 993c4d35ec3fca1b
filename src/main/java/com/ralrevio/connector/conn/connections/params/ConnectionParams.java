/*
 * Abstract base for connection parameters of any network, holding the network and sensor type and
 * declaring the persistence and description methods each subclass implements. The static
 * fromBundle and fromString read the network type first and pass the whole input to the matching
 * subclass factory, so each saved form has to carry the network type key. A missing or unsupported
 * type, or any parse failure, yields null instead of an exception. Equality needs the exact same
 * class plus equal network and sensor types, and subclasses add their own fields on top through
 * super.equals and super.hashCode.
 */
package com.ralrevio.connector.conn.connections.params;

import android.os.Bundle;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import org.json.JSONObject;

public abstract class ConnectionParams {

    private static final Logger L = new Logger(ConnectionParams.class);

    /**
     * The same text is written out literally in fromString, so the two have to stay equal.
     */
    protected static final String KEY_NETWORK_TYPE = "networkType";

    protected static final String KEY_SENSOR_TYPE = "sensorType";

    @Deprecated
    public static ConnectionParams fromBundle(Bundle savedState) {
        ConnectionParams params = null;
        NetworkType networkType = (NetworkType) savedState.getSerializable(KEY_NETWORK_TYPE);
        if (networkType != null) {
            switch (networkType) {
                case BTLE:
                    params = BTLEConnectionParams.fromBundleBtle(savedState);
                    break;
                case ANT:
                    params = ANTConnectionParams.fromBundleAnt(savedState);
                    break;
                default:
                    L.e("fromBundle: invalid NetworkType " + networkType);
                    break;
            }
        } else {
            L.e("fromBundle: missing NetworkType");
        }
        return params;
    }

    /**
     * Parses the JSON once only to read the network type, then hands the original string to the
     * subclass factory, which parses it again; an unknown type name makes Enum.valueOf throw, and
     * that ends in the catch with a null result.
     */
    public static ConnectionParams fromString(String parcelableString) {
        ConnectionParams result = null;
        try {
            JSONObject jsonObject = new JSONObject(parcelableString);
            NetworkType networkType = Enum
                    .valueOf(NetworkType.class, jsonObject.getString("networkType"));
            if (networkType != null) {
                switch (networkType) {
                    case BTLE:
                        result = BTLEConnectionParams.fromStringBtle(parcelableString);
                        break;
                    case ANT:
                        result = ANTConnectionParams.fromStringAnt(parcelableString);
                        break;
                    default:
                        L.e("fromString: invalid NetworkType " + networkType);
                        break;
                }
            } else {
                L.e("fromString: missing NetworkType");
            }
        } catch (Exception e) {
            L.e("fromString", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    private final NetworkType mNetworkType;

    @Deprecated
    private final SensorType mSensorType;

    /**
     * Protected so that only subclasses create instances, each passing its own network type.
     */
    protected ConnectionParams(NetworkType networkType, SensorType sensorType) {
        mNetworkType = networkType;
        mSensorType = sensorType;
    }

    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    @Deprecated
    public SensorType getSensorType() {
        return mSensorType;
    }

    @Deprecated
    public abstract Bundle bundleState();

    /**
     * fromString expects a JSON object with a networkType key, so a subclass's output has to
     * include one to be read back.
     */
    public abstract String serialize();

    public abstract String getName();

    public abstract String getManufacturer();

    public abstract int getRssi();

    public abstract Collection<CapabilityType> getCapabilities();

    /**
     * Kept in line with equals; a null field counts as 0, e.g. both fields null gives 31 * (31 * 1
     * + 0) + 0 = 961.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mNetworkType == null) ? 0 : mNetworkType.hashCode());
        result = prime * result + ((mSensorType == null) ? 0 : mSensorType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class comparison means two different subclasses are never equal, even when their
        // network and sensor types are the same.
        if (getClass() != obj.getClass()) return false;
        ConnectionParams other = (ConnectionParams) obj;
        if (mNetworkType != other.mNetworkType) return false;
        if (mSensorType != other.mSensorType) return false;
        return true;
    }

    /**
     * Goes through getCapabilities, which for BTLE resolves the product from the name on every
     * call.
     */
    public boolean hasCapability(CapabilityType capabilityType) {
        return getCapabilities().contains(capabilityType);
    }
}
