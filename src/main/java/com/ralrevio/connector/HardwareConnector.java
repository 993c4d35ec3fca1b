package com.ralrevio.connector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnection.Listener;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.Stack.Observer;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.conn.stacks.btle.BTLEStack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Entry point for discovering and connecting to sensors over BTLE and ANT+.
 */
public class HardwareConnector {

    /**
     * Callback interface that clients must implement to get callbacks when specific events occur.
     */
    public interface Callback {
        void connectedSensor(SensorConnection connection);

        void disconnectedSensor(SensorConnection connection);

        void connectorStateChanged(NetworkType bleConnected, HardwareConnectorState connectorState);

        void hasData();

        void onFirmwareUpdateRequired(SensorConnection connection, String protocolVersion, String firmwareVersion);
    }

    private static final Logger L = new Logger(HardwareConnector.class);

    /**
     * Default delay between hasData polls. 500 ms gives about two polls a second until
     * setSampleRate changes it.
     */
    private static final long DEFAULT_HAS_DATA_TIMER_PERIOD_MS = 500;

    /**
     * Timer to periodically check if there is new data
     */
    private final Handler mHasDataTimerHandler = new Handler();

    /**
     * Class which contains shared member variables that could be modified by multiple threads.
     */
    private static class MustLock {

        /**
         * All three fields are read and written only while holding this object's monitor. The
         * accessors and shutdown synchronize on mustlock for that reason.
         */
        long sampleRate;
        boolean sampleTimerDataCheck;
        /**
         * Starts true on construction and becomes false once, in shutdown. It is never set back,
         * so a shut-down connector cannot be restarted.
         */
        boolean initialized;

        public MustLock() {
            sampleRate = DEFAULT_HAS_DATA_TIMER_PERIOD_MS;
            sampleTimerDataCheck = false;
            initialized = true;
        }
    }

    private final MustLock mustlock = new MustLock();

    /**
     * Application context passed to the stacks.
     */
    private final Context mContext;

    /**
     * Callback interface that clients must implement to get callbacks when specific events occur.
     */
    private final Callback mCallback;

    private final Stack mBtleStack;

    private final Stack mAntStack;

    /**
     * Callback interface for Stacks to inform the top level of connection events
     */
    private final Observer mStackObserver = new Observer() {

        // Created while the connector is being constructed, so it posts to that thread's Looper,
        // and new Handler() throws if that thread has none. Every client callback below therefore
        // runs on the constructing thread, in the order the stacks reported the events, rather
        // than on the stack's thread.
        private final Handler mCallbackHandler = new Handler();

        @Override
        public void onDeviceConnecting(Stack stack, SensorConnection connection) {
            L.d("<< onDeviceConnecting", connection);
            // Do not callback yet
        }

        @Override
        public void onDeviceConnected(Stack stack, final SensorConnection connection) {
            L.d("<< onDeviceConnected", connection);

            // Each connection restarts the poll and cancels any pending tick, so the next hasData
            // check comes one full sample period after this event.
            pollHasDataTimer();

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.connectedSensor(connection);
                }
            });
        }

        @Override
        public void onDeviceDisconnecting(Stack btleStack, SensorConnection connection) {
            L.d("<< onDeviceDisconnecting", connection);
            // Do not callback yet
        }

        @Override
        public void onDeviceDisconnected(Stack stack, final SensorConnection connection) {
            L.d("<< onDeviceDisconnected", connection);

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.disconnectedSensor(connection);
                }
            });
        }

        @Override
        public void onHardwareStateChanged(final Stack stack, final HardwareConnectorState hardwareState) {
            L.d("<< onHardwareStateChanged", stack.getNetworkType(), hardwareState);

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.connectorStateChanged(stack.getNetworkType(), hardwareState);
                }
            });
        }

        @Override
        public void onFirmwareUpdateRequired(Stack stack, final SensorConnection connection,
                final String protocolVersion, final String firmwareVersion) {
            L.d("<< onFirmwareUpdateRequired", protocolVersion, firmwareVersion);

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onFirmwareUpdateRequired(connection, protocolVersion, firmwareVersion);
                }
            });
        }

    };

    /**
     * Initializes this HardwareConnector. Must be called before any other operations with the connector can be
     * performed, such as requesting connections.
     */
    public HardwareConnector(Context context, Callback callback) {

        // Device details are logged before the argument checks, so they appear even when
        // construction fails.
        L.i("construct Build.VERSION.SDK_INT", Build.VERSION.SDK_INT);
        L.i("construct Build.MANUFACTURER", Build.MANUFACTURER);
        L.i("construct Build.MODEL", Build.MODEL);

        if (context == null || callback == null) throw new IllegalArgumentException();

        // The stacks receive the application context rather than the one passed in, so they do not
        // hold a reference to a shorter-lived context.
        mContext = context.getApplicationContext();
        mCallback = callback;
        mBtleStack = new BTLEStack(mContext, mStackObserver);
        mAntStack = new ANTStack(mContext, mStackObserver);
    }

    /**
     * Shuts down this Hardware connector. Results in all underlying hardware communications being shutdown.
     * 
     */
    public void shutdown() {

        boolean callShutdown = false;
        // The flag is checked and cleared under the lock so exactly one caller performs the
        // teardown. The stack shutdowns then run outside the lock.
        synchronized (mustlock) {
            if (mustlock.initialized) {
                mustlock.initialized = false;
                callShutdown = true;
            }
        }

        if (callShutdown) {

            L.i("shutdown");

            // Cancels the pending hasData poll, which would otherwise keep rescheduling itself.
            mHasDataTimerHandler.removeCallbacksAndMessages(null);
            mBtleStack.shutdown();
            mAntStack.shutdown();
        } else {
            L.w("shutdown: already shutdown");
        }
    }
    
    public boolean isInitialized() {
        synchronized (mustlock) {
            return mustlock.initialized;
        }
    }

    /**
     * @param sensorType
     * @return connections of a given sensor type (BTLE and ANT+)
     */
    public Collection<SensorConnection> getSensorConnections(SensorType sensorType) {

        if (sensorType == null) throw new IllegalArgumentException();

        // Returns a new list on each call, BTLE connections first, then ANT. It does not call
        // checkState, so it still works after shutdown.
        Collection<SensorConnection> connections = new ArrayList<SensorConnection>();
        connections.addAll(mBtleStack.getSensorConnections(sensorType));
        connections.addAll(mAntStack.getSensorConnections(sensorType));
        return connections;
    }

    /**
     * Start discovery process for specific type of sensor across ANT and BTLE
     *
     * @param sensorType Type of sensor to search for
     * @param listener Class which implements the DiscoveryListener interface
     * @return the discovery result code for each network
     */
    public DiscoveryResult startDiscovery(SensorType sensorType, NetworkType networkType,
            DiscoveryListener listener) {

        L.i("startDiscovery", sensorType, networkType);

        // State is checked before arguments, so a shut-down connector throws IllegalStateException
        // even for null arguments.
        checkState();

        if (sensorType == null || networkType == null) throw new IllegalArgumentException();

        // A network that is not asked for reports NOT_REQUESTED in the result.
        DiscoveryResultCode btleResult = DiscoveryResultCode.NOT_REQUESTED;
        DiscoveryResultCode antResult = DiscoveryResultCode.NOT_REQUESTED;

        // UNSPECIFIED means both networks. The listener is passed to each stack without a null
        // check here.
        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.BTLE) { // Start BTLE discovery
            btleResult = mBtleStack.startDiscovery(sensorType, listener);
        }
        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.ANT) { // Start ANT discovery
            antResult = mAntStack.startDiscovery(sensorType, listener);
        }
        return new DiscoveryResult(btleResult, antResult);
    }

    /**
     * Check state of discovery process for network type requested
     *
     * @param networkType Type of sensor connection to check
     * @return true if discovery is running on any of the requested networks
     */
    public boolean isDiscovering(NetworkType networkType) {
        // A null networkType matches neither branch and returns false instead of throwing.
        boolean discovering = false;
        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.BTLE) {
            discovering |= mBtleStack.isDiscovering();
        }
        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.ANT) {
            discovering |= mAntStack.isDiscovering();
        }
        return discovering;
    }

    /**
     * Requests a connection to the specified sensor.
     * 
     * @param connectionParams
     * @param connectionListener
     * @return the sensor connection returned by the stack
     */
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams, Listener connectionListener) {

        L.i("requestSensorConnection", connectionParams);

        checkState();

        if (connectionParams == null || connectionListener == null) throw new IllegalArgumentException();

        SensorConnection sensorConnection;

        final NetworkType networkType = connectionParams.getNetworkType();
        // Only BTLE and ANT can be connected. UNSPECIFIED throws AssertionError, and a null
        // network type in the params throws NullPointerException at the switch.
        switch (networkType) {
            case BTLE:
                sensorConnection = mBtleStack.requestSensorConnection(connectionParams, connectionListener);
                break;
            case ANT:
                sensorConnection = mAntStack.requestSensorConnection(connectionParams, connectionListener);
                break;
            case UNSPECIFIED:
                throw new AssertionError("Unexpected NetworkType " + networkType.toString());
            default:
                throw new AssertionError("Unexpected NetworkType " + networkType.toString());
        }

        return sensorConnection;
    }

    /**
     * Requests that the specified sensor be disconnected.
     * 
     * @param connection
     */
    public void requestSensorDisconnection(SensorConnection connection) {

        L.i("requestSensorDisconnection", connection);

        checkState();

        if (connection == null) throw new IllegalArgumentException();

        final NetworkType networkType = connection.getNetworkType();

        // Routed by the connection's own network type. UNSPECIFIED throws AssertionError here too.
        switch (networkType) {
            case BTLE:
                mBtleStack.requestSensorDisconnection(connection);
                break;
            case ANT:
                mAntStack.requestSensorDisconnection(connection);
                break;
            case UNSPECIFIED:
                throw new AssertionError("Unexpected NetworkType " + networkType.toString());
            default:
                throw new AssertionError("Unexpected NetworkType " + networkType.toString());
        }
    }

    /**
     * Resets the sensor Hardware stack by closing all connections.
     * Deprecated, call disconnectAllSensors instead
     */
    @Deprecated
    public void resetConnections() {
        L.i("resetConnections");
        disconnectAllSensors();
    }

    /**
     * Disconnects all sensors on both the BTLE and ANT stacks
     */
    public void disconnectAllSensors() {
        L.i("disconnectAll");
        checkState();
        // BTLE is disconnected before ANT. Throws IllegalStateException after shutdown.
        mBtleStack.disconnectAll();
        mAntStack.disconnectAll();
    }

    /**
     * Stop the discovery process for the network type specified
     *
     * @param networkType
     */
    public void stopDiscovery(NetworkType networkType) {

        L.i("stopDiscovery", networkType);

        checkState();

        if (networkType == null) throw new IllegalArgumentException();

        // UNSPECIFIED stops discovery on both networks.
        if (networkType == NetworkType.BTLE || networkType == NetworkType.UNSPECIFIED) {
            mBtleStack.stopDiscovery();
        }
        if (networkType == NetworkType.ANT || networkType == NetworkType.UNSPECIFIED) {
            mAntStack.stopDiscovery();
        }
    }

    /**
     * Sets whether a check is performed on the stack data status before calling the hasData method in the
     * Callback.
     * 
     * @param sampleTimerDataCheck
     */
    public void setSampleTimerDataCheck(boolean sampleTimerDataCheck) {

        L.i("setSampleTimerDataCheck", sampleTimerDataCheck);

        synchronized (mustlock) {
            mustlock.sampleTimerDataCheck = sampleTimerDataCheck;
        }
    }

    /**
     * Gets whether a check is performed on the stack data status before calling the hasData method in the Callback.
     * 
     * @return sampleTimerDataCheck
     */
    public boolean isSampleTimerDataCheckRequired() {
        synchronized (mustlock) {
            return mustlock.sampleTimerDataCheck;
        }
    }

    /**
     * Sets the sample rate at which this HardwareConnector check for new data
     * 
     * @param sampleRate the time delay in milliseconds
     */
    public void setSampleRate(long sampleRate) {
        L.i("setSampleRate", sampleRate);
        // Zero or negative rates are rejected. A tick already pending keeps its old delay, and the
        // new value applies from the next scheduling.
        if (sampleRate <= 0) throw new IllegalArgumentException();

        synchronized (mustlock) {
            mustlock.sampleRate = sampleRate;
        }
    }

    /**
     * Request the {@link HardwareConnectorState} for the specified {@link NetworkType}
     * 
     * @param networkType The NetworkType to request the state
     * @return the {@link HardwareConnectorState}
     */
    public HardwareConnectorState getHardwareConnectorState(NetworkType networkType) {

        if (networkType == null) throw new IllegalArgumentException();

        HardwareConnectorState hardwareState;

        // Needs a concrete network, so UNSPECIFIED throws AssertionError. There is no checkState
        // here, so the state can still be read after shutdown.
        switch (networkType) {
        case BTLE:
            hardwareState = mBtleStack.getHardwareState();
            break;
        case ANT:
            hardwareState = mAntStack.getHardwareState();
            break;
        case UNSPECIFIED:
            throw new AssertionError("getCurrentState() cannot be called with argument NetworkType.UNSPECIFIED");
        default:
            throw new AssertionError("Unexpected enum constant " + networkType.toString());
        }

        return hardwareState;
    }

    /**
     * Gets the current sample rate
     * 
     * @return sampleRate in milliseconds
     */
    public long getSampleRate() {

        synchronized (mustlock) {
            return mustlock.sampleRate;
        }

    }

    /**
     * @return version name of the application package, or null if it cannot be found
     */
    public String getApiVersion() {
        String version = null;
        try {
            // Looks up the host application's own package, so this returns that app's versionName.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * The timer Handler is also bound to the constructing thread, so hasData runs there. The poll
     * first starts when a sensor connects. After that it reschedules itself every getSampleRate()
     * ms until shutdown cancels it.
     */
    private void pollHasDataTimer() {

        // Remove any pending poll before scheduling the next one so only a single timer is active.

        mHasDataTimerHandler.removeCallbacksAndMessages(null);

        mHasDataTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // With the data check off, hasData fires on every tick, even when nothing new
                // arrived.
                boolean callHasDataFunction = true;

                if (isSampleTimerDataCheckRequired()) {
                    callHasDataFunction = false;
                    // Both stacks are always asked, because |= does not short-circuit. hasData
                    // fires if either stack reports new data.
                    callHasDataFunction |= mBtleStack.hasNewData();
                    callHasDataFunction |= mAntStack.hasNewData();
                }

                if (callHasDataFunction) {
                    mCallback.hasData();
                }

                // Rescheduling at the end makes each tick start one period after the previous one
                // finished, so the period is a minimum gap, not a fixed rate. A new setSampleRate
                // value is picked up here.
                pollHasDataTimer();
            }
        }, getSampleRate());
    }

    private void checkState() {
        // Guards calls that would drive the stacks after shutdown.
        if (!isInitialized())
            throw new IllegalStateException("HardwareConnector is shutdown");
    }

    public Collection<ConnectionParams> getDiscoveredConnectionParams(NetworkType networkType, SensorType sensorType) {
        // The HashSet merges entries that are equal by equals and hashCode, so the same params
        // reported by both stacks appear once and order is not kept. A null networkType gives an
        // empty set.
        Set<ConnectionParams> discoveredConenctionParams = new HashSet<>();
        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.BTLE) {
            Collection<ConnectionParams> btleConnectionParams = mBtleStack.getDiscoveredConnectionParams(sensorType);
            discoveredConenctionParams.addAll(btleConnectionParams);
        }
        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.ANT) {
            Collection<ConnectionParams> antConnectionParams = mAntStack.getDiscoveredConnectionParams(sensorType);
            discoveredConenctionParams.addAll(antConnectionParams);
        }
        return discoveredConenctionParams;
    }

    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {

        if (connectionParams == null) throw new IllegalArgumentException();

        SensorConnection sensorConnection;
        final NetworkType networkType = connectionParams.getNetworkType();

        // UNSPECIFIED reaches default and throws AssertionError. This lookup does not check for
        // shutdown.
        switch (networkType) {
            case BTLE:
                sensorConnection = mBtleStack.getSensorConnection(connectionParams);
                break;
            case ANT:
                sensorConnection = mAntStack.getSensorConnection(connectionParams);
                break;
            default:
                throw new AssertionError("Unexpected enum type " + networkType);
        }

        return sensorConnection;
    }

}
