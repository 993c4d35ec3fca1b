/*
 * Runs Bluetooth Low Energy discovery and hands connection work to a BTLEConnectionManager,
 * reporting both to a Stack.Observer. startDiscovery starts an LE scan, and mDiscoveryPoller then
 * cycles the scan off and on and drops devices whose signal is stale. Scan results arrive through
 * mLeScanCallback, which filters them by sensor type and records them in the static mMustLock
 * state that every method reads and writes only while holding that object's monitor. Listener
 * callbacks are posted to the thread that started discovery. A broadcast receiver follows adapter
 * on/off changes, stopping discovery and interrupting connections while the adapter turns off.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.btle.BTLEChecker.BTLEStatus;
import com.ralrevio.connector.util.btle.BTLEScanRecord;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.threading.Poller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link Stack} for BTLE.
 */
public class BTLEStack implements Stack {

    private static final Logger L = new Logger(BTLEStack.class);

    /**
     * Poll interval of the discovery poller; the active and sleep lengths below are counted in
     * these polls, so 9 polls make about 4.5 seconds of scanning and 1 poll about 0.5 seconds of
     * pause.
     */
    private static final int DISCOVERY_POLL_PERIOD_MS = 500;

    private static final long DISCOVERY_CYCLE_ACTIVE_POLLS = 9; // 4.5 seconds

    private static final long DISCOVERY_CYCLE_SLEEP_POLLS = 1; // 0.5 seconds

    /**
     * A discovered device whose last RSSI update is at least this old (10 seconds) is treated as
     * lost by onDiscoveryPoll.
     */
    private static final long MAX_DISCOVERED_DEVICE_RSSI_AGE_MS = 10000;

    /**
     * Static, so the discovery helper and the discovered sets are shared by every BTLEStack
     * instance in the process; all access to its fields happens inside synchronized (mMustLock).
     */
    private static final MustLock mMustLock = new MustLock();

    private final Context mContext;

    private final Stack.Observer mObserver;

    private final BTLEConnectionManager mBtleConnectionManager;

    private final Poller mDiscoveryPoller = new Poller(DISCOVERY_POLL_PERIOD_MS) {
        @Override
        protected void onPoll() {
            onDiscoveryPoll();
        }
    };

    /**
     * Relays each connection event from the manager to the stack observer, adding this stack as
     * the source so the observer can tell which stack raised it.
     */
    private final BTLEConnectionManager.Observer mBtleConnectionManagerObserver = new BTLEConnectionManager.Observer() {

        @Override
        public void onDeviceConnecting(SensorConnection sensorConnection) {
            L.d("<< onDeviceConnecting", sensorConnection);
            mObserver.onDeviceConnecting(BTLEStack.this, sensorConnection);
        }

        @Override
        public void onDeviceConnected(SensorConnection sensorConnection) {
            L.d("<< onDeviceConnected", sensorConnection);
            mObserver.onDeviceConnected(BTLEStack.this, sensorConnection);
        }

        @Override
        public void onDeviceDisconnecting(SensorConnection sensorConnection) {
            L.d("<< onDeviceDisconnecting", sensorConnection);
            mObserver.onDeviceDisconnecting(BTLEStack.this, sensorConnection);
        }

        @Override
        public void onDeviceDisconnected(SensorConnection sensorConnection) {
            L.d("<< onDeviceDisconnected", sensorConnection);
            mObserver.onDeviceDisconnected(BTLEStack.this, sensorConnection);
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion,
                String recommendedVersion) {
            L.d("<< onFirmwareUpdateRequired", recommendedVersion);
            mObserver.onFirmwareUpdateRequired(BTLEStack.this, sensorConnection, currentVersion, recommendedVersion);
        }
    };

    /**
     * Called by the adapter for each advertisement while a scan runs; packets whose scan record
     * maps to SensorType.NONE are ignored before the lock is taken.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            final SensorType sensorType = BTLEScanRecord.getSensorTypeFromScanRecord(scanRecord);

            if (sensorType != SensorType.NONE) {
                synchronized (mMustLock) {
                    // A null helper means stopDiscovery has already run, so late results after the
                    // scan was stopped are logged and dropped.
                    if (mMustLock.discoveryHelper == null) {
                        L.e("onLeScan not discovering");

                    } else {
                        final HardwareConnectorTypes.SensorType filter = mMustLock.discoveryHelper.getFilter();
                        // A filter of NONE accepts every sensor type; otherwise the advertised
                        // type must equal the requested one.
                        if (filter == HardwareConnectorTypes.SensorType.NONE || filter == sensorType) {
                            BTLEConnectionParams existing = null;

                            // Devices are matched by Bluetooth address, ignoring case, so repeated
                            // advertisements from one device update a single entry instead of
                            // adding new ones.
                            for (BTLEConnectionParams discoveredParam : mMustLock.discoveredParams) {
                                if (device.getAddress().equalsIgnoreCase(
                                        discoveredParam.getBluetoothDevice().getAddress())) {
                                    existing = discoveredParam;
                                    break;
                                }
                            }

                            if (existing != null) {
                                L.v("onLeScan device already found", existing);
                                // Refreshing the RSSI also refreshes its age, which keeps the
                                // device from being dropped as lost by onDiscoveryPoll.
                                existing.setRssi(rssi);
                                mMustLock.discoveryHelper.notifyDiscoveredDeviceRssiChanged(existing);
                            } else {
                                final BTLEConnectionParams params = new BTLEConnectionParams(device, sensorType);
                                params.setRssi(rssi);

                                L.d("onLeScan new device found", params);

                                mMustLock.discoveredParams.add(params);

                                mMustLock.discoveryHelper.notifyDeviceDiscovered(params);

                                // The history set is never cleared, unlike discoveredParams, so
                                // the analytics event fires only for params not already recorded
                                // in any earlier discovery session of this process.
                                if (!mMustLock.discoveredParamsHistory.contains(params)) {
                                    final ProductType productType = ProductType.fromName(params.getName());
                                    GoogleAnalytics.discoveredDevice(mContext, productType);

                                    mMustLock.discoveredParamsHistory.add(params);
                                }
                            }
                        } else {
                            L.v("onLeScan", sensorType, "does not pass filter", filter);
                        }
                    }
                }
            }
        }
    };

    /**
     * Listens for adapter state broadcasts registered in the constructor; every state change,
     * whatever its value, ends with the observer being told the freshly computed hardware state.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, BluetoothAdapter.ERROR is used, which matches no case
                // and is logged by the default branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                boolean interupt = false;
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        L.i("onReceive STATE_OFF");
                        break;
                    // Only TURNING_OFF triggers cleanup, so the scan and connections are shut down
                    // while the adapter is still going down rather than after it reaches
                    // STATE_OFF.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        L.i("onReceive STATE_TURNING_OFF");
                        interupt = true;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        L.i("onReceive STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        L.i("onReceive STATE_TURNING_ON");
                        break;
                    default:
                        L.e("onReceive UNKNWON_STATE", state);
                        break;
                }

                if (interupt) {
                    stopDiscovery();
                    mBtleConnectionManager.interuptAll();
                }

                mObserver.onHardwareStateChanged(BTLEStack.this, getHardwareState());
            }
        }
    };

    /**
     * Registers the state receiver and at once reports the current hardware state, so the observer
     * gets a state before any broadcast arrives; shutdown undoes the registration.
     */
    public BTLEStack(Context context, Stack.Observer observer) {
        mContext = context;

        mObserver = observer;

        mBtleConnectionManager = new BTLEConnectionManager(context, mBtleConnectionManagerObserver);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBroadcastReceiver, filter);

        observer.onHardwareStateChanged(this, getHardwareState());
    }

    /**
     * Runs on every poller tick while discovering, restarting the scan on a fixed cycle and
     * removing devices that have gone quiet.
     */
    private void onDiscoveryPoll() {
        if (isDiscovering()) {
            final long pollCount = mDiscoveryPoller.getPollCount();

            // At tick 9 the scan is stopped; at tick 10 (9 + 1) it is restarted and the count
            // reset, so the cycle repeats as 9 ticks scanning and 1 tick paused.
            if (pollCount == DISCOVERY_CYCLE_ACTIVE_POLLS) {
                L.v("onDiscoveryPoll discovery sleeping");
                try {
                    getBtAdapter().stopLeScan(mLeScanCallback);
                } catch (Exception e) {
                    L.e("onDiscoveryPoll stopLeScan", e.getMessage());
                    e.printStackTrace();
                }
            } else if (pollCount == DISCOVERY_CYCLE_ACTIVE_POLLS + DISCOVERY_CYCLE_SLEEP_POLLS) {
                final boolean success = getBtAdapter().startLeScan(mLeScanCallback);
                L.ve(success, "onDiscoveryPoll discovery active", (success ? "OK" : "FAILED"));
                mDiscoveryPoller.resetPollCount();
            }

            // Stale entries are collected first and removed afterwards, because removing from the
            // HashSet while iterating over it would throw ConcurrentModificationException.
            synchronized (mMustLock) {
                final List<ConnectionParams> lost = new ArrayList<ConnectionParams>();
                for (BTLEConnectionParams param : mMustLock.discoveredParams) {
                    if (param.getRssiAgeMs() >= MAX_DISCOVERED_DEVICE_RSSI_AGE_MS) {
                        // The RSSI is zeroed before the lost notification is posted, so the
                        // listener sees 0 for a lost device.
                        param.setRssi(0);
                        lost.add(param);
                    }
                }

                for (ConnectionParams connectionParams : lost) {
                    L.w("onDiscoveryPoll discovered device lost", connectionParams);
                    mMustLock.discoveredParams.remove(connectionParams);
                    mMustLock.discoveryHelper.notifyDiscoveredDeviceLost(connectionParams);
                }
            }

        } else {
            L.e("onDiscoveryPoll unexpected poll while NOT discovering");
        }
    }

    @Override
    public Collection<SensorConnection> getSensorConnections(SensorType sensorType) {
        Collection<SensorConnection> sensorConnections = mBtleConnectionManager.getSensorConnections(sensorType);
        return sensorConnections;
    }

    /**
     * Checks the hardware first, then refuses a second concurrent discovery, then starts the scan,
     * and only after it succeeds installs the helper that marks discovery as running.
     */
    @Override
    public DiscoveryResultCode startDiscovery(SensorType sensorType, DiscoveryListener listener) {
        L.d("discoverDevices", sensorType);
        final HardwareConnectorState hardwareState = getHardwareState();

        L.de(hardwareState.ready(), "startDiscovery", hardwareState);

        switch (hardwareState) {
            case HARDWARE_NOT_ENABLED:
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;

            case HARDWARE_NOT_SUPPORTED:
                return DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;

            case HARDWARE_READY:
                break;

            // Any hardware state other than the three handled ones is treated as impossible and
            // raises an AssertionError.
            default:
                throw new AssertionError("startDiscovery unexpected enum constant " + hardwareState);
        }

        synchronized (mMustLock) {
            if (mMustLock.discoveryHelper != null) {
                L.e("discoverDevices already discovering");
                return DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
            }
        }

        // If the adapter refuses the scan, nothing has been installed yet, so the stack stays in
        // the not-discovering state and FAILED is returned.
        final boolean success = getBtAdapter().startLeScan(mLeScanCallback);
        L.de(success, "discoverDevices startLeScan", (success ? "OK" : "FAILED"));

        if (!success)
            return DiscoveryResultCode.FAILED;

        synchronized (mMustLock) {
            // Results from an earlier session are cleared here, while the lifetime history set is
            // kept.
            mMustLock.discoveredParams.clear();
            mMustLock.discoveryHelper = new DiscoveryHelper(sensorType, listener);

            // Report devices that are already connected as discovered
            final Collection<SensorConnection> sensorConnections = getSensorConnections(sensorType);
            // Connected devices usually do not advertise, so they are reported as discovered here;
            // otherwise the listener would never see them during this session.
            for (SensorConnection sensorConnection : sensorConnections) {
                if (sensorConnection.isConnected()) {
                    ConnectionParams params = sensorConnection.getConnectionParams();
                    if (params.getSensorType() != sensorType && sensorType != SensorType.NONE) {
                        continue; // sensor type of existing conn doesn't match the discovery request
                    } else {
                        mMustLock.discoveryHelper.notifyDeviceDiscovered(params);
                        // The cast assumes every connection held by the BTLE manager carries
                        // BTLEConnectionParams; other params would fail here with
                        // ClassCastException.
                        mMustLock.discoveredParams.add((BTLEConnectionParams) params);
                    }
                }
            }
        }

        // The poller starts only after the helper is set, so onDiscoveryPoll finds isDiscovering
        // true from its first tick.
        mDiscoveryPoller.start();

        return DiscoveryResultCode.SUCCESS;
    }

    /**
     * Also called from the receiver while the adapter turns off; errors from stopLeScan are logged
     * and swallowed so the helper is still cleared and the poller stopped.
     */
    @Override
    public void stopDiscovery() {
        L.d("stopDiscovery");

        L.d("Calling stopLeScan()");
        try {
            getBtAdapter().stopLeScan(mLeScanCallback);
        } catch (Exception e) {
            L.e("stopDiscovery", e.getMessage());
            e.printStackTrace();
        }

        synchronized (mMustLock) {
            // Clearing the helper makes isDiscovering false and makes scan callbacks that are
            // already queued drop their results.
            mMustLock.discoveryHelper = null;
        }

        mDiscoveryPoller.stop();
    }

    /**
     * Only BTLEConnectionParams are accepted; any other params type gets an
     * IllegalArgumentException before the connection manager is called.
     */
    @Override
    public SensorConnection requestSensorConnection(ConnectionParams params, SensorConnection.Listener listener) {
        L.i("requestSensorConnection", params);

        if (!(params instanceof BTLEConnectionParams))
            throw new IllegalArgumentException("BTLEConnectionParams expected");

        final BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) params;

        return mBtleConnectionManager.requestSensorConnection(btleConnectionParams, listener);
    }

    @Override
    @Deprecated
    public void requestSensorDisconnection(SensorConnection sensorConnection) {
        mBtleConnectionManager.requestSensorDisconnection(sensorConnection);
    }

    @Override
    public void disconnectAll() {
        L.d("resetConnections");

        mBtleConnectionManager.disconnectAll();
    }

    /**
     * Disconnects every connection and unregisters the receiver added in the constructor; a second
     * call would fail on unregisterReceiver, so it should run once per instance.
     */
    @Override
    public void shutdown() {
        L.d("shutdown");

        mBtleConnectionManager.disconnectAll();

        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    // ------------------------------------------------------------------------

    @Override
    public boolean isEnabled() {
        return getHardwareState().ready();
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.BTLE;
    }

    @Override
    public boolean hasNewData() {
        return mBtleConnectionManager.hasNewData();
    }

    /**
     * Reads the adapter status fresh on each call, so the result can change between calls; a
     * missing BTLE feature and a missing Bluetooth adapter both map to HARDWARE_NOT_SUPPORTED.
     */
    @Override
    public HardwareConnectorState getHardwareState() {
        final BTLEStatus status = BTLEChecker.checkStatus(mContext);
        switch (status) {
            case BTLE_ENABLED:
                return HardwareConnectorState.HARDWARE_READY;

            case BTLE_NOT_ENABLED:
                return HardwareConnectorState.HARDWARE_NOT_ENABLED;

            case BTLE_NOT_SUPPORTED:
            case BT_NOT_SUPPORTED:
                return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

            default:
                throw new AssertionError("Unexpected enum constant " + status);
        }
    }

    /**
     * Copies under the lock so callers can iterate the result while scan callbacks keep changing
     * the live set.
     */
    private Collection<ConnectionParams> copyDiscoveredParams() {
        final Collection<ConnectionParams> copy = new ArrayList<>();

        synchronized (mMustLock) {
            copy.addAll(mMustLock.discoveredParams);
        }

        return copy;
    }

    /**
     * Looks up the adapter from the system service on every call instead of caching it.
     */
    private BluetoothAdapter getBtAdapter() {
        final BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return btManager.getAdapter();
    }

    @Override
    public boolean isDiscovering() {
        synchronized (mMustLock) {
            return mMustLock.discoveryHelper != null;
        }
    }

    /**
     * SensorType.NONE returns every discovered device; any other type keeps only the params whose
     * sensor type equals it.
     */
    @Override
    public Collection<ConnectionParams> getDiscoveredConnectionParams(SensorType sensorType) {
        Collection<ConnectionParams> results = copyDiscoveredParams();

        if (!sensorType.equals(SensorType.NONE)) {
            final List<ConnectionParams> filtered = new ArrayList<>();

            for (ConnectionParams connectionParams : results) {
                if (connectionParams.getSensorType().equals(sensorType)) {
                    filtered.add(connectionParams);
                }
            }

            results = filtered;
        }
        return results;
    }

    @Override
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        // Unlike requestSensorConnection, this casts without checking, so non-BTLE params cause a
        // ClassCastException.
        return mBtleConnectionManager.getSensorConnection((BTLEConnectionParams) connectionParams);
    }

    @Override
    @Deprecated
    public SensorConnection getSensorConnections(ConnectionParams connectionParams) {
        return getSensorConnection(connectionParams);
    }

    /**
     * Holds the filter and listener of one discovery session and sends listener callbacks through
     * a Handler instead of calling them directly from the scan or poller threads.
     */
    private class DiscoveryHelper {

        private final HardwareConnectorTypes.SensorType mFilter;

        private final DiscoveryListener mListener;

        /**
         * The no-argument Handler binds to the Looper of the thread that constructs it, which is
         * the thread calling startDiscovery, so that thread must have a Looper and receives every
         * callback.
         */
        private final Handler mCallbackHandler = new Handler();

        public DiscoveryHelper(HardwareConnectorTypes.SensorType filter, DiscoveryListener listener) {
            mFilter = filter;
            mListener = listener;
        }

        public HardwareConnectorTypes.SensorType getFilter() {
            return mFilter;
        }

        /**
         * Null params are rejected at once, on the caller's thread, rather than failing later
         * inside the posted callback.
         */
        public void notifyDeviceDiscovered(final ConnectionParams connectionParams) {
            if (connectionParams == null)
                throw new IllegalArgumentException();
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDeviceDiscovered(connectionParams);
                }
            });
        }

        /**
         * The RSSI is read when the posted runnable runs, not when it is posted, so the listener
         * gets the latest value; with several quick updates it may see the same newest value more
         * than once.
         */
        public void notifyDiscoveredDeviceRssiChanged(final BTLEConnectionParams connectionParams) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDiscoveredDeviceRssiChanged(connectionParams, connectionParams.getRssi());
                }
            });
        }

        public void notifyDiscoveredDeviceLost(final ConnectionParams connectionParams) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDiscoveredDeviceLost(connectionParams);
                }
            });
        }

    }

    /**
     * Groups the state guarded by the mMustLock monitor; a non-null discoveryHelper is the single
     * flag meaning discovery is running.
     */
    private static class MustLock {

        DiscoveryHelper discoveryHelper;

        /**
         * Devices seen in the current session; entries are added by scan results and by
         * startDiscovery and removed by onDiscoveryPoll once their RSSI is stale.
         */
        Set<BTLEConnectionParams> discoveredParams = new HashSet<BTLEConnectionParams>();

        /** Set of unique params ever discovered **/
        Set<BTLEConnectionParams> discoveredParamsHistory = new HashSet<BTLEConnectionParams>();

    }

}
