/*
 * Implements Stack for the ANT network as a stack whose hardware is not supported. Every query
 * answers false, null, an empty list or HARDWARE_NOT_SUPPORTED, and the shutdown, disconnect and
 * stop-discovery calls do nothing. Its only side effect is telling the observer the fixed hardware
 * state once, during construction.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.ArrayList;
import java.util.Collection;

public class ANTStack implements Stack {

    private Stack.Observer mObserver = null;

    /**
     * The observer must be non-null since it is called here. mHardwareState is already set at this
     * point, because field initialisers run before the constructor body even though the field is
     * declared further down.
     */
    public ANTStack(Context context, Stack.Observer observer) {
        mObserver = observer;
        mObserver.onHardwareStateChanged(this, mHardwareState);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.ANT;
    }

    @Override
    public boolean hasNewData() {
        return false;
    }

    /**
     * Fixed for the object's lifetime; getHardwareState and the constructor's notification both
     * report this value.
     */
    private final HardwareConnectorState mHardwareState = HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

    @Override
    public HardwareConnectorState getHardwareState() {
        return mHardwareState;
    }

    /**
     * @deprecated Use {@link #getSensorConnection(com.ralrevio.connector.conn.connections.params.ConnectionParams)} instead
     */
    @Deprecated
    @Override
    public SensorConnection getSensorConnections(ConnectionParams connectionParams) {
        // Delegates to getSensorConnection, so it also returns null.
        return getSensorConnection(connectionParams);
    }

    @Override
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        return null;
    }

    @Override
    public Collection<SensorConnection> getSensorConnections(SensorType sensorType) {
        // Returns a new list on each call, so callers may modify it without affecting later
        // results.
        return new ArrayList<SensorConnection>();
    }

    @Override
    public DiscoveryResultCode startDiscovery(SensorType sensorType, DiscoveryListener discoveryListener) {
        // Discovery never starts, so the listener is not called here and isDiscovering stays
        // false.
        return DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }

    @Override
    public Collection<ConnectionParams> getDiscoveredConnectionParams(SensorType type) {
        return new ArrayList<ConnectionParams>();
    }

    @Deprecated
    @Override
    public void requestSensorDisconnection(SensorConnection sensor) {

    }

    @Override
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener sensorConnectionListener) {
        return null;
    }

    @Override
    public void disconnectAll() {

    }

    @Override
    public void stopDiscovery() {

    }

}
