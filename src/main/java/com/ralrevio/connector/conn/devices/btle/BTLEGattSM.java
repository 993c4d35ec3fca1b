/*
 * Keeps one Bluetooth LE GATT connection to a single device alive through a state machine driven
 * by three event sources: the constructor and disconnect() raise user events, the GATT callback
 * raises connection and discovery events, and a one-second poll raises POLL. Each event is
 * dispatched on the current State to a per-state handler, which may call gotoState,
 * gotoRecovering, gotoDisconnecting or gotoDisconnected to move on. Across all instances, a static
 * lock lets only one of them be inside connectGatt, connection and discovery at a time. Failures
 * and timeouts go to RECOVERING, which disconnects, closes the GATT after a delay and returns to
 * WAIT_CONNECT to retry. A user disconnect ends in USER_DISCONNECTED, where polling stops and
 * every later event is only logged. Each observer call is posted to mCallbackHandler, so observers
 * run on the looper of the constructing thread.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

class BTLEGattSM {

    /**
     * When true, a successful GATT connection starts an LE scan with the empty
     * mWorkaroundScanCallback, and a GATT disconnect or user disconnect stops it again.
     */
    private static final boolean ENABLE_WORKAROUND_SCAN = false;
    /**
     * Guards sWorkaroundScanner so that across all instances at most one owns the running
     * workaround scan.
     */
    private static final Object sWorkaroundScanLock = new Object();
    private static BTLEGattSM sWorkaroundScanner = null;

    /**
     * Normal path is NULL to WAIT_CONNECT to CONNECTING to DISCOVERING to CONNECTED_DISCOVERED;
     * failures pass through RECOVERING back to WAIT_CONNECT; disconnect() leads through
     * USER_DISCONNECTING to USER_DISCONNECTED, which no handler ever leaves.
     */
    public enum State {
        NULL, WAIT_CONNECT, CONNECTING, DISCOVERING, CONNECTED_DISCOVERED, USER_DISCONNECTING, USER_DISCONNECTED, RECOVERING
    }

    /**
     * USER_CONNECT comes from the constructor, USER_DISCONNECT from disconnect(), POLL from
     * mPollRunnable and the GATT_ events from mBtleGattCallback after posting to mCallbackHandler.
     */
    private enum Event {
        USER_CONNECT, GATT_CONN_OK, GATT_CONN_NOK, GATT_DISCONN_OK, GATT_DISCONN_NOK, GATT_SERVICES_DISCOVERED, POLL, USER_DISCONNECT
    }

    public static interface Observer {

        public void onDeviceConnecting();

        public void onDeviceConnected();

        public void onDeviceDisconnecting();

        public void onDeviceDisconnected();

        public void onDeviceError(SensorConnectionError sensorConnectionError);

        /**
         * stateTimeSec is the number of polls counted since entering CONNECTED_DISCOVERED, one per
         * poll period, so roughly seconds.
         */
        public void onConnectedPoll(long stateTimeSec);

        /**
         * success is false when discovery reported a non-success status; btleServices holds only
         * the services BTLEService.create could map.
         */
        public void onServicesDiscovered(List<BTLEService> btleServices, boolean success);

        public void onCharacteristicChanged(BTLECharacteristic btleCharacteristic);

        public void onCharacteristicRead(BTLECharacteristic btleCharacteristic, boolean ok);

        public void onCharacteristicWrite(BTLECharacteristic btleCharacteristic, boolean ok);

        public void onDescriptorRead(BTLEDescriptor btleDescriptor, boolean ok);

        public void onDescriptorWrite(BTLEDescriptor btleDescriptor, boolean ok);

        /**
         * Called only when the RSSI read succeeded; failures are only logged.
         */
        public void onReadRemoteRssi(int rssi);

    }

    /**
     * A holder that keeps the connect lock this long without releasing it loses it to the next
     * candidate that asks.
     */
    private final static long MAX_GATT_LOCK_TIME_MS = 30000;

    /**
     * Allows only one instance at a time to be connecting.
     */

    private static class Lock {

        /**
         * Wall-clock time at which mOwner took the lock; reset to 0 on release.
         */
        private long mTime;
        private BTLEGattSM mOwner;

        /**
         * Returns true when the lock is free, already held by candidate, or stale; e.g. A takes it
         * at t=0, B is refused at t=10 s and takes it over at t=30 s, after which A's release()
         * does nothing.
         */
        synchronized boolean tryOwn(BTLEGattSM candidate) {
            if (mOwner == null) {
                mOwner = candidate;
                mTime = System.currentTimeMillis();
                return true;
            } else if (mOwner.equals(candidate)) {
                return true;
            } else if ((System.currentTimeMillis() - mTime) >= MAX_GATT_LOCK_TIME_MS) {
                // Take over a lock that has been held for MAX_GATT_LOCK_TIME_MS or longer
                mOwner = candidate;
                mTime = System.currentTimeMillis();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Only the current owner can release, so a holder whose lock was taken over cannot free
         * the new owner's lock.
         */
        synchronized void release(BTLEGattSM candidate) {
            if (candidate.equals(mOwner)) {
                mOwner = null;
                mTime = 0;
            }
        }

    }

    // SHOULD ONLY EVER BE ONE OF THESE GLOBALLY
    private static final Lock sConnectLock = new Lock();

    private static final long POLL_PERIOD_SEC = 1;

    /**
     * Compared against stateTimeSec, which counts polls, so with a one-second poll the CONNECTING
     * timeout fires on the 20th poll.
     */
    private static final long CONNECTING_TIMOUT_SEC = 20;

    private static final long DISCOVERY_TIMEOUT_SEC = 20;

    private static final long USER_DISCONNECTING_TIMEOUT_SEC = 10;

    /**
     * Recovery delay used by interupt() with no argument, shorter than the default
     * RECOVERY_TIMEOUT_SEC.
     */
    private final static int RECOVERY_TIMEOUT_INTERUPT_SEC = 3;

    /**
     * Default number of polls spent in RECOVERING before the GATT is closed and a new connect is
     * tried.
     */
    private final static int RECOVERY_TIMEOUT_SEC = 5;

    /**
     * State shared between the poll thread, GATT callbacks and public callers; each field is read
     * and written only while synchronized on this object.
     */
    private static class MustLock {

        State state = State.NULL;

        /**
         * Polls counted since the last state change; gotoState resets it to 0.
         */
        long stateTimeSec = 0;

        /**
         * Wall-clock entry time of the current state, used to report how long the previous state
         * lasted.
         */
        long stateEntryTimeMs = System.currentTimeMillis();

        /**
         * The live GATT for this device, or null; setBluetoothGatt requires it to be null before a
         * new one is stored.
         */
        BluetoothGatt bluetoothGatt = null;

        /**
         * Polls RECOVERING waits before closing and reconnecting; interupt(int) can change it and
         * it is set back to RECOVERY_TIMEOUT_SEC after each recovery.
         */
        int recoveryTimeSec = RECOVERY_TIMEOUT_SEC;

        /**
         * One-shot request set by cleanDiscovery() and consumed by the next successful
         * connectGatt, which then refreshes the GATT cache.
         */
        public boolean cleanDiscovery;

    }

    private final Logger L;

    private final Context mContext;

    private final Observer mObserver;

    private final BluetoothDevice mBluetoothDevice;

    /**
     * All per-connection mutable state lives here, guarded by its own monitor.
     */
    private final MustLock mMustLock = new MustLock();

    /**
     * Drives the one-second POLL timer; new Handler() binds it to the constructing thread's
     * looper.
     */
    private final Handler mPollHandler = new Handler();

    /**
     * Carries GATT events and observer calls onto the constructing thread's looper.
     */
    private final Handler mCallbackHandler = new Handler();

    /**
     * Each run raises POLL first and then reschedules itself; if the POLL leads to a state change,
     * gotoState has already rescheduled and the second poll() replaces that pending post rather
     * than adding one.
     */
    private final Runnable mPollRunnable = new Runnable() {
        public void run() {
            handleEvent(Event.POLL);
            poll();
        }
    };

    /**
     * The scan is kept only for its side effect on the radio; scan results are ignored.
     */
    private final BluetoothAdapter.LeScanCallback mWorkaroundScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Intentionally empty
        }

    };

    /**
     * Every callback first checks that gatt is the current one, so events from a closed or
     * replaced GATT, or arriving while none is stored, are logged and dropped.
     */
    private final BluetoothGattCallback mBtleGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic gattCharacteristic) {
            if (gatt.equals(getBluetoothGatt())) {
                // create returns null for characteristics it does not support; those are logged
                // and never reach the observer.
                final BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(gattCharacteristic);

                if (btleCharacteristic == null) {
                    L.e("<< GATT onCharacteristicChanged characteristic not supported", gattCharacteristic.getUuid());
                } else {
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            L.v("<< GATT onCharacteristicChanged", btleCharacteristic, System.currentTimeMillis());
                            mObserver.onCharacteristicChanged(btleCharacteristic);
                        }
                    });
                }
            } else {
                L.e("<< GATT onCharacteristicChanged unexpected GATT");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic gattCharacteristic, final int status) {
            if (gatt.equals(getBluetoothGatt())) {
                final BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(gattCharacteristic);

                if (btleCharacteristic == null) {
                    L.e("<< GATT onCharacteristicRead characteristic not supported", gattCharacteristic.getUuid());
                } else {
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any status other than GATT_SUCCESS is passed on as a failed read
                            // rather than dropped.
                            final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
                            if (ok) {
                                L.v("<< GATT onCharacteristicRead", btleCharacteristic);
                            } else {
                                L.e("<< GATT onCharacteristicRead", ToString.gattStatus(status), btleCharacteristic);
                            }

                            mObserver.onCharacteristicRead(btleCharacteristic, ok);
                        }
                    });
                }
            } else {
                L.e("<< GATT onCharacteristicRead unexpected GATT");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic gattCharacteristic, final int status) {
            L.e("Time2:" + System.currentTimeMillis());

            if (gatt.equals(getBluetoothGatt())) {
                final BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(gattCharacteristic);

                if (btleCharacteristic == null) {
                    L.e("<< GATT onCharacteristicWrite characteristic not supported", gattCharacteristic.getUuid());
                } else {
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
                            if (ok) {
                                L.v("<< GATT onCharacteristicWrite", btleCharacteristic);
                            } else {
                                L.e("<< GATT onCharacteristicWrite", ToString.gattStatus(status), btleCharacteristic);
                            }

                            mObserver.onCharacteristicWrite(btleCharacteristic, ok);
                        }
                    });
                }
            } else {
                L.e("<< GATT onCharacteristicWrite unexpected GATT");
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (gatt.equals(getBluetoothGatt())) {
                L.i("<< GATT onConnectionStateChange", ToString.gattStatus(status), ToString.gattConnectionState(newState));
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success status with STATE_CONNECTED becomes GATT_CONN_OK; a failing
                        // status becomes GATT_CONN_NOK carrying the status as an Integer, which
                        // handleEvent_CONNECTING maps to an error.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                BTLEGattSM.this.handleEvent(Event.GATT_CONN_OK);

                                if (ENABLE_WORKAROUND_SCAN) {
                                    doStartWorkaroundScan();
                                }
                            } else {
                                BTLEGattSM.this.handleEvent(Event.GATT_CONN_NOK, Integer.valueOf(status));
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            // Disconnects raise GATT_DISCONN_OK or GATT_DISCONN_NOK by status;
                            // other newState values such as connecting or disconnecting raise no
                            // event.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                BTLEGattSM.this.handleEvent(Event.GATT_DISCONN_OK);
                            } else {
                                BTLEGattSM.this.handleEvent(Event.GATT_DISCONN_NOK);
                            }

                            if (ENABLE_WORKAROUND_SCAN) {
                                doStopWorkaroundScan();
                            }
                        }
                    }
                });
            } else {
                L.e("<< GATT onConnectionStateChange unexpected GATT", ToString.gattStatus(status), ToString.gattConnectionState(newState));
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor gattDescriptor, final int status) {
            if (gatt.equals(getBluetoothGatt())) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike onDescriptorWrite, the descriptor is wrapped inside the posted
                        // task, on the callback looper.
                        final BTLEDescriptor btleDescriptor = BTLEDescriptor.create(gattDescriptor);
                        if (btleDescriptor != null) {
                            final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
                            L.ve(ok, "<< GATT onDescriptorRead", btleDescriptor);

                            mObserver.onDescriptorRead(btleDescriptor, ok);

                        } else {
                            L.e("<< GATT onDescriptorRead descriptor not supported", gattDescriptor.getUuid());
                        }
                    }
                });
            } else {
                L.e("<< GATT onDescriptorRead unexpected GATT");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor gattDescriptor, final int status) {
            if (gatt.equals(getBluetoothGatt())) {

                // The descriptor is wrapped and the result logged on the calling thread; only the
                // observer call is posted.
                final BTLEDescriptor btleDescriptor = BTLEDescriptor.create(gattDescriptor);
                if (btleDescriptor != null) {
                    final boolean ok = (status == BluetoothGatt.GATT_SUCCESS);

                    if (ok) {
                        L.v("<< GATT onDescriptorWrite OK");
                    } else {
                        L.e("<< GATT onDescriptorWrite FAILED", ToString.gattStatus(status));
                    }

                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mObserver.onDescriptorWrite(btleDescriptor, ok);
                        }
                    });

                } else {
                    L.e("<< GATT onDescriptorWrite descriptor not supported", gattDescriptor.getUuid());
                }

            } else {
                L.e("<< GATT onDescriptorWrite unexpected GATT");
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
            if (gatt.equals(getBluetoothGatt())) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                        L.ve(ok, "<< GATT onReadRemoteRssi", ToString.gattStatus(status), rssi);
                        if (ok) {
                            mObserver.onReadRemoteRssi(rssi);
                        }
                    }
                });
            } else {
                L.e("<< GATT onReadRemoteRssi unexpected GATT");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (gatt.equals(getBluetoothGatt())) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The state event is raised whatever the status; the status only reaches
                        // the observer as the success flag. Because gotoState posts
                        // onDeviceConnected, that call runs after this task, so the observer sees
                        // the service list first.
                        BTLEGattSM.this.handleEvent(Event.GATT_SERVICES_DISCOVERED);

                        final List<BTLEService> btleServices = new ArrayList<BTLEService>();
                        for (BluetoothGattService gattService : gatt.getServices()) {
                            final BTLEService btleService = BTLEService.create(gattService);
                            L.i("Service found ", btleService);
                            if (btleService != null) {
                                btleServices.add(btleService);
                            } else {
                                L.w("onServicesDiscovered unknown service", gattService.getUuid());
                            }
                        }

                        // GATT_SUCCESS only; services are still listed on failure, from whatever
                        // gatt.getServices() holds.
                        final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                        L.ve(ok, "<< GATT onServicesDiscovered", ToString.gattStatus(status), btleServices.size(), "services");
                        mObserver.onServicesDiscovered(btleServices, ok);
                    }
                });
            } else {
                L.e("<< GATT onServicesDiscovered unexpected GATT");
            }
        }
    };

    /**
     * Starting the state machine is part of construction: the USER_CONNECT raised here moves NULL
     * to WAIT_CONNECT, starts polling and posts onDeviceConnecting; the first connect attempt
     * comes one poll later.
     */
    public BTLEGattSM(Context context, BluetoothDevice bluetoothDevice, Observer observer) {
        mContext = context;
        mBluetoothDevice = bluetoothDevice;
        mObserver = observer;

        // L must be set before handleEvent, since every handler logs through it.
        L = new Logger(BTLEGattSM.class.getSimpleName() + " " + bluetoothDevice.getName());

        L.i("alloc-construct");

        handleEvent(Event.USER_CONNECT);
    }

    public State getState() {
        synchronized (mMustLock) {
            return mMustLock.state;
        }
    }

    /**
     * Runs on the caller's thread; from WAIT_CONNECT, CONNECTING, DISCOVERING,
     * CONNECTED_DISCOVERED and RECOVERING it issues a GATT disconnect and enters
     * USER_DISCONNECTING.
     */
    public void disconnect() {
        L.i(">> disconnect");
        handleEvent(Event.USER_DISCONNECT);
    }

    /**
     * Called once per POLL by each handler that counts time, so the returned count is the number
     * of polls since the state was entered; it also updates the log prefix to "STATE n".
     */
    private long iterateStateTime() {
        synchronized (mMustLock) {
            ++mMustLock.stateTimeSec;
            L.setPrefix(getState().toString() + " " + Long.toString(mMustLock.stateTimeSec));
            return mMustLock.stateTimeSec;
        }
    }

    private void handleEvent(Event event) {
        handleEvent(event, null);
    }

    /**
     * data is only used for GATT_CONN_NOK, where it carries the Integer GATT status.
     */
    private void handleEvent(Event event, Object data) {
        // The state is read once; a concurrent state change from another thread is seen on the
        // next event.
        final State state = getState();
        if (event != Event.POLL) {
            L.d("handleEvent", event, "in", state);
        }
        switch (state) {
        case NULL:
            handleEvent_NULL(event, data);
            break;
        case WAIT_CONNECT:
            handleEvent_WAIT_CONNECT(event, data);
            break;
        case CONNECTING:
            handleEvent_CONNECTING(event, data);
            break;
        case DISCOVERING:
            handleEvent_DISCOVERING(event, data);
            break;
        case CONNECTED_DISCOVERED:
            handleEvent_CONNECTED_DISCOVERED(event, data);
            break;
        case USER_DISCONNECTING:
            handleEvent_USER_DISCONNECTING(event, data);
            break;
        case USER_DISCONNECTED:
            handleEvent_USER_DISCONNECTED(event, data);
            break;
        case RECOVERING:
            handleEvent_RECOVERING(event, data);
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + state);
        }
    }

    /**
     * Only USER_CONNECT leaves NULL; any GATT or user-disconnect event here throws an
     * AssertionError through doAssert.
     */
    private void handleEvent_NULL(Event event, Object data) {
        switch (event) {
        case USER_CONNECT:
            gotoState(State.WAIT_CONNECT);
            break;

        case POLL:
            iterateStateTime();
            break;

        case GATT_CONN_OK:
        case GATT_CONN_NOK:
        case GATT_DISCONN_OK:
        case GATT_DISCONN_NOK:
        case GATT_SERVICES_DISCOVERED:
        case USER_DISCONNECT:
            doAssert(event);
            break;
        }
    }

    /**
     * Each POLL retries a connect until Bluetooth is enabled and the global connect lock is
     * granted; the lock stays held until gotoState reaches CONNECTED_DISCOVERED, RECOVERING or
     * USER_DISCONNECTING.
     */
    private void handleEvent_WAIT_CONNECT(Event event, Object data) {
        switch (event) {
        case USER_DISCONNECT:
            gotoDisconnecting();
            break;

        case POLL:
            iterateStateTime();

            if (isBluetoothEnabled()) {
                if (sConnectLock.tryOwn(this)) {
                    L.d("sConnectLock: Allowed to connect");

                    try {
                        // autoConnect is false, so connectGatt attempts a direct connection; its
                        // result arrives later in onConnectionStateChange.
                        final BluetoothGatt bluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBtleGattCallback);

                        if (bluetoothGatt != null) {
                            L.i(">> GATT connectGatt() OK");

                            // The flag is read and cleared in one locked step so one
                            // cleanDiscovery() request causes one refresh only.
                            final boolean cleanDiscovery;
                            synchronized (mMustLock) {
                                cleanDiscovery = mMustLock.cleanDiscovery;
                                mMustLock.cleanDiscovery = false;
                            }

                            if (cleanDiscovery) {
                                L.i(">> GATT refreshGatt()");
                                boolean ok = bluetoothGattRefresh(bluetoothGatt);
                                L.ie(ok, ">> GATT refreshGatt()", ok);
                            }

                            // Stored before entering CONNECTING so that the callbacks, which
                            // compare against getBluetoothGatt(), accept events from this GATT.
                            setBluetoothGatt(bluetoothGatt);
                            gotoState(State.CONNECTING);
                        } else {
                            L.e(">> GATT connectGatt() FAILED");
                            setBluetoothGatt(null);
                            // Entering RECOVERING releases the connect lock taken above, so other
                            // instances can connect while this one waits.
                            gotoRecovering(SensorConnectionError.BTLE_CONNECT_GATT_FAILURE);
                        }
                    } catch (Exception e) {
                        L.e(">> GATT connectGatt() THREW EXCEPTION");
                        e.printStackTrace();
                        setBluetoothGatt(null);
                        gotoRecovering(SensorConnectionError.BTLE_CONNECT_GATT_EXCEPTION);
                    }

                } else {
                    L.v("sConnectLock: Cannot connect at this time");
                }
            } else {
                L.e("Bluetooth not enabled");
            }

            break;

        case GATT_CONN_OK:
        case GATT_CONN_NOK:
        case GATT_DISCONN_OK:
        case GATT_DISCONN_NOK:
        case GATT_SERVICES_DISCOVERED:
        case USER_CONNECT:
            doError(event);
            break;
        }
    }

    /**
     * Waits for the connection result; on GATT_CONN_OK it starts service discovery, and any
     * disconnect, failed connect or CONNECTING_TIMOUT_SEC polls without result sends it to
     * RECOVERING.
     */
    private void handleEvent_CONNECTING(Event event, Object data) {
        switch (event) {
        case GATT_CONN_OK:
            final BluetoothGatt bluetoothGatt = getBluetoothGatt();
            if (bluetoothGatt != null) {
                // discoverServices only queues the request; its result arrives as
                // GATT_SERVICES_DISCOVERED in DISCOVERING.
                if (bluetoothGatt.discoverServices()) {
                    L.i(">> GATT discoverServices() OK");
                    gotoState(State.DISCOVERING);
                } else {
                    L.e(">> GATT discoverServices() FAIL");
                    gotoRecovering(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
                }
            } else {
                L.e("Cant discover. Unexpected missing BluetoothGatt");
                gotoRecovering(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
            }

            break;

        case GATT_DISCONN_OK:
            gotoRecovering(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
            break;

        case GATT_DISCONN_NOK:
            gotoRecovering(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
            break;

        case GATT_CONN_NOK:
            // The Integer status set by onConnectionStateChange chooses the error reported to the
            // observer.
            final Integer reason = (Integer) data;
            gotoRecovering(GattErrors.getSensorConnectionError(reason));
            break;

        case USER_DISCONNECT:
            gotoDisconnecting();
            break;

        case GATT_SERVICES_DISCOVERED:
        case USER_CONNECT:
            doError(event);
            break;

        case POLL:
            final long stateTimeSec = iterateStateTime();

            // With the 20-poll limit the progress message appears at polls 5, 10 and 15, and the
            // timeout on poll 20.
            if (stateTimeSec >= CONNECTING_TIMOUT_SEC) {
                L.e(getState(), "TIMEOUT");
                gotoRecovering(SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT);
            } else if ((stateTimeSec % 5) == 0) {
                L.d("Still connecting...");
            }

            break;
        }
    }

    /**
     * Waits up to DISCOVERY_TIMEOUT_SEC polls for discovery; any connection loss meanwhile is
     * reported as BTLE_CONNECTION_LOST.
     */
    private void handleEvent_DISCOVERING(Event event, Object data) {
        switch (event) {
        case USER_DISCONNECT:
            gotoDisconnecting();
            break;

        case GATT_SERVICES_DISCOVERED:
            gotoState(State.CONNECTED_DISCOVERED);
            break;

        case GATT_CONN_NOK:
        case GATT_DISCONN_OK:
        case GATT_DISCONN_NOK:
            gotoRecovering(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;

        case POLL:
            final long stateTimeSec = iterateStateTime();

            if (stateTimeSec >= DISCOVERY_TIMEOUT_SEC) {
                L.e(getState(), "TIMEOUT");
                gotoRecovering(SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT);
            } else if ((stateTimeSec % 5) == 0) {
                L.d("Still discovering...");
            }

            break;

        case GATT_CONN_OK:
        case USER_CONNECT:
            doError(event);
            break;
        }
    }

    /**
     * The steady connected state; each POLL forwards the poll count to the observer, and any
     * connection loss starts recovery.
     */
    private void handleEvent_CONNECTED_DISCOVERED(Event event, final Object data) {
        switch (event) {
        case USER_DISCONNECT:
            gotoDisconnecting();
            break;

        case POLL:
            final long stateTimeSec2 = iterateStateTime();
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObserver.onConnectedPoll(stateTimeSec2);
                }
            });

            break;

        case GATT_CONN_NOK:
        case GATT_DISCONN_OK:
        case GATT_DISCONN_NOK:
            gotoRecovering(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;

        case GATT_SERVICES_DISCOVERED:
        case GATT_CONN_OK:
        case USER_CONNECT:
            doError(event);
            break;
        }
    }

    /**
     * Entered after disconnect() has issued a GATT disconnect; a disconnect callback or
     * USER_DISCONNECTING_TIMEOUT_SEC polls both close the GATT and finish in USER_DISCONNECTED.
     */
    private void handleEvent_USER_DISCONNECTING(Event event, Object data) {
        switch (event) {
        case USER_CONNECT:
        case GATT_CONN_NOK:
        case GATT_CONN_OK:
        case GATT_SERVICES_DISCOVERED:
            doError(event);
            break;

        case GATT_DISCONN_OK:
        case GATT_DISCONN_NOK:
            gotoDisconnected();
            break;

        case POLL:
            final long stateTimeSec = iterateStateTime();

            if (stateTimeSec >= USER_DISCONNECTING_TIMEOUT_SEC) { // 10s
                L.e(getState(), "TIMEOUT");
                gotoDisconnected();
            } else if ((stateTimeSec % 5) == 0) {
                L.d("Still disconnecting...");
            }

            break;

        case USER_DISCONNECT:
            doError(event);
            break;
        }
    }

    /**
     * Terminal state: no handler leaves it, and each event, POLL included, is only logged as
     * unexpected.
     */
    private void handleEvent_USER_DISCONNECTED(Event event, Object data) {
        switch (event) {
        case USER_CONNECT:
            doError(event);
            break;

        case USER_DISCONNECT:
            doError(event);
            break;

        case POLL:
        case GATT_CONN_NOK:
        case GATT_CONN_OK:
        case GATT_DISCONN_OK:
        case GATT_DISCONN_NOK:
        case GATT_SERVICES_DISCOVERED:
            doError(event);
            break;
        }

    }

    /**
     * Waits getRecoveryTime() polls, disconnecting on each, then closes the GATT and returns to
     * WAIT_CONNECT to try again.
     */
    private void handleEvent_RECOVERING(Event event, Object data) {
        switch (event) {
        case USER_DISCONNECT:
            // Stops the workaround scan only if this instance owns it; doStopWorkaroundScan
            // returns at once otherwise.
            doStopWorkaroundScan();
            gotoDisconnecting();
            break;

        // Disconnect callbacks are expected here because recovery itself issues disconnect(), so
        // they are ignored without logging.
        case GATT_DISCONN_OK:
            break;

        case POLL:
            final long stateTimeSec = iterateStateTime();

            // With the default of 5, disconnect alone is issued on polls 1 to 4 and disconnect
            // plus close on poll 5; after interupt() the close comes on poll 3.
            if (stateTimeSec >= getRecoveryTime()) {
                L.e(getState(), "TIMEOUT");
                doGattDisconnectClose(true, true);
                gotoState(State.WAIT_CONNECT);
                // Reset after the transition so a later failure recovers with the default delay
                // unless interupt(int) sets another.
                setRecoveryTime(RECOVERY_TIMEOUT_SEC);
            } else {
                doGattDisconnectClose(true, false);
            }

            break;

        case GATT_CONN_OK:
        case GATT_CONN_NOK:
        case USER_CONNECT:
        case GATT_SERVICES_DISCOVERED:
        case GATT_DISCONN_NOK:
            doError(event);
            break;
        }
    }

    /**
     * Order matters: the state is switched under mMustLock, polling is restarted, the connect lock
     * is released for states that end the connect phase, polling is cancelled for
     * USER_DISCONNECTED, and only then is the observer notified and the old state's duration
     * reported.
     */
    private void gotoState(final State newState) {
        long oldStateTimeMs = 0;

        final long timeNow = System.currentTimeMillis();
        final State oldState;

        synchronized (mMustLock) {
            oldState = mMustLock.state;

            // Re-entering the same state keeps the poll count and entry time; the connect lock and
            // poll handling below still run.
            if (oldState != newState) {
                L.i("gotoState", oldState, ">>", newState);
                mMustLock.state = newState;
                mMustLock.stateTimeSec = 0;

                // Duration of the state being left, measured from its entry time.
                oldStateTimeMs = (timeNow - mMustLock.stateEntryTimeMs);
                mMustLock.stateEntryTimeMs = timeNow;

                L.setPrefix(getState().toString() + " 0");
            }
        }

        // Restarts the one-second period from now, so the first POLL in a new state comes a full
        // period after entry.
        poll();

        // These three states end the connect phase, so the global connect lock is handed back;
        // release does nothing if another instance owns it.
        if (newState.equals(State.CONNECTED_DISCOVERED) || newState.equals(State.RECOVERING) || newState.equals(State.USER_DISCONNECTING)) {
            L.d("sConnectLock: release");
            sConnectLock.release(this);
        }

        // Removes any pending poll, including one already rescheduled above, so no POLL ever
        // reaches USER_DISCONNECTED.
        if (newState.equals(State.USER_DISCONNECTED)) {
            mPollHandler.removeCallbacksAndMessages(null);

            System.gc();
        }

        // Observer calls and analytics happen only on a real change; RECOVERING is reported as
        // onDeviceConnecting because a reconnect follows.
        if (oldState != newState) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (newState) {
                    case NULL:
                    case CONNECTING:
                    case DISCOVERING:
                        break;

                    case WAIT_CONNECT:
                        mObserver.onDeviceConnecting();
                        break;

                    case CONNECTED_DISCOVERED:
                        mObserver.onDeviceConnected();
                        break;

                    case USER_DISCONNECTING:
                        mObserver.onDeviceDisconnecting();
                        break;

                    case USER_DISCONNECTED:
                        mObserver.onDeviceDisconnected();
                        break;

                    case RECOVERING:
                        mObserver.onDeviceConnecting();
                        break;
                    }
                }
            });

            GoogleAnalytics.btConnectionStateTimes(mContext, oldState.toString(), oldStateTimeMs);
        }
    }

    /**
     * Clearing pending posts first means at most one poll is ever queued, however many times this
     * is called.
     */
    private void poll() {
        mPollHandler.removeCallbacksAndMessages(null);
        // Keep polling in every state except USER_DISCONNECTED
        if (!getState().equals(State.USER_DISCONNECTED)) {
            mPollHandler.postDelayed(mPollRunnable, POLL_PERIOD_SEC * 1000);
        }
    }

    /**
     * Does nothing but log when no GATT is stored; disconnect alone keeps the object for later
     * events, while close also clears it so a new one can be stored.
     */
    private void doGattDisconnectClose(boolean disconnect, boolean close) {
        final BluetoothGatt bluetoothGatt = getBluetoothGatt();
        if (bluetoothGatt != null) {

            if (disconnect) {
                L.i(">> GATT disconnect()");
                bluetoothGatt.disconnect();
            }

            if (close) {
                L.i(">> GATT close()");
                bluetoothGatt.close();
                setBluetoothGatt(null);
            }
        } else {
            L.w("doGattDisconnectClose: BluetoothGatt is null");
        }
    }

    /**
     * Closes the GATT before entering USER_DISCONNECTED, so no further callbacks from it pass the
     * current-GATT check.
     */
    private void gotoDisconnected() {
        doGattDisconnectClose(true, true);
        gotoState(State.USER_DISCONNECTED);

        if (ENABLE_WORKAROUND_SCAN) {
            doStopWorkaroundScan();
        }
    }

    /**
     * Issues a disconnect but keeps the GATT, so its disconnect callback can still reach
     * handleEvent_USER_DISCONNECTING.
     */
    private void gotoDisconnecting() {
        doGattDisconnectClose(true, false);
        gotoState(State.USER_DISCONNECTING);
    }

    /**
     * The state change is posted before the error, so for a fresh entry the observer receives
     * onDeviceConnecting and then onDeviceError.
     */
    private void gotoRecovering(final SensorConnectionError sensorConnectionError) {
        gotoState(State.RECOVERING);
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                mObserver.onDeviceError(sensorConnectionError);
            }
        });

    }

    /**
     * The owner is claimed under the lock and the scan started outside it; if Bluetooth is off,
     * ownership is still kept, so later calls from other instances do nothing until this one
     * stops.
     */
    private void doStartWorkaroundScan() {
        synchronized (sWorkaroundScanLock) {
            if (sWorkaroundScanner != null) {
                return; // Already scanning
            } else {
                sWorkaroundScanner = this;
            }
        }

        // Assumes the bluetooth system service exists; a null manager would throw here.
        final BluetoothManager btManager = (BluetoothManager) mContext.getSystemService("bluetooth");
        final BluetoothAdapter btAdapter = btManager.getAdapter();

        if ((btAdapter != null) && btAdapter.isEnabled()) {
            if (btAdapter.startLeScan(mWorkaroundScanCallback)) {
                L.d("doStartWorkaroundScan startLeScan OK");
            } else {
                L.e("doStartWorkaroundScan startLeScan FAILED");
            }
        } else {
            L.e("doStartWorkaroundScan BT is not enabled");
        }
    }

    /**
     * Only the owning instance clears ownership and stops the scan, so an instance can call this
     * without checking whether it ever started one.
     */
    private void doStopWorkaroundScan() {
        synchronized (sWorkaroundScanLock) {
            if (!this.equals(sWorkaroundScanner)) {
                return; // Not the active scanner
            } else {
                sWorkaroundScanner = null; // I was scanning now I am not
            }
        }

        final BluetoothManager btManager = (BluetoothManager) mContext.getSystemService("bluetooth");
        final BluetoothAdapter btAdapter = btManager.getAdapter();

        if ((btAdapter != null) && btAdapter.isEnabled()) {
            L.d("doStopWorkaroundScan stopping scan");
            btAdapter.stopLeScan(mWorkaroundScanCallback);
        } else {
            L.e("doStopWorkaroundScan BT is not enabled");
        }

    }

    /**
     * False when the device has no Bluetooth adapter or the adapter is turned off.
     */
    private boolean isBluetoothEnabled() {
        final BluetoothManager btManager = (BluetoothManager) mContext.getSystemService("bluetooth");
        final BluetoothAdapter btAdapter = btManager.getAdapter();
        return (btAdapter != null) && btAdapter.isEnabled();
    }

    /**
     * Used for events that can arrive late or out of order; the event is logged and the state left
     * unchanged.
     */
    private void doError(Event event) {
        L.e("Unexpected event", event, "in state", getState());
    }

    /**
     * Unlike doError, stops the thread with an AssertionError; only the NULL state uses it.
     */
    private void doAssert(Event event) {
        throw new AssertionError("Unexpected event " + event + " in state " + getState());
    }

    public BluetoothGatt getBluetoothGatt() {
        synchronized (mMustLock) {
            return mMustLock.bluetoothGatt;
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * A non-null GATT may only replace null, which the Assert enforces by throwing; clearing to
     * null is always allowed.
     */
    private void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        synchronized (mMustLock) {
            if (bluetoothGatt != null)
                Assert.assertNull(mMustLock.bluetoothGatt);
            mMustLock.bluetoothGatt = bluetoothGatt;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        L.i("alloc-finalize");
        super.finalize();
    }

    /**
     * Forces a reconnect with the shorter RECOVERY_TIMEOUT_INTERUPT_SEC delay.
     */
    public void interupt() {
        interupt(RECOVERY_TIMEOUT_INTERUPT_SEC);
    }

    /**
     * Ignored while already RECOVERING so an ongoing recovery keeps its own delay.
     */
    public void interupt(int sleepTimeSec) {

        L.i("interupt", sleepTimeSec);
        if (getState() != State.RECOVERING) {

            // Log the calling stack for debugging
            for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
                L.i("interupt", el.getClassName(), el.getMethodName());
            }

            // Set before entering RECOVERING so its first poll already compares against the new
            // delay.
            setRecoveryTime(sleepTimeSec);
            // The GATT is closed at once, so the recovery polls that follow only log that it is
            // null until the move to WAIT_CONNECT.
            doGattDisconnectClose(true, true);
            gotoRecovering(SensorConnectionError.BTLE_INTERUPTED);
        } else {
            L.w("interupt cannot interrupt in RECOVERING");
        }

    }

    /**
     * True only after service discovery has completed on the current connection.
     */
    public boolean isConnected() {
        return getState() == State.CONNECTED_DISCOVERED;
    }

    private long getRecoveryTime() {
        synchronized (mMustLock) {
            return mMustLock.recoveryTimeSec;
        }
    }

    /**
     * Counted in polls; RECOVERING resets it to RECOVERY_TIMEOUT_SEC each time it finishes.
     */
    void setRecoveryTime(int timeSec) {
        L.d("setRecoveryTime", timeSec);
        synchronized (mMustLock) {
            mMustLock.recoveryTimeSec = timeSec;
        }
    }

    /**
     * Does nothing without a GATT; when the request is accepted, the reading arrives through
     * onReadRemoteRssi on the callback handler.
     */
    void requestRssiMeasurement() {
        final BluetoothGatt bluetoothGatt = getBluetoothGatt();
        if (bluetoothGatt != null) {
            boolean ok = bluetoothGatt.readRemoteRssi();
            L.de(ok, "requestRssiMeasurement readRemoteRssi", ok ? "OK" : "FAILED");
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Clears the device cache by calling the hidden BluetoothGatt.refresh() method via reflection.
     * 
     * @return <code>true</code> if the cache was cleared
     */
    private static boolean bluetoothGattRefresh(final BluetoothGatt gatt) {
        // refresh() is not part of the public BluetoothGatt API, so it is found by name; if it is
        // absent, getMethod throws and the method returns false.
        try {
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                // The Boolean returned by refresh() is unboxed and passed through as the result.
                final boolean success = (Boolean) refresh.invoke(gatt);
                return success;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any exception, including NoSuchMethodException or a failure inside
        // refresh() itself.
        return false;
    }

    /**
     * Takes effect only on the next successful connectGatt in WAIT_CONNECT; a connection already
     * open is not refreshed.
     */
    public void cleanDiscovery() {
        synchronized (mMustLock) {
            mMustLock.cleanDiscovery = true;
        }
    }

}
