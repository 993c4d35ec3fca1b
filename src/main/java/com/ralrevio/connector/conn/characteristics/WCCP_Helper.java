/*
 * Runs the confirmed-connection handshake on the Wahoo connection control point characteristic and
 * reports its progress to registered listeners. requestConfirmation takes exclusive use of that
 * characteristic, moves to WAITING_SETUP, starts a watchdog and writes an INIT request.
 * processPacket then chains each response to the next write, in the order INIT, app UUID, device
 * name, app name, CONFIRM. A successful CONFIRM response stops the watchdog and waits for the
 * device's own confirm notification, which yields ACCEPTED or REJECTED. All flow state sits in one
 * lock object. Every state change except the reset on disconnection goes through doStateChange,
 * which releases exclusive mode on final states and posts listener callbacks.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionDeviceNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.Poller;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper class for exchanging packets on the Wahoo Connection Control Point.
 */
public class WCCP_Helper extends ControlPointHelper implements ConfirmConnection {

    private static final Logger log = new Logger(WCCP_Helper.class);

    /**
     * The same id is passed when requesting exclusive mode and when releasing it in doStateChange,
     * so the two calls pair up.
     */
    private static final String EXCLUSIVE_MODE_ID = "WCCP_Helper";

    /** Time allowed to complete the confirmation flow before we terminate. */
    private static final int MESSAGE_TIMEOUT_MS = 180 * 1000;

    /** Poll period to check if we've timed out. */
    private static final int WATCHDOG_POLL_PERIOD_MS = 1000;

    /** Convenience list of all listeners (this avoids a couple of synchronization issues). */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Holds every piece of handshake state. Each read or write of its fields happens inside
     * synchronized (mMustLock), so this object is both the data and its guard.
     */
    private static class MustLock {
        /**
         * -1 means no INIT response has been accepted yet. It is not cleared when a new request
         * starts, so it keeps the previous run's id until the next INIT response overwrites it.
         */
        int connectionId = -1;

        ConfirmConnection.Role role;
        String deviceName;
        UUID appUuid;
        String appName;

        State state = State.READY;
        /**
         * Stays null unless a transition sets it, because doStateChange overwrites it on every
         * transition, including with null.
         */
        Error error;

        /**
         * The packet handlers and the watchdog use this to decide whether an incoming response
         * belongs to an active handshake.
         */
        boolean running() {
            return state.isBusy();
        }
    }

    private final MustLock mMustLock = new MustLock();

    private final Poller mWatchDog = new Poller(WATCHDOG_POLL_PERIOD_MS) {

        @Override
        protected void onPoll() {
            synchronized (mMustLock) {
                if (mMustLock.running()) {
                    final long pollCountMs = mWatchDog.getPollCountMs();
                    // With a 1000 ms poll period and a 180000 ms limit, the first poll past 180000
                    // ms since the last start or reset fails the flow with TIMEOUT.
                    if (pollCountMs > MESSAGE_TIMEOUT_MS) {
                        log.e("onPoll TIMEOUT");
                        // doStateChange re-enters the monitor already held here, which Java
                        // allows. FAILED then stops this watchdog and releases exclusive mode.
                        doStateChange(State.FAILED, Error.TIMEOUT);
                    }
                } else {
                    log.e("onPoll unexpected poll while not runnging");
                    // Covers the case where the state changed without going through a final
                    // transition, such as the READY reset on disconnection, which does not stop
                    // the watchdog itself.
                    mWatchDog.stop();
                }
            }
        }
    };

    public WCCP_Helper(ControlPointHelper.Observer observer, BTLECharacteristic characteristic) {
        super(observer, characteristic);

        // Rejects construction on any other characteristic, because every write this helper makes
        // is a WCCP command.
        if (!characteristic.isType(BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic type " + characteristic.getType());
        }
    }

    // -------------------------------------------------------------------------------------------
    // ConfirmConnection
    // -------------------------------------------------------------------------------------------

    @Override
    public void addListener(Listener listener) {
        // The set ignores a listener that is already registered, so each listener gets at most one
        // callback per transition.
        mListeners.add(listener);
    }

    @Override
    public String getAppName() {
        synchronized (mMustLock) {
            return mMustLock.appName;
        }
    }

    @Override
    public UUID getAppUuid() {
        synchronized (mMustLock) {
            return mMustLock.appUuid;
        }
    }

    @Override
    public String getDeviceName() {
        synchronized (mMustLock) {
            return mMustLock.deviceName;
        }
    }

    @Override
    public Error getLastError() {
        synchronized (mMustLock) {
            return mMustLock.error;
        }
    }

    @Override
    public Role getRole() {
        synchronized (mMustLock) {
            return mMustLock.role;
        }
    }

    @Override
    public State getState() {
        synchronized (mMustLock) {
            return mMustLock.state;
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        // The ConfirmConnection capability is registered only after the base class has handled the
        // connection.
        registerCapability(Capability.CapabilityType.ConfirmConnection);
    }

    @Override
    public void processPacket(Packet packet) {
        // The whole dispatch runs under the lock, so the saved fields and the next write they feed
        // stay consistent with one another.
        synchronized (mMustLock) {

            final Packet.Type type = packet.getType();

            switch (type) {

                /**
                 * INIT response returns the connection_id to use for communication with this
                 * connection. Each connection uses it's own connection_id, so there is a 1:1
                 * mapping of connection_id to each applications connection to the Kickr.
                 */
                case WCCPR_ConnectionInitPacket:
                    // A response that arrives while no handshake is running is logged and dropped,
                    // and the state is left unchanged.
                    if (mMustLock.running()) {
                        final WCCPR_ConnectionInitPacket wccpPacket = (WCCPR_ConnectionInitPacket) packet;

                        if (wccpPacket.getRspCode().success()) {
                            // This id goes into every later request and is checked against every
                            // later response.
                            mMustLock.connectionId = wccpPacket.getConnectionId();
                            log.i("processPacket saving connectionId", mMustLock.connectionId);

                            // After INIT comes the app UUID, then the device name, then the app
                            // name, each sent from the previous response's case.
                            sendSetConnectionAppUuid(mMustLock.connectionId, mMustLock.appUuid);

                            // Restarting the count after each successful step makes the 180 s
                            // limit apply to the wait for the next response rather than to the
                            // whole sequence.
                            mWatchDog.resetPollCount(); // Reset on/before last expected send
                        } else {
                            log.e("processPacket", type, "FAILED", wccpPacket.getRspCode());
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        log.e("processPacket", type, "UNEXPECTED");
                    }
                    return;

                /**
                 * Response from the command to set the application name. You should send a
                 * CONFIRM_CONNECTION request.
                 */
                case WCCPR_ConnectionAppNamePacket:
                    if (mMustLock.running()) {
                        final WCCPR_ConnectionAppNamePacket wccpPacket = (WCCPR_ConnectionAppNamePacket) packet;

                        // Only the connection id is checked here. Unlike the INIT, UUID and
                        // CONFIRM cases, no response code is examined.
                        if (wccpPacket.getConnectionId() == mMustLock.connectionId) {
                            sendConnectionConfirm(mMustLock.connectionId);

                            mWatchDog.resetPollCount(); // Reset on/before last expected send
                        } else {
                            log.e("processPacket", type, "MISMATCH", mMustLock.connectionId,
                                    wccpPacket.getConnectionId());
                            doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        log.e("processPacket", type, "UNEXPECTED");
                    }
                    return;

                /**
                 * Response from the command to set the application UUID. You should send a SET_CONNECTION_DEVICE_NAME
                 * request.
                 */
                case WCCPR_ConnectionAppUuidPacket:
                    if (mMustLock.running()) {
                        final WCCPR_ConnectionAppUuidPacket wccpPacket = (WCCPR_ConnectionAppUuidPacket) packet;

                        // The response code is checked before the id. A failing code therefore
                        // reports DEVICE_ERROR even when the id also differs.
                        if (wccpPacket.getRspCode().success()) {
                            if (wccpPacket.getConnectionId() == mMustLock.connectionId) {
                                sendSetConnectionDeviceName(mMustLock.connectionId,
                                        mMustLock.deviceName);

                                mWatchDog.resetPollCount(); // Reset on/before last expected send
                            } else {
                                log.e("processPacket", type, "MISMATCH", mMustLock.connectionId,
                                        wccpPacket.getConnectionId());
                                doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            log.e("processPacket", type, "FAILED", wccpPacket.getRspCode());
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        log.e("processPacket", type, "UNEXPECTED");
                    }
                    return;

                /**
                 * Response from the command to set the device name. You should send a SET_CONNECTION_APP_NAME request.
                 */
                case WCCPR_ConnectionDeviceNamePacket:
                    if (mMustLock.running()) {
                        final WCCPR_ConnectionDeviceNamePacket wccpPacket = (WCCPR_ConnectionDeviceNamePacket) packet;

                        // As with the app name response, only the id is compared and a matching id
                        // moves straight on to the app name write.
                        if (wccpPacket.getConnectionId() == mMustLock.connectionId) {
                            sendSetConnectionAppName(mMustLock.connectionId, mMustLock.appName);

                            mWatchDog.resetPollCount(); // Reset on/before last expected send
                        } else {
                            log.e("processPacket", type, "MISMATCH", mMustLock.connectionId,
                                    wccpPacket.getConnectionId());
                            doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        log.e("processPacket", type, "UNEXPECTED");
                    }
                    return;

                /**
                 * Response indicating that your connection process has started. At this point, you will need
                 * to wait for user confirmation of the connection at the UI on the Kickr. You should also wait for re-notification
                 * of the WCCP_ConnectionConfirm response after your request in response from having set everything up.
                 */
                case WCCPR_ConnectionConfirmPacket:
                    if (mMustLock.running()) {
                        final WCCPR_ConnectionConfirmPacket wccpPacket = (WCCPR_ConnectionConfirmPacket) packet;

                        if (wccpPacket.getRspCode().success()) {
                            if (wccpPacket.getConnectionId() == mMustLock.connectionId) {
                                // At this point we can stop listening to
                                // the WAHOO_CONNECTION_CONTROL_POINT.
                                // IMPORTANT Stop communication on WCCP so Kickr can establish a full BTLE
                                // connect with the app
                                log.i("processPacket", type, "waiting for user confirmation");
                                // The watchdog is stopped here, so the wait for the user on the
                                // device has no 180 s timeout. Exclusive mode stays held, because
                                // WAITING_USER_CONFIRMATION releases nothing in doStateChange.
                                mWatchDog.stop();
                                doStateChange(State.WAITING_USER_CONFIRMATION, null);
                            } else {
                                log.e("processPacket", type, "MISMATCH", mMustLock.connectionId,
                                        wccpPacket.getConnectionId());
                                doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            // A failing code here fails the flow without logging and without
                            // looking at the connection id.
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        log.e("processPacket", type, "UNEXPECTED");
                    }
                    return;

                /**
                 * The Kickr sends this message when the user accepts or rejects the connection
                 * confirmation dialog.
                 */
                case WCCP_ConnectionConfirmPacket:
                    // Unlike the response cases, this notification is handled without a running()
                    // check, because it arrives after the flow has moved to waiting for the user.
                    final WCCP_ConnectionConfirmPacket wccpPacket = (WCCP_ConnectionConfirmPacket) packet;

                    // The id is compared with the last saved one. For example, if INIT saved 3 and
                    // this packet carries 4, the flow fails with CONNECTION_ID_MISMATCH.
                    if (wccpPacket.getConnectionId() == mMustLock.connectionId) {
                        final WCCP_ConnectionConfirmPacket.Result result = wccpPacket.getResult();
                        log.i("processPacket", type, result);

                        // APP_CONNECTED leaves the state, the error and exclusive mode untouched.
                        // Every result other than SUCCESS and APP_CONNECTED counts as a rejection.
                        if (result == WCCP_ConnectionConfirmPacket.Result.SUCCESS) {
                            doStateChange(State.ACCEPTED, null);
                        } else if (result == WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED) {
                            // Already connected
                        } else {
                            doStateChange(State.REJECTED, null);
                        }
                    } else {
                        log.e("processPacket", type, "MISMATCH", mMustLock.connectionId,
                                wccpPacket.getConnectionId());
                        doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                    }
                    return;

                // Packet types not listed above are ignored and do not affect the handshake.
                default:
                    // do nothing
                    break;
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean requestConfirmation(Role role, String deviceName, UUID appUuid, String appName) {
        log.d("requestConfirmation", role, deviceName, appUuid, appName);

        requestRole = role;
        requestDeviceName = deviceName;
        requestAppUuid = appUuid;

        // This check runs before exclusive mode is requested, so an ADMIN request with the feature
        // off throws without touching the GATT layer.
        if (role == Role.ADMIN && !Features.isEnabled(Features.Type.ADMIN_CONFIRMED_CONNECTION)) {
            throw new AssertionError("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
        }

        final boolean requestExclusiveMode =
                getCpObserver().getBlteGatt().requestExclusiveMode(EXCLUSIVE_MODE_ID,
                        BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);

        if (requestExclusiveMode) {

            synchronized (mMustLock) {
                // A second request while one is busy returns false and leaves the running flow's
                // fields and state as they were.
                if (mMustLock.running()) {
                    log.e("requestConfirmation procedure already running");
                    return false;
                }

                mMustLock.role = role;
                mMustLock.deviceName = deviceName;
                mMustLock.appUuid = appUuid;
                mMustLock.appName = appName;
                // Clears any error left by a previous run so getLastError reflects only this
                // attempt.
                mMustLock.error = null;
            }

            // This is called after the lock is released, so listeners learn of WAITING_SETUP
            // before the INIT write is issued.
            doStateChange(State.WAITING_SETUP, null);

            // The watchdog starts before the first write, so a device that never answers INIT
            // still times out.
            mWatchDog.start();

            // Only INIT carries the role. Every later request identifies the session by the
            // connection id from its response.
            executeWriteCommand(WCCPR_ConnectionInitPacket.encodeRequest(role),
                    Packet.Type.WCCPR_ConnectionInitPacket);

            // true means only that the handshake started. The outcome reaches callers through
            // listener callbacks or getState.
            return true;
        }

        log.e("requestConfirmation failed to obtain exclusive mode");
        return false;
    }

    private Role requestRole;

    private String requestDeviceName;

    private UUID requestAppUuid;

    @Override
    public boolean requestReconfirmation() {
        log.d("requestReconfirmation");

        synchronized (mMustLock) {
            // All four values must be left from an earlier requestConfirmation. Before any request
            // they are all null, so this returns false.
            if (mMustLock.role == null || mMustLock.deviceName == null
                    || mMustLock.appUuid == null || mMustLock.appName == null) {
                log.e("requestReconfirmation insufficient data", mMustLock.role,
                        mMustLock.deviceName, mMustLock.appUuid, mMustLock.appName);
                return false;
            }
            // Java monitors are reentrant, so the synchronized blocks inside requestConfirmation
            // and doStateChange re-acquire this lock without blocking.
            return requestConfirmation(mMustLock.role, mMustLock.deviceName, mMustLock.appUuid,
                    mMustLock.appName);
        }
    }

    private void doStateChange(final State state, final Error error) {
        log.i("doStateChange", state, error);

        synchronized (mMustLock) {
            // The error is replaced on every transition, so passing null, as non-failure states
            // do, clears an earlier error.
            mMustLock.error = error;
            mMustLock.state = state;

            switch (state) {
                case WAITING_USER_CONFIRMATION:
                case WAITING_SETUP:
                    // do nothing
                    break;

                case ACCEPTED:
                case FAILED:
                case REJECTED:
                    // ACCEPTED, FAILED and REJECTED end the handshake. They stop polling and hand
                    // the characteristic back, using the same id that requested it.
                    mWatchDog.stop();
                    getCpObserver().getBlteGatt().releaseExclusiveMode(EXCLUSIVE_MODE_ID);
                    break;

                case READY:
                    // do nothing
                    break;

                default:
                    // Any State constant not handled above throws, so adding a constant forces a
                    // decision here.
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }

        // Callbacks are posted after the lock is released. state and error are final locals, so
        // each posted runnable reports this transition's values even if later transitions happen
        // before it runs.
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onConfirmationProcedureStateChange(state, error);
                        // For ACCEPTED, each listener gets onUserAccept right after its own
                        // state-change callback, before the next listener is called.
                        if (state == State.ACCEPTED) {
                            listener.onUserAccept();
                        }
                    }
                }
            });
        }
    }

    /**
     * Send Connection Confirm command.
     */
    private boolean sendConnectionConfirm(int connectionId) {
        log.d("sendConnectionConfirm");

        // The return value of each send method is always true. The device's answer comes back
        // later through processPacket, which triggers the next step.
        executeWriteCommand(WCCPR_ConnectionConfirmPacket.encodeRequest(connectionId),
                Packet.Type.WCCPR_ConnectionConfirmPacket);

        return true;
    }

    /**
     * Send Connection App Name command.
     */
    private boolean sendSetConnectionAppName(int connectionId, String appName) {
        log.d("sendSetConnectionAppName", appName);

        executeWriteCommand(WCCPR_ConnectionAppNamePacket.encodeRequest(connectionId, appName),
                Packet.Type.WCCPR_ConnectionAppNamePacket);

        return true;
    }

    /**
     * Send Connection App UUID command.
     */
    private boolean sendSetConnectionAppUuid(int connectionId, UUID uuid) {
        log.d("sendSetConnectionAppUuid", uuid);

        executeWriteCommand(WCCPR_ConnectionAppUuidPacket.encodeRequest(connectionId, uuid),
                Packet.Type.WCCPR_ConnectionAppUuidPacket);

        return true;
    }

    /**
     * Send Connection Device Name command.
     */
    private boolean sendSetConnectionDeviceName(int connectionId, String deviceName) {
        log.d("sendSetConnectionDeviceName", deviceName);

        executeWriteCommand(
                WCCPR_ConnectionDeviceNamePacket.encodeRequest(connectionId, deviceName),
                Packet.Type.WCCPR_ConnectionDeviceNamePacket);

        return true;
    }

    @Override
    protected void clearListeners() {
        // Empties the whole set, so later transitions post no callbacks until listeners are added
        // again.
        mListeners.clear();
    }

    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();

        synchronized (mMustLock) {
            log.i("onDeviceNotConnected resetting confirmed state due to connection loss");
            // The state is set directly rather than through doStateChange. Listeners get no
            // callback and exclusive mode is not released here, and the watchdog stops itself on
            // its next poll once running() reports false.
            mMustLock.state = State.READY;
        }
    }

}
