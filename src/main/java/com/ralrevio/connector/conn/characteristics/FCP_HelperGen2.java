/*
 * Runs a firmware upgrade over a BLE firmware control point as a state machine. Public calls,
 * connection changes, incoming response packets, download callbacks, confirmation callbacks and
 * poller ticks are each turned into an Event and passed to handleEvent, which hands it to the
 * handler for the current State. A normal run goes from READY, through DOWNLOADING if the file is
 * not on disk, to INITIALIZING_FLASH after an init-transfer request, and then to FLASHING, where
 * each data-packet response triggers the next chunk. An end-transfer response returns the machine
 * to READY. All shared fields live in one MustLock object and are read or written only while
 * synchronized on it.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;
import com.ralrevio.connector.util.threading.Poller;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * FCPHelper which implements a state machine responsible for upgrading the firmware.
 * <p>
 * No other firmware upgrade activities are allowed while an upgrade is in progress.
 */
class FCP_HelperGen2 extends FCP_Helper {

    /**
     * READY means no upgrade is running, and isFirmwareUpgradeInProgress treats every other value
     * as in progress. setState resets stateTimeSec whenever the value changes. It stops the poller
     * on READY and restarts it on any other state.
     */
    private enum State {
        READY, DOWNLOADING, INITIALIZING_FLASH, FLASHING, RESTARTING, RECONFIRMING_CONNECTION
    }

    /**
     * Payloads travel in the data varargs as data[0]. download_progress carries an Integer
     * percent, download_complete a File and download_failed a FirmwareUpgradeResult. The three
     * *_req_rsp events carry the response Packet, and user_upgrade carries a FirmwareVersion.
     * Other events carry nothing.
     */
    private enum Event {
        user_upgrade, user_cancel, device_connected, device_disconnected, data_packet_req_rsp, init_transfer_req_rsp, end_transfer_req_rsp, download_progress, download_complete, download_failed, confirmation_accepted, confirmation_failed, timer_tick
    }

    private final Logger L = new Logger(FCP_HelperGen2.class);

    /**
     * The same identifier is passed to both requestExclusiveMode and releaseExclusiveMode on the
     * GATT object, so a request and its release are matched through this string.
     */
    private final static String EXCLUSIVE_MODE_ID = "FCP_HelperGen2";

    /**
     * Compared against stateTimeSec, which counts poller ticks since entering RESTARTING. On the
     * tick where the count reaches 30, the upgrade fails with DEVICE_CONNECTION_ERROR.
     */
    private static final long RESTARTING_TIMEOUT_SEC = 30;

    /**
     * Capacity of the ByteBuffer that each firmware chunk is encoded into in sendDataPacket. The
     * number of bytes actually written to the device is the buffer position the encoder leaves
     * behind.
     */
    public static final int WF_WFCP_MAX_PACKET_SIZE = 20;

    /**
     * Used once, after a successful end transfer, through toggle(1000).
     */
    private final BTLEToggler mBtleToggler;
    private final Context mContext;

    /**
     * The lock covers single reads and updates only. Notifier calls, packet writes and download
     * cancellation happen after it is released, and handleEvent reads the state once and then runs
     * the handler outside the lock.
     */
    private static class MustLock {
        State state;                                     // current state of the state machine
        /**
         * Set to 0 by setState on every state change and raised by one for each timer tick through
         * iterateStateTimeSec.
         */
        long stateTimeSec;                               // the time spent in the current state

        /**
         * Set in the constructor and replaced by processPacket. prepareRestart reads it to choose
         * the side to flash.
         */
        FirmwareRevisionPacket firmwareRevisionPacket;
        /**
         * Set in the constructor and replaced by processPacket. It is encoded into every
         * init-transfer request.
         */
        FCPR_ReadDeviceInfoPacket readDeviceInfoPacket;

        /**
         * Holds a value from startDownload until download_complete or gotoReadyState clears it.
         * While it is set, startDownload refuses to start with UPGRADE_ALREADY_IN_PROGRESS.
         */
        AsyncFileDownload firmwareDownload;              // if downloading a/the file
        /**
         * Holds a value from checkStoreRestartInfo until gotoReadyState clears it. While it is
         * set, checkStoreRestartInfo refuses with UPGRADE_ALREADY_IN_PROGRESS.
         * sendInitTransferRequest and the FLASHING handler dereference it.
         */
        WBFirmware firmware;                       // if flashing the firmware and supplies the data

        /**
         * Created by startDownload or checkStoreRestartInfo and cleared by gotoReadyState. While
         * it is null, the progress getters return -1.
         */
        Notifier notifier;

        /**
         * Written by gotoReadyState with the final result and by upgradeFirmware when a start
         * attempt succeeds or fails.
         */
        FirmwareUpgradeResult lastResult;
    }

    private final MustLock mMustLock = new MustLock();

    /**
     * Throws AssertionError unless the characteristic is of type FIRMWARE_CONTROL_POINT. The two
     * cached packets given here seed MustLock until processPacket replaces them.
     */
    public FCP_HelperGen2(Observer observer, BTLECharacteristic characteristic, Context context,
            FCPR_ReadDeviceInfoPacket readDeviceInfoPacket, FirmwareRevisionPacket firmwareRevisionPacket) {
        super(observer, characteristic);

        mContext = context;
        mBtleToggler = new BTLEToggler(mContext);

        if (!characteristic.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + characteristic.getType().toString());
        }

        mMustLock.readDeviceInfoPacket = readDeviceInfoPacket;
        mMustLock.firmwareRevisionPacket = firmwareRevisionPacket;

        // The state field starts as null, so this counts as a change: it logs the transition, sets
        // the logger prefix and stops the poller.
        setState(State.READY);
    }

    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    @Override
    public int getFirmwareDownloadProgess() {
        final FCP_Helper.Notifier notifier = getNotifier();
        return notifier != null ? notifier.getDownloadProgress() : -1;
    }

    @Override
    public int getFirmwareFlashProgess() {
        final FCP_Helper.Notifier notifier = getNotifier();
        return notifier != null ? notifier.getFlashProgress() : -1;
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (mMustLock) {
            return mMustLock.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        // DOWNLOADING also counts as in progress, even though nothing has been sent to the device
        // yet.
        return getState() != State.READY;
    }

    @Override
    public void onDeviceConnected() {
        L.i("onDeviceConnected");
        handleEvent(Event.device_connected);
    }

    @Override
    public void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case FirmwareRevisionPacket:
                synchronized (mMustLock) {
                    mMustLock.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;

            case FCPR_ReadDeviceInfoPacket:
                synchronized (mMustLock) {
                    mMustLock.readDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                }

                break;

            case FCP_PacketResponsePacket:
                L.v("processPacket", packet);
                handleEvent(Event.data_packet_req_rsp, packet);
                break;

            case FCPR_InitDataTansferPacket:
                L.v("processPacket", packet);
                handleEvent(Event.init_transfer_req_rsp, packet);
                break;

            case FCPR_EndTransferPacket:
                L.v("processPacket", packet);
                handleEvent(Event.end_transfer_req_rsp, packet);
                break;

            default:
                break;
        }
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion) {
        FirmwareUpgradeResult result = handleEvent(Event.user_upgrade, firmwareVersion);
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }
        return result;
    }

    /**
     * Claims the single firmware slot with a test-and-set under one lock, so a second claim fails
     * while the first is active. A successful claim also creates a new Notifier, which replaces
     * the one startDownload made on the download path. resetCodePointer then runs outside the lock
     * so encoding starts from the beginning of the firmware.
     */
    private FirmwareUpgradeResult checkStoreRestartInfo(WBFirmware firmware) {
        FirmwareUpgradeResult result;

        // Don't allow multiple firmware upgrade activities for the same device
        boolean goodToGo;
        synchronized (mMustLock) {
            goodToGo = mMustLock.firmware == null;
            if (goodToGo) {
                mMustLock.firmware = firmware;
                mMustLock.notifier = new Notifier();
            }
        }

        if (goodToGo) {
            firmware.resetCodePointer();
            result = FirmwareUpgradeResult.SUCCESS;
        } else {
            L.e("prepareRestart firmware procedure already in progress");
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }

        return result;
    }

    // ////////////////////////////////////////////////////////////////////////////

    private void error(Event event) {
        // Only logs the event; the state and all fields are left unchanged.
        L.e("Unexpected event", event, "in state", getState());
    }

    /**
     * Falls back to UNKNOWN when no revision packet is cached. prepareRestart turns any opposite()
     * value other than A_SIDE or B_SIDE into INVALID_TARGET_LOCATION_AB.
     */
    private FirmwareLocation getCurrentFirmwareLocation() {
        FirmwareLocation currentFirmwareLocation;
        synchronized (mMustLock) {
            if (mMustLock.firmwareRevisionPacket != null) {
                currentFirmwareLocation = mMustLock.firmwareRevisionPacket.getCurrentFirmwareLocation();
            } else {
                L.e("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                currentFirmwareLocation = FirmwareLocation.UNKNOWN;
            }
        }
        return currentFirmwareLocation;
    }

    private Observer getFcpObserver() {
        return getObserver();
    }

    private Notifier getNotifier() {
        synchronized (mMustLock) {
            return mMustLock.notifier;
        }
    }

    private State getState() {
        synchronized (mMustLock) {
            return mMustLock.state;
        }
    }

    /**
     * Ends any upgrade. It clears the firmware, download and notifier and records the result, then
     * cancels a pending download outside the lock. Callers report failure through getNotifier()
     * before calling this, because the notifier is null afterwards. Entering READY stops the
     * poller, and the exclusive-mode release passes false, so a failed release is logged rather
     * than thrown.
     */
    private void gotoReadyState(FirmwareUpgradeResult result) {
        L.ie(result.success(), "gotoReadyState", result);

        AsyncFileDownload download;

        synchronized (mMustLock) {
            mMustLock.firmware = null;
            download = mMustLock.firmwareDownload;
            mMustLock.firmwareDownload = null;
            mMustLock.notifier = null;

            mMustLock.lastResult = result;
        }

        if (download != null) {
            download.cancel();
        }

        setState(State.READY);

        GoogleAnalytics.firmwareUpgradeResult(mContext, getObserver().getProductType(), result);

        releaseExclusiveMode(false);
    }

    /**
     * Each poll becomes a timer_tick event. setState restarts it on every change to a non-READY
     * state, and its getPollCountMs value is reported as the upgrade time when flashing succeeds.
     */
    private final Poller mPoller = new Poller(1000) {
        @Override
        protected void onPoll() {
            handleEvent(Event.timer_tick);
        }
    };

    /**
     * The state is read once and the handler runs without the lock. Timer ticks are left out of
     * the verbose log so the periodic polls do not flood it. The return value is null for most
     * events and is only used by upgradeFirmware and cancelFirmwareUpgrade.
     */
    private FirmwareUpgradeResult handleEvent(Event event, Object... data) {
        final State state = getState();
        if (event != Event.timer_tick) {
            L.v("handleEvent", event, "in", state);
        }
        switch (state) {
            case DOWNLOADING:
                return handleEvent_DOWNLOADING(event, data);

            case FLASHING:
                return handleEvent_FLASHING(event, data);

            case INITIALIZING_FLASH:
                return handleEvent_INITIALIZING_FLASH(event, data);

            case READY:
                return handleEvent_READY(event, data);

            case RESTARTING:
                return handleEvent_RESTARTING(event, data);

            case RECONFIRMING_CONNECTION:
                return handleEvent_RECONFIRMING_CONNECTION(event, data);

            default:
                throw new AssertionError();
        }
    }

    private FirmwareUpgradeResult handleEvent_DOWNLOADING(Event event, Object... data) {
        FirmwareUpgradeResult result = null;

        switch (event) {
            case download_progress:
                // The percent comes from onDownloadProgressChanged as a boxed Integer and is
                // unboxed here.
                int progressPercent = (Integer) data[0];
                getNotifier().notifyFirmwareDownloadProgressChanged(progressPercent, false);
                break;

            case timer_tick:
                break;

            case download_complete:
                File targetFile = (File) data[0];

                // Cleared before prepareRestart, so a later gotoReadyState on a failure does not
                // try to cancel a download that has already finished.
                synchronized (mMustLock) {
                    mMustLock.firmwareDownload = null;
                }

                // Takes the same path as READY when the file already exists: download reported as
                // 100 and done, flash progress at 0, exclusive mode requested with assertOnFail
                // true, then the init-transfer request and INITIALIZING_FLASH. The notifier used
                // here is the one checkStoreRestartInfo just created.
                FirmwareUpgradeResult prepareRestartResult = prepareRestart(targetFile);
                if (prepareRestartResult.success()) {
                    getNotifier().notifyFirmwareDownloadProgressChanged(100, true);

                    L.e("Start to flash ");
                    getNotifier().notifyFirmwareFlashProgressChanged(0, false);
                    requestExclusiveMode(true);
                    sendInitTransferRequest();
                    setState(State.INITIALIZING_FLASH);
                } else {
                    // The result is not returned because this event arrives from a download
                    // callback, which has nobody to return it to.
                    L.e("prepareRestart FAILED", prepareRestartResult);
                    getNotifier().notifyFirmwareUpgradeFailed(prepareRestartResult);
                    gotoReadyState(prepareRestartResult);
                }
                break;

            case download_failed:
                FirmwareUpgradeResult failureResult = (FirmwareUpgradeResult) data[0];
                getNotifier().notifyFirmwareUpgradeFailed(failureResult);
                gotoReadyState(failureResult);
                break;

            // gotoReadyState below reads the still-set firmwareDownload and calls cancel on it as
            // well. The USER_CANCELLED returned here is dropped by cancelFirmwareUpgrade.
            case user_cancel:
                AsyncFileDownload download;

                synchronized (mMustLock) {
                    download = mMustLock.firmwareDownload;
                }

                download.cancel();

                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                result = FirmwareUpgradeResult.USER_CANCELLED;
                break;

            case device_connected:
                ignore(event);
                break;

            // gotoReadyState cancels the running download as part of ending the upgrade.
            case device_disconnected:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;

            case confirmation_accepted:
            case confirmation_failed:
            case data_packet_req_rsp:
            case init_transfer_req_rsp:
            case end_transfer_req_rsp:
                error(event);
                break;

            // upgradeFirmware stores this result as the last result without changing the running
            // upgrade.
            case user_upgrade:
                result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;

            default:
                throw new AssertionError(); // Should never happen
        }

        return result;
    }

    private FirmwareUpgradeResult handleEvent_FLASHING(Event event, Object... data) {
        FirmwareUpgradeResult result = null;

        switch (event) {
            // Each data-packet response from the device triggers exactly one further chunk, so
            // flashing proceeds as one write per acknowledgement. When the firmware has no data
            // left, nothing is written and the state stays FLASHING until an end_transfer_req_rsp
            // arrives.
            case data_packet_req_rsp:
                WBFirmware firmware;
                synchronized (mMustLock) {
                    firmware = mMustLock.firmware;
                }
                if (firmware.hasDataToSend()) {
                    Integer flashProgress = sendDataPacket(firmware);
                    // sendDataPacket returns a percentage only for DATA_PACKET opcodes, so block
                    // start and end writes leave the reported progress unchanged.
                    if (flashProgress != null) {
                        getNotifier().notifyFirmwareFlashProgressChanged(flashProgress, false);
                    }
                } else {
                    L.i("firmware has no more data");
                }
                break;

            case end_transfer_req_rsp:
                FCPR_EndTransferPacket endTransferPacket = (FCPR_EndTransferPacket) data[0];
                // The reboot request is written before the response is checked, so it goes out
                // whether the end transfer succeeded or failed.
                sendRebootRequest();

                if (endTransferPacket.successfull()) {

                    // The poller's count is reported as the upgrade time. Before returning to
                    // READY, the notifier gets 100 and done, and the BLE toggler is run with 1000.
                    GoogleAnalytics.firmwareUpgradeTime(mContext, getObserver().getProductType(),
                            mPoller.getPollCountMs());

                    getNotifier().notifyFirmwareFlashProgressChanged(100, true);
                    mBtleToggler.toggle(1000);
                    gotoReadyState(FirmwareUpgradeResult.SUCCESS);
                } else {
                    L.e("FCPR_EndTransferPacket failed");
                    getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                }
                break;

            case user_cancel:
                // Sends a reboot request before failing. The DOWNLOADING and RESTARTING cancel
                // paths send none.
                sendRebootRequest();

                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;

            case device_disconnected:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;

            case device_connected:
            case init_transfer_req_rsp:
            case download_progress:
            case download_complete:
            case download_failed:
            case confirmation_accepted:
            case confirmation_failed:
                error(event);
                break;

            case timer_tick:
                // Logs on every fifth tick (5, 10, 15, and so on). This state has no timeout; only
                // a response, a cancel or a disconnect moves it on.
                long stateTimeSec = iterateStateTimeSec();
                if (stateTimeSec % 5 == 0) {
                    L.i("Still FLASHING...");
                }
                break;

            case user_upgrade:
                result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;

            default:
                throw new AssertionError(); // Should never happen
        }

        return result;
    }

    private FirmwareUpgradeResult handleEvent_INITIALIZING_FLASH(Event event, Object... data) {

        FirmwareUpgradeResult result = null;
        switch (event) {
            case init_transfer_req_rsp:
                // The response packet is delivered by processPacket as data[0].
                FCPR_InitDataTansferPacket initDataPacket = (FCPR_InitDataTansferPacket) data[0];

                WBFirmware firmware;
                synchronized (mMustLock) {
                    firmware = mMustLock.firmware;
                }

                if (initDataPacket.successfull()) {

                    // The bootloader command version is applied to the firmware only when the
                    // response says it is known.
                    if (initDataPacket.isBootloaderCommandVersionKnown()) {
                        L.i("setBootloadCommandVersion",
                                Integer.valueOf(initDataPacket.getBootloaderCommandVersion()));
                        firmware.setBootloadCommandVersion(initDataPacket.getBootloaderCommandVersion());
                    }

                    // When the device reports that it does not support encryption, the observer is
                    // interrupted and the upgrade ends with ENCRYPTED_NOT_SUPPORTED. The early
                    // return stops the first data packet from being sent.
                    if (initDataPacket.isSupportsEncryptionKnown()) {
                        if (!initDataPacket.isSupportsEncryption()) {
                            L.e("device does not support encrypted firmware");
                            getFcpObserver().interupt();
                            getNotifier().notifyFirmwareUpgradeFailed(
                                    FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            gotoReadyState(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            return result;
                        }
                    }

                    // The first chunk is written here without waiting for a data-packet response,
                    // and the progress value it returns is dropped. Later chunks are driven by
                    // data_packet_req_rsp in FLASHING.
                    sendDataPacket(firmware);
                    setState(State.FLASHING);
                } else {
                    // A failed init-transfer response ends the upgrade with DEVICE_ERROR.
                    getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                }
                break;

            case user_cancel:
                // Sends a reboot request before failing, as the FLASHING and
                // RECONFIRMING_CONNECTION cancel paths do.
                sendRebootRequest();

                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;

            case device_disconnected:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;

            case device_connected:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
            case download_progress:
            case download_complete:
            case download_failed:
            case confirmation_accepted:
            case confirmation_failed:
                error(event);
                break;

            case timer_tick:
                // Logs every fifth tick. There is no timeout in this state.
                long stateTimeSec = iterateStateTimeSec();
                if (stateTimeSec % 5 == 0) {
                    L.i("Still INITIALIZING FLASH...");
                }
                break;

            case user_upgrade:
                result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;

            default:
                throw new AssertionError(); // Should never happen
        }

        return result;
    }

    private FirmwareUpgradeResult handleEvent_READY(Event event, Object... data) {
        FirmwareUpgradeResult result = null;

        switch (event) {
            case user_upgrade:
                // Requested with assertOnFail false, so a refusal returns BUSY and leaves the
                // state and the notifier untouched. The later request with assertOnFail true uses
                // the same identifier.
                boolean exclusiveModeOk = requestExclusiveMode(false);

                if (exclusiveModeOk) {
                    FirmwareVersion firmwareVersion = (FirmwareVersion) data[0];
                    File targetFile = firmwareVersion
                            .getDownloadFile(mContext, FirmwareVersion.FirmwareFileType.WFFIRMWARE);

                    // A file already on disk skips DOWNLOADING and goes straight to preparing the
                    // flash.
                    if (targetFile.isFile()) {
                        result = prepareRestart(targetFile);
                        // Same sequence as download_complete in DOWNLOADING. Failures here only
                        // log and return the result, with no notifyFirmwareUpgradeFailed call: the
                        // notifier may not exist yet, and upgradeFirmware stores the result.
                        if (result.success()) {
                            getNotifier().notifyFirmwareDownloadProgressChanged(100, true);

                            L.e("PPPP12345");
                            getNotifier().notifyFirmwareFlashProgressChanged(0, false);
                            requestExclusiveMode(true);
                            sendInitTransferRequest();
                            setState(State.INITIALIZING_FLASH);
                            L.e("RRRR12345");
                        } else {
                            L.e("prepareRestart FAILED", result);
                            // gotoReadyState releases the exclusive mode requested above.
                            // setState(READY) changes nothing, because the state is already READY.
                            gotoReadyState(result);
                        }

                    } else {
                        String url = firmwareVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE);
                        // startDownload writes to the same targetFile that was checked above, so a
                        // later upgrade of the same version finds the file and skips the download.
                        result = startDownload(url, targetFile);
                        if (result.success()) {
                            setState(State.DOWNLOADING);
                        } else {
                            L.e("startDownload FAILED", result);
                            gotoReadyState(result);
                        }
                    }
                } else {
                    // BUSY is returned without calling gotoReadyState, so no exclusive mode is
                    // released and no analytics are sent.
                    result = FirmwareUpgradeResult.BUSY;
                }

                break;

            case timer_tick:
                // A tick is unexpected because the poller is stopped in READY. It is logged and
                // still counted.
                error(event);
                iterateStateTimeSec();
                break;

            // These events need no action when no upgrade is running.
            case device_connected:
            case device_disconnected:
            case user_cancel:
                ignore(event);
                break;

            case data_packet_req_rsp:
            case init_transfer_req_rsp:
            case end_transfer_req_rsp:
            case download_progress:
            case download_complete:
            case download_failed:
            case confirmation_accepted:
            case confirmation_failed:
                error(event);
                break;

            default:
                throw new AssertionError();
        }

        return result;
    }

    private FirmwareUpgradeResult handleEvent_RECONFIRMING_CONNECTION(Event event, Object... data) {

        FirmwareUpgradeResult result = null;
        switch (event) {
            // Exclusive mode was released in RESTARTING before reconfirmation, so it is requested
            // again here with assertOnFail true before the init-transfer request goes out.
            case confirmation_accepted:
                requestExclusiveMode(true);
                sendInitTransferRequest();
                setState(State.INITIALIZING_FLASH);
                break;

            // Both FAILED and REJECTED from the confirmation listener arrive as
            // confirmation_failed and end the upgrade with DEVICE_CONNECTION_ERROR.
            case confirmation_failed:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;

            case user_cancel:
                sendRebootRequest();

                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;

            case device_disconnected:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;

            case timer_tick:
                // Logs every fifth tick. Unlike RESTARTING, this state has no timeout.
                long stateTimeSec = iterateStateTimeSec();
                if (stateTimeSec % 5 == 0) {
                    L.i("Still RECONFIRMING_CONNECTION...");
                }
                break;

            case device_connected:
            case data_packet_req_rsp:
            case init_transfer_req_rsp:
            case end_transfer_req_rsp:
            case download_progress:
            case download_complete:
            case download_failed:
                error(event);
                break;

            case user_upgrade:
                result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;

            default:
                throw new AssertionError(); // Should never happen
        }

        return result;
    }

    private FirmwareUpgradeResult handleEvent_RESTARTING(Event event, Object... data) {
        FirmwareUpgradeResult result = null;

        switch (event) {
            case device_connected:
                // The capability is looked up each time the device connects. When it is present,
                // exclusive mode is released with assertOnFail true, the listener is added and
                // reconfirmation is requested. When it is absent, the init-transfer request is
                // sent at once and exclusive mode is not requested again.
                ConfirmConnection confirmConnectionCapability = (ConfirmConnection) getObserver()
                        .getCurrentCapability(Capability.CapabilityType.ConfirmConnection);

                if (confirmConnectionCapability != null) {
                    releaseExclusiveMode(true);
                    confirmConnectionCapability.addListener(mConfirmConnectionListener);
                    confirmConnectionCapability.requestReconfirmation();
                    setState(State.RECONFIRMING_CONNECTION);
                } else {
                    sendInitTransferRequest();
                    setState(State.INITIALIZING_FLASH);
                }
                break;

            case user_cancel:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;

            case timer_tick:
                // Traced: ticks 1 to 29 only log (at 5, 10, 15, 20 and 25). Tick 30 logs and meets
                // the timeout, so the notifier reports DEVICE_CONNECTION_ERROR and the state
                // returns to READY.
                long stateTimeSec = iterateStateTimeSec();
                if (stateTimeSec % 5 == 0) {
                    L.i("Still RESTARTING...");
                }

                if (stateTimeSec >= RESTARTING_TIMEOUT_SEC) {
                    L.e("TIMEOUT");

                    getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                }
                break;

            // A disconnect does not end the upgrade in this state. Only a connection, a cancel or
            // the timeout move it on.
            case device_disconnected:
                ignore(event);
                break;

            case data_packet_req_rsp:
            case init_transfer_req_rsp:
            case end_transfer_req_rsp:
            case download_progress:
            case download_complete:
            case download_failed:
            case confirmation_accepted:
            case confirmation_failed:
                error(event);
                break;

            case user_upgrade:
                result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;

            default:
                throw new AssertionError(); // Should never happen
        }

        return result;
    }

    private void ignore(Event event) {
        // Logged at debug level, unlike error(), and the state is left unchanged.
        L.d("Ignoring event", event, "in state", getState());
    }

    private long iterateStateTimeSec() {
        // The increment and the read happen under one lock. The first tick after any setState
        // change returns 1.
        synchronized (mMustLock) {
            mMustLock.stateTimeSec += 1;
            return mMustLock.stateTimeSec;
        }
    }

    // Detect and prepare the correct flash action
    private FirmwareUpgradeResult prepareRestart(File targetFile) {
        // Outcomes: not connected gives DEVICE_CONNECTION_ERROR; a bad target side gives
        // INVALID_TARGET_LOCATION_AB; a file that does not parse gives FIRMWARE_PARSE_ERROR; a
        // package with neither firmware variant gives FIRMWARE_MISSING_ERROR. Otherwise the result
        // comes from checkStoreRestartInfo.
        L.i("prepareRestart", targetFile);
        FirmwareUpgradeResult result;

        if (getFcpObserver().isConnected()) {
            FirmwareLocation currentFirmwareLocation = getCurrentFirmwareLocation();
            // The side written is the opposite of the location in the last cached revision packet.
            FirmwareLocation targetFirmwareLocation = currentFirmwareLocation.opposite();

            if (targetFirmwareLocation == FirmwareLocation.A_SIDE
                    || targetFirmwareLocation == FirmwareLocation.B_SIDE) {
                // Tells fromFile which side's image to build from the file.
                final boolean writingOnA = targetFirmwareLocation == FirmwareLocation.A_SIDE;

                WBFirmwarePackage firmwarePackage = WBFirmwarePackage.fromFile(targetFile, writingOnA);

                if (firmwarePackage != null) {

                    L.i("upgradeFirmware package creation from file OK", targetFirmwareLocation);

                    // The encrypted firmware is preferred, with the plain one as the fallback when
                    // the package has none.
                    WBFirmware firmwareToFlash = firmwarePackage.getFirmwareEncrypted();

                    if (firmwareToFlash == null) {
                        L.e("prepareRestart encrypted not found, using plain");
                        firmwareToFlash = firmwarePackage.getFirmwarePlain();
                    }

                    if (firmwareToFlash != null) {
                        result = checkStoreRestartInfo(firmwareToFlash);
                    } else {
                        L.e("prepareRestart neither encrytped not plain firmware found");
                        result = FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
                    }
                } else {
                    L.e("prepareRestart package creation from file FAILED", targetFile);
                    result = FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
                }
            } else {
                L.e("prepareRestart invalid target firmware location",
                        targetFirmwareLocation);
                result = FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
            }
        } else {
            L.e("prepareRestart device is not connected");
            result = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }

        return result;
    }

    private boolean releaseExclusiveMode(boolean assertOnFail) {
        // With assertOnFail true, a failed release throws AssertionError back through handleEvent
        // to whichever caller delivered the event.
        final boolean ok = getCpObserver().getBlteGatt().releaseExclusiveMode(EXCLUSIVE_MODE_ID);
        L.ie(ok, "releaseExclusiveMode assert=", assertOnFail, "ok=", ok);
        if (assertOnFail && !ok)
            throw new AssertionError();
        return ok;
    }

    private boolean requestExclusiveMode(boolean assertOnFail) {
        // Exclusive mode is asked for the FIRMWARE_CONTROL_POINT characteristic type under
        // EXCLUSIVE_MODE_ID. assertOnFail works as in releaseExclusiveMode.
        final boolean ok = getCpObserver().getBlteGatt().requestExclusiveMode(EXCLUSIVE_MODE_ID,
                BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        L.ie(ok, "requestExclusiveMode assert=", assertOnFail, "ok=", ok);
        if (assertOnFail && !ok)
            throw new AssertionError();
        return ok;
    }

    /**
     * Send the next FCP Data Packet to encode the next data chunk
     *
     * @param firmware the firmware supplying the data
     * @return the percentage progress if known, or null if not known.
     */
    private Integer sendDataPacket(WBFirmware firmware) {

        Integer flashProgress = null;

        // A new buffer is used for every chunk, so its position starts at 0. The encoder writes
        // the packet into it and returns the opcode byte.
        ByteBuffer commandPacket = ByteBuffer.allocate(WF_WFCP_MAX_PACKET_SIZE);

        byte opCodeByte = firmware.encodeDataPacket(commandPacket);

        FCP_Packet.FCP_OpCode opCode = FCP_Packet.FCP_OpCode.fromCode(opCodeByte);

        switch (opCode) {
            case DATA_PACKET:
                // Only DATA_PACKET reports a percentage. It then falls through, so it is written
                // the same way as the other three opcodes.
                flashProgress = firmware.blockPercent();
                // NOTE FALL THROUGH *****************************************

            case DATA_BLOCK_START:
            case DATA_BLOCK_END:
            case END_TRANSFER:
                // Copies the bytes the encoder wrote. For example, if the encoder left the
                // position at 14, a 14-byte array is filled from index 0 after the position is
                // reset.
                byte[] commandPacketData = new byte[commandPacket.position()];
                commandPacket.position(0);
                for (int i = 0; i < commandPacketData.length; i++) {
                    commandPacketData[i] = commandPacket.get();
                }

                SetFWUpT();
                // The write is tagged FCP_DataPacket whatever the opcode, and the device's reply
                // to it comes back through processPacket.
                executeWriteCommand(commandPacketData, Packet.Type.FCP_DataPacket);

                break;

            default:
                // For any other opcode nothing is written and null is returned.
                L.e("sendDataPacket unexpected opcode", opCode, opCodeByte);
                break;
        }

        return flashProgress;
    }

    private void sendInitTransferRequest() {
        // Requires mMustLock.firmware, which checkStoreRestartInfo sets. The request encodes the
        // firmware base address, its encrypted byte and the last cached device-info packet.
        L.i("sendInitTransferRequest");

        FCPR_ReadDeviceInfoPacket readDeviceInfoPacket;
        WBFirmware firmware;
        synchronized (mMustLock) {
            readDeviceInfoPacket = mMustLock.readDeviceInfoPacket;
            firmware = mMustLock.firmware;
        }

        byte[] commandPacketData = FCPR_InitDataTansferPacket.encodeRequest(firmware.ulBaseAddress(),
                firmware.getEncryptedByte(), readDeviceInfoPacket);

        executeWriteCommand(commandPacketData, Packet.Type.FCPR_InitDataTansferPacket);
    }

    private void sendRebootRequest() {
        // The request is the single REBOOT opcode byte.
        L.i("sendRebootRequest");
        byte opCodeByte = FCP_Packet.FCP_OpCode.REBOOT.getCode();
        executeWriteCommand(opCodeByte, Packet.Type.FCP_RebootPacket);
    }

    private void setLastResult(FirmwareUpgradeResult result) {
        // Also used by upgradeFirmware to clear the result with null when a start succeeds.
        synchronized (mMustLock) {
            mMustLock.lastResult = result;
        }
    }

    private void setState(final State newState) {
        // Side effects run only on a real change. For example, calling setState(READY) while
        // already READY, as gotoReadyState does after a failed start in READY, keeps the timer
        // count and leaves the poller stopped.
        State prevState;
        boolean stateChanged = false;

        synchronized (mMustLock) {
            prevState = mMustLock.state;
            if (mMustLock.state != newState) {
                stateChanged = true;
                mMustLock.state = newState;
                mMustLock.stateTimeSec = 0;
            }
        }

        if (stateChanged) {

            L.i("setState", prevState, ">>", newState);

            // The logger prefix is set to the new state's name.
            L.setPrefix(newState.toString());

            if (newState == State.READY) {
                mPoller.stop();
            } else {
                mPoller.restart();
            }
        }

    }

    private FirmwareUpgradeResult startDownload(String url, File targetFile) {
        // Download callbacks become events that reach the current state's handler, so completion,
        // failure and progress are acted on only in DOWNLOADING.
        L.i("startDownload", url, targetFile);
        FirmwareUpgradeResult result;

        AsyncFileDownload download = new AsyncFileDownload(url, targetFile, mContext,
                new AsyncFileDownload.Observer() {

                    @Override
                    public void onDownloadComplete(AsyncFileDownload download, File targetFile) {
                        L.i("onDownloadComplete", targetFile);
                        handleEvent(Event.download_complete, targetFile);
                    }

                    @Override
                    public void onDownloadFailed(AsyncFileDownload download,
                                                 AsyncDownload.AsyncDownloadError reason) {
                        L.i("onDownloadFailed", reason);
                        // CONNECTION_ERROR maps to DOWNLOAD_CONNECTION_ERROR and SERVER_ERROR to
                        // DOWNLOAD_SERVER_ERROR. Any other reason throws AssertionError inside the
                        // callback.
                        switch (reason) {
                            case CONNECTION_ERROR:
                                handleEvent(Event.download_failed,
                                        FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                                break;

                            case SERVER_ERROR:
                                handleEvent(Event.download_failed,
                                        FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                                break;

                            default:
                                throw new AssertionError();
                        }
                    }

                    @Override
                    public void onDownloadProgressChanged(AsyncFileDownload download,
                                                          int progressPercent) {
                        L.i("onDownloadProgressChanged", progressPercent);
                        handleEvent(Event.download_progress, progressPercent);
                    }
                });

        boolean goodToGo;
        // The download and a new notifier are stored before begin() is called, so callbacks that
        // fire after begin() find both set.
        synchronized (mMustLock) {
            goodToGo = mMustLock.firmwareDownload == null;
            if (goodToGo) {
                mMustLock.firmwareDownload = download;
                mMustLock.notifier = new Notifier();
            }
        }

        if (goodToGo) {
            if (download.begin().success()) {
                result = FirmwareUpgradeResult.SUCCESS;
            } else {
                L.e("startDownloadthe request to start download FAILED");
                result = FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            L.e("startDownload download already in progress");
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }

        return result;
    }

    @Override
    protected void clearListeners() {
    }

    /**
     * Added to the ConfirmConnection capability when the device reconnects in RESTARTING. It turns
     * the procedure's end states into state-machine events.
     */
    private final ConfirmConnection.Listener mConfirmConnectionListener = new ConfirmConnection.Listener() {

        @Override
        public void onConfirmationProcedureStateChange(ConfirmConnection.State state,
                                                       ConfirmConnection.Error error) {
            L.i("onConfirmationProcedureStateChange", state, error);

            // ACCEPTED becomes confirmation_accepted, and FAILED or REJECTED become
            // confirmation_failed. READY, WAITING_SETUP and WAITING_USER_CONFIRMATION raise no
            // event. The error argument is only logged.
            switch (state) {
                case ACCEPTED:
                    handleEvent(Event.confirmation_accepted);
                    break;
                case FAILED:
                case REJECTED:
                    handleEvent(Event.confirmation_failed);
                    break;
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;

                default:
                    throw new AssertionError();
            }
        }

        // Empty override; user acceptance raises no event here.
        @Override
        public void onUserAccept() {
        }
    };

}
