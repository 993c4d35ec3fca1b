/*
 * Drives a firmware upgrade over Bluetooth LE as a state machine that every public call, poller
 * tick, download callback and packet response feeds into through handleEvent. The upgrade fetches
 * the BIN image if it is not already on disk, splits off its two-byte CRC and asks the device to
 * enter its Nordic DFU mode. Once the DFU characteristics are delivered and the device reconnects,
 * it runs start, init, data streaming and validate exchanges. It then moves through RECOVERING
 * back to READY. All shared session data sits in one MustLock object that is read and written
 * under its own monitor, and each transition goes through setState or a goto_ helper so the poller
 * and elapsed time follow the state.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.Packet.Type;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToNordicDfuModePacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.io.FileReader;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;
import com.ralrevio.connector.util.threading.Poller;

import java.io.File;
import java.util.Arrays;

/** 
 * Responsible for upgrading firmware. 
 */
class FCP_HelperGen3 extends FCP_Helper {

    /**
     * Shared logger; setState rewrites its prefix to the current state name, so log lines after a
     * transition are tagged with the new state.
     */
    private static final Logger L = new Logger(FCP_HelperGen3.class);
    
    /**
     * Inputs to the state machine: public API calls, device connection changes, download
     * callbacks, command responses from processPacket, characteristics from
     * setNordicDfuCharacteristic, and the poller tick.
     */
    private enum Event {
        command_response_received,
        device_disconnected,
        download_complete,
        download_failed,
        download_progress,
        nordic_characteristic_received,
        timer_tick,
        user_cancel,
        user_upgrade,
        device_connected,
        ;
    }

    /**
     * Phases of one upgrade session; READY means no upgrade is in progress, and every other value
     * keeps the poller running.
     */
    private enum State {
        READY,
        DOWNLOADING,
        WAIT_COMMAND_RSP,
        RESTARTING,
        FLASHING,
        WAIT_NORDIC_CHAR,
        RECOVERING,
        ;
    }
    
    /**
     * Firmware image being streamed plus its CRC; ulBytesSent plus ulBytesRemaining always equals
     * pucBuffer.length, since the constructor starts at 0 and length and each FLASHING tick moves
     * the same count from one to the other.
     */
    private static class FlashHelper {
        int ulBytesSent = 0;
        byte[] pucBuffer;
        int ulBytesRemaining;
        byte[] crc;
        
        /**
         * pucBuffer holds the image without the CRC, so its length is the size reported to and
         * checked against the device.
         */
        FlashHelper(byte[] pucBuffer, byte[] crc) {
            this.pucBuffer = pucBuffer;
            ulBytesRemaining = pucBuffer.length;
            this.crc = crc;
        }
    }
    
    /**
     * Session data shared between callers; every read or write of these fields in this class is
     * done inside synchronized (mMustLock), and goto_READY resets them all to null.
     */
    private static class MustLock {
        public Type expectedCommandResponse;
        AsyncFileDownload firmwareDownload;
        public FlashHelper flashHelper;
        
        /**
         * Progress and failure reporter for the current session; it is null in READY, so
         * getNotifier() callers in other states must run before goto_READY clears it.
         */
        Notifier notifier;
        
        /**
         * Null only until the constructor's first setState(READY).
         */
        State state;
        
        /**
         * Whole seconds spent in the current state; setState zeroes it on a change, and
         * iterateStateTimeSec refreshes it from the poller.
         */
        long stateTimeSec;
        
        /**
         * Outcome to report once RECOVERING ends, either on reconnect or on the 30-second timeout;
         * goto_RECOVERING always sets it before entering that state.
         */
        FirmwareUpgradeResult recoveryResult;
        
        /**
         * Result returned by getLastFirmwareResult; upgradeFirmware clears it to null on an
         * accepted request, and goto_READY overwrites it.
         */
        FirmwareUpgradeResult lastResult;

        /**
         * Nordic DFU characteristics stored in WAIT_NORDIC_CHAR; a non-null control point there is
         * what lets device_connected start the DFU exchange.
         */
        BTLECharacteristic dfuControlPointCh;
        
        BTLECharacteristic dfuPacketCh;
    }
    
    private final MustLock mMustLock = new MustLock();
    private final Context mContext;

    /**
     * Tick period outside FLASHING; with it, each tick advances the elapsed-seconds count by about
     * one, which the exact-second checks in RESTARTING and RECOVERING rely on.
     */
    private static final int NORMAL_POLL_PERIOD_MS = 1000;
    
    /**
     * Tick period while streaming; at 20 bytes per 25 ms tick the image goes out at up to 800
     * bytes per second.
     */
    private static final int FLASH_POLL_PERIOD_MS = 25;
    
    /**
     * Sole source of timer_tick events; setState stops it on entering READY and restarts it on
     * entering any other state.
     */
    private final Poller mPoller = new Poller(NORMAL_POLL_PERIOD_MS) {
        @Override
        protected void onPoll() {
            handleEvent(Event.timer_tick);
        }
    };
    
    /**
     * Seconds WAIT_COMMAND_RSP waits for the expected response before recovering with
     * DEVICE_TIMEOUT.
     */
    private static final long WAIT_COMMAND_RSP_TIMEOUT_SEC = 60;
    
    /**
     * Largest slice of the image written to the DFU packet characteristic per FLASHING tick.
     */
    private static final int NORDIC_DFU_MAX_PACKET_SIZE = 20;
    
    /**
     * Seconds WAIT_NORDIC_CHAR waits before recovering with DEVICE_TIMEOUT without an exit-DFU
     * command.
     */
    private static final long WAIT_NORDIC_CHAR_TIMEOUT_SEC = 60;
    
    /**
     * Toggled in RESTARTING and RECOVERING at the 4-second mark after the reboot request sent at 2
     * seconds.
     */
    private final BTLEToggler mBtleToggler;
    
    /**
     * Accepts only a FIRMWARE_CONTROL_POINT characteristic and throws AssertionError otherwise;
     * the first setState moves from null to READY, which stops the poller.
     */
    public FCP_HelperGen3(Observer observer,
            BTLECharacteristic characteristic,
            Context context) {
        super(observer, characteristic);
        mContext = context;
        mBtleToggler = new BTLEToggler(context);
        if (characteristic.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            setState(State.READY);
        } else {
            throw new AssertionError("Incorrect characterisitc type " + characteristic.getType().toString());
        }
    }

    @Override
    public void onDeviceConnected() {
        handleEvent(Event.device_connected);
    }
    
    @Override
    public void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }
        
    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    /**
     * Only the user_upgrade branch of each state handler returns a non-null result, so result is
     * never null here; outside READY it is UPGRADE_ALREADY_IN_PROGRESS.
     */
    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion fwVersion) {
        L.i("upgradeFirmware", fwVersion);
        FirmwareUpgradeResult result = handleEvent(Event.user_upgrade, fwVersion);
        // On a refusal this records the failure. On acceptance it clears any earlier result until
        // goto_READY stores the final outcome.
        if (result.success()) 
            setLastResult(null);
        else
            setLastResult(result);
        return result;
    }

    @Override
    protected void clearListeners() {
        // Don't have any outstanding listeners we need to clear
    }
        
    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (mMustLock) {
            return mMustLock.lastResult;
        }
    }

    /**
     * True in every non-READY state, including RECOVERING while the device is being reset.
     */
    @Override
    public boolean isFirmwareUpgradeInProgress() { 
        return getState() != State.READY;
    }

    /**
     * Returns -1 when no session is active, because goto_READY nulls the notifier. Both progress
     * getters read the same notifier.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        Notifier notifier = getNotifier();
        return (notifier != null) ? notifier.getDownloadProgress() : -1; 
    }
    
    @Override
    public int getFirmwareFlashProgess() {
        Notifier notifier = getNotifier();
        return (notifier != null) ? notifier.getFlashProgress() : -1; 
    }

    /**
     * Forwards only the six response types this state machine handles and drops every other packet
     * without logging it.
     */
    @Override
    public void processPacket(Packet packet) {
        Packet.Type type = packet.getType();
        switch (type) {
        case DFUCPR_InitDfuParamsPacket:
        case DFUCPR_RecieveFirmwareImagePacket:
        case DFUCPR_ReportReceivedSizePacket:
        case DFUCPR_StartDfuPacket:
        case DFUCPR_ValidateFirmwarePacket:
        case FCPR_GoToNordicDfuModePacket:
            L.i("processPacket", packet);
            handleEvent(Event.command_response_received, packet);
            break;
        default:
            break;
        }
    }

    /**
     * Both characteristic types are checked before dispatch, so handlers can cast args[0] and
     * args[1] without checking; a wrong type throws IllegalArgumentException and no event is
     * raised.
     */
    public void setNordicDfuCharacteristic(BTLECharacteristic dfuControlPointCh, BTLECharacteristic dfuPacketCh) {
        L.i("setNordicDfuCharacteristic", dfuControlPointCh, dfuPacketCh);
        
        if (!dfuControlPointCh.isType(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT)) {
            throw new IllegalArgumentException("NORDIC_DFU_CONTROL_POINT characteristic expected");
        }
        
        if (!dfuPacketCh.isType(BTLECharacteristic.Type.NORDIC_DFU_PACKET)) {
            throw new IllegalArgumentException("NORDIC_DFU_PACKET characteristic expected");
        }
        
        // Outside WAIT_NORDIC_CHAR this is unexpected. READY, DOWNLOADING and RECOVERING then send
        // an exit-DFU command on the supplied control point.
        handleEvent(Event.nordic_characteristic_received, dfuControlPointCh, dfuPacketCh);
    }
    
    //========================================================

    private FCP_Helper.Observer getFcpObserver() {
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
     * The state and its timer change together under the lock, while logging and poller start/stop
     * happen after the lock is released. A call with the current state does nothing, so
     * re-entering WAIT_COMMAND_RSP from itself leaves the poller and timer untouched.
     */
    private void setState(State newState) {
        State oldState = null;
        boolean changedState = false;
        synchronized (mMustLock) {
            oldState = mMustLock.state;
            if (mMustLock.state != newState) {
                changedState = true;
                mMustLock.state = newState;
                mMustLock.stateTimeSec = 0;
            }
        }
        if (changedState) {
            L.i("setState", oldState, ">>", newState);
            L.setPrefix(newState.toString());
            // Stopping the poller in READY means no timer_tick reaches handleEvent_READY in the
            // normal flow, so such a tick is logged as an error there.
            if (newState == State.READY) 
                mPoller.stop();
            else
                mPoller.restart();
        }
    }
    
    private void setLastResult(FirmwareUpgradeResult lastResult) {
        synchronized (mMustLock) {
            mMustLock.lastResult = lastResult;
        }
    }

    private void error(Event event) {
        L.e("Unexpected event", event, "in state", getState());
    }

    private void error(Packet packet) {
        L.e("Unexpected packet", packet, "in state", getState(), getExpectedCommandResponse());
    }

    private void ignore(Event event) {
        L.d("Ignoring event", event, "in state", getState());
    }

    private Type getExpectedCommandResponse() {
        synchronized (mMustLock) {
            return mMustLock.expectedCommandResponse;   
        }
    }

    private BTLECharacteristic getDfuControlPointCh() {
        synchronized (mMustLock) {
            return mMustLock.dfuControlPointCh;   
        }
    }

    private BTLECharacteristic getDfuPacketCh() {
        synchronized (mMustLock) {
            return mMustLock.dfuPacketCh;   
        }
    }

    /**
     * Reads the state once under the lock, then dispatches without holding it, so the chosen
     * handler runs for that snapshot even if another caller changes the state meanwhile. args
     * carries the event's payload, whose type depends on the event: a FirmwareVersion, Packet,
     * File, result, progress Integer or two characteristics.
     */
    private FirmwareUpgradeResult handleEvent(Event event, Object ...args) {
        State state = getState();
        
        // Log all events except the tick
        if (event != Event.timer_tick)
            L.v("handleEvent", event, "in", state);
        
        FirmwareUpgradeResult result = null;
        
        switch (state) {
        case READY: result = handleEvent_READY(event, args); break;
        case DOWNLOADING: result = handleEvent_DOWNLOADING(event, args); break;
        case WAIT_COMMAND_RSP: result = handleEvent_WAIT_COMMAND_RSP(event, args); break;
        case RESTARTING: result = handleEvent_RESTARTING(event, args); break;
        case FLASHING: result = handleEvent_FLASHING(event, args); break;
        case WAIT_NORDIC_CHAR: result = handleEvent_WAIT_NORDIC_CHAR(event, args); break;
        case RECOVERING: result = handleEvent_RECOVERING(event, args); break;
        default: throw new AssertionError("Unexpected enum constant " + state);
        }
        
        return result;
    }

    //////////////////////////////////////////// 
    
    private FirmwareUpgradeResult handleEvent_READY(Event event, Object ...args) {
        // Only user_upgrade starts work here. The other events are ignored or logged, apart from
        // stray DFU characteristics, which are answered with exit DFU.
        FirmwareUpgradeResult result = null;
        switch (event) {
        
        case command_response_received:
            error(event);
            break;
            
        case device_disconnected:
            ignore(event);
            break;

        case user_upgrade:
            FirmwareVersion fwVersion = (FirmwareVersion) args[0];

            FlashHelper flashHelper = null;

            // The local BIN file decides the path: when it already exists, the download is skipped
            // and the device is asked at once to switch to Nordic DFU mode.
            File dstFile = fwVersion.getDownloadFile(mContext, FirmwareFileType.BIN);

            if (dstFile.isFile()) {
                
                // Null when the file cannot be read or holds two bytes or fewer, as there would
                // then be no image left after removing the CRC.
                flashHelper = readFirmwareData(dstFile);
                
                if (flashHelper != null) {
                    Notifier notifier = new Notifier();
                    
                    synchronized (mMustLock) {
                        mMustLock.notifier = notifier;
                        mMustLock.flashHelper = flashHelper;
                    }

                    notifier.notifyFirmwareDownloadProgressChanged(100, true);
                    notifier.notifyFirmwareFlashProgressChanged(0, false);

                    // The request goes out on the firmware control point before the wait is armed,
                    // and the FCPR_GoToNordicDfuModePacket response is then handled by
                    // handleEvent_WAIT_COMMAND_RSP.
                    sendGoToNordicDfuModeRequest();
                    goto_WAIT_COMMAND_RSP(Type.FCPR_GoToNordicDfuModePacket);

                    result = FirmwareUpgradeResult.SUCCESS;

                } else {
                    L.e("failed to read bytes from", dstFile);
                    // A fresh Notifier is used because none is stored in READY; goto_READY then
                    // records FIRMWARE_PARSE_ERROR as the last result.
                    new Notifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
                    goto_READY(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
                    ignore(event);
                    result = FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
                }
            } else {
                // startDownload stores the download and a new Notifier. When starting fails,
                // goto_READY cancels and clears whatever it stored.
                String srcUrl = fwVersion.getDownloadUrl(FirmwareFileType.BIN);
                result = startDownload(srcUrl, dstFile);
                if (result.success()) {
                    setState(State.DOWNLOADING);
                } else {
                    L.e("startDownload FAILED", result);
                    goto_READY(result);
                }
            }
            
            break;
            
        case user_cancel:
            ignore(event);
            break;
            
        case timer_tick:
            error(event);
            break;
            
        case download_complete:
        case download_failed:
        case download_progress:
            error(event);
            break;
        
        case device_connected:
            ignore(event);
            break;
            
        case nordic_characteristic_received:
            error(event);
            sendExitDfu((BTLECharacteristic) args[0]);
            break;
        }
        
        return result;
    }
    
    /**
     * Waits for the download callbacks. Success continues exactly as READY does for an existing
     * file, while a failure, disconnect or cancel ends the session with the matching result.
     */
    private FirmwareUpgradeResult handleEvent_DOWNLOADING(Event event, Object ...args) {
        FirmwareUpgradeResult result = null;
        switch (event) {
        
        case device_disconnected:
            getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
            goto_READY(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
            break;
            
        case download_complete:
            File file = (File) args[0];
            
            // The downloaded file goes through the same CRC split as a local file, and the
            // finished download reference is dropped so goto_READY will not cancel it later.
            FlashHelper flashHelper = readFirmwareData(file);
            if (flashHelper != null) {
                synchronized (mMustLock) {
                    mMustLock.firmwareDownload = null;
                    mMustLock.flashHelper = flashHelper;
                }
                Notifier notifier = getNotifier();
                notifier.notifyFirmwareDownloadProgressChanged(100, true);
                notifier.notifyFirmwareFlashProgressChanged(0, false);
                
                sendGoToNordicDfuModeRequest();
                goto_WAIT_COMMAND_RSP(Type.FCPR_GoToNordicDfuModePacket);
                
            } else {
                L.e("failed to read bytes from", file);
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
                goto_READY(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
            }
            break;
            
        case download_failed:
            FirmwareUpgradeResult fwuResult = (FirmwareUpgradeResult) args[0];
            getNotifier().notifyFirmwareUpgradeFailed(fwuResult);
            goto_READY(fwuResult);
            break;
            
        case download_progress:
            Integer progressPercent = (Integer) args[0];
            getNotifier().notifyFirmwareDownloadProgressChanged(progressPercent, false);
            break;
            
        case command_response_received:
            error(event);
            break;
            
        case user_cancel:
            getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
            goto_READY(FirmwareUpgradeResult.USER_CANCELLED);
            break;
            
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
            
        // Elapsed seconds are logged when divisible by 5, so a 12-second download logs at 0, 5 and
        // 10; DOWNLOADING has no timeout of its own.
        case timer_tick:
            long stateTimeSec = iterateStateTimeSec();
            if (stateTimeSec % 5 == 0)
                L.i("Still DOWNLOADING...");
            break;
        
        case device_connected:
            error(event);
            break;
            
        case nordic_characteristic_received:
            error(event);
            sendExitDfu((BTLECharacteristic) args[0]);
            break;
        }
        return result;
    }

    /**
     * Each successful response sends the next request and re-arms the wait, giving the order
     * GoToNordicDfuMode, StartDfu, InitDfuParams, then FLASHING, ReceiveFirmwareImage and
     * Validate. ReportReceivedSize also leads to Validate. A failed response moves to RECOVERING
     * with an exit-DFU command.
     */
    private FirmwareUpgradeResult handleEvent_WAIT_COMMAND_RSP(Event event, Object ...args) {
        FirmwareUpgradeResult result = null;
        
        Type expectedCommandResponse = getExpectedCommandResponse();
        
        switch (event) {
        
        case command_response_received:
            Packet packet = (Packet) args[0];
            // A response of any other type is only logged and the wait continues; its payload is
            // not inspected.
            if (packet.isType(expectedCommandResponse)) {
                
                switch (expectedCommandResponse) {
                case FCPR_GoToNordicDfuModePacket:
                    FCPR_GoToNordicDfuModePacket pgotoNordicDfuModePacket = (FCPR_GoToNordicDfuModePacket) args[0];
                    if (pgotoNordicDfuModePacket.successfull()) {
                        // A successful mode switch leads to RESTARTING, which reboots the device
                        // and toggles Bluetooth before the DFU characteristics are expected.
                        setState(State.RESTARTING);
                    } else {
                        getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                        goto_READY(FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    break;
                    
                case DFUCPR_InitDfuParamsPacket:
                    DFUCPR_InitDfuParamsPacket initDfuParamsPacket = (DFUCPR_InitDfuParamsPacket) packet;
                    if (initDfuParamsPacket.successfull()) {
                        // The image-receive request goes out before the poll period drops to 25
                        // ms, so the first data chunk follows it on the next fast tick.
                        sendReceiveFirmwareImage();
                        
                        L.e("setPollTimeMs", FLASH_POLL_PERIOD_MS);
                        mPoller.setPollTimeMs(FLASH_POLL_PERIOD_MS);

                        setState(State.FLASHING);
                    } else {
                        L.e("initDfuParamsPacket failed");
                        goto_RECOVERING(FirmwareUpgradeResult.DEVICE_ERROR, true);
                    }
                    break;
                    
                case DFUCPR_RecieveFirmwareImagePacket:
                    DFUCPR_RecieveFirmwareImagePacket receiveFirmwarePacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                    if (receiveFirmwarePacket.successfull()) {
                        sendValidateFirmware();
                        // Both this branch and the size-report branch below send the validate
                        // request as soon as they succeed.
                        goto_WAIT_COMMAND_RSP(Type.DFUCPR_ValidateFirmwarePacket);
                        
                    } else {
                        L.e("receiveFirmwarePacket failed");
                        goto_RECOVERING(FirmwareUpgradeResult.DEVICE_ERROR, true);
                    }
                    break;
                    
                case DFUCPR_ReportReceivedSizePacket:
                    DFUCPR_ReportReceivedSizePacket reportReceivedSizePacket = (DFUCPR_ReportReceivedSizePacket) packet;
                    if (reportReceivedSizePacket.successfull()) {
                        
                        long received = reportReceivedSizePacket.getReportedImageSize();
                        
                        int sent;
                        synchronized (mMustLock) {
                            // Compares against the image length without the CRC, the same value
                            // sendImageSize reported; for example, a 1002-byte file gives 1000,
                            // and the device must report 1000.
                            sent = mMustLock.flashHelper.pucBuffer.length;
                        }
                        if (sent == received) {
                            L.i("Firmware size match", sent);
                            
                            sendValidateFirmware();
                            goto_WAIT_COMMAND_RSP(Type.DFUCPR_ValidateFirmwarePacket);
                            
                        } else {
                            L.e("Firmware size mismatch. sent", sent, "received", received);
                            goto_RECOVERING(FirmwareUpgradeResult.DEVICE_ERROR, true);
                        }
                    } else {
                        goto_RECOVERING(FirmwareUpgradeResult.DEVICE_ERROR, true);
                    }
                    break;
                    
                case DFUCPR_StartDfuPacket:
                    DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) args[0];
                    if (startDfuPacket.successfull()) {
                        
                        // The CRC bytes go on the DFU packet characteristic right after the init
                        // request, before the InitDfuParams response is awaited.
                        sendInitDfuParams();
                        
                        byte[] crc;
                        synchronized (mMustLock) {
                            crc = mMustLock.flashHelper.crc;
                        }
                        sendDfuDataPacket(crc);
                        goto_WAIT_COMMAND_RSP(Type.DFUCPR_InitDfuParamsPacket);
                        
                    } else {
                        L.e("startDfuPacket failed");
                        goto_RECOVERING(FirmwareUpgradeResult.DEVICE_ERROR, true);
                    }
                    break;
                    
                case DFUCPR_ValidateFirmwarePacket:
                    DFUCPR_ValidateFirmwarePacket validateFirmwarePacket = (DFUCPR_ValidateFirmwarePacket) packet;
                    if (validateFirmwarePacket.successfull()) {
                        // Validation success still passes through RECOVERING, which sends
                        // activate-and-reset and reports SUCCESS once the device reconnects or 30
                        // seconds pass.
                        goto_RECOVERING(FirmwareUpgradeResult.SUCCESS, true);
                        
                    } else {
                        goto_RECOVERING(FirmwareUpgradeResult.DEVICE_ERROR, true);
                    }
                    break;
                    
                case DFUCP_ExitDfuPacket:
                default:
                    throw new AssertionError("Unexpected command response");
                }
            } else {
                error(packet);
            }
            break;
            
        case device_connected:
        case download_complete:
        case download_failed:
        case download_progress:
            error(event);
            break;
            
        case device_disconnected:
            // A disconnect during any command wait ends the session straight away with
            // DEVICE_CONNECTION_ERROR, without the exit-DFU step that a cancel or timeout gets.
            switch (expectedCommandResponse) {
            case FCPR_GoToNordicDfuModePacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_StartDfuPacket:
            case DFUCPR_ValidateFirmwarePacket:
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                goto_READY(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;
            case DFUCP_ExitDfuPacket:
            default:
                throw new AssertionError("Unexpected command response");
            }
            break;
            
        case user_cancel:
            switch (expectedCommandResponse) {
            case FCPR_GoToNordicDfuModePacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_StartDfuPacket:
            case DFUCPR_ValidateFirmwarePacket:
                // When the mode-switch response is still pending, no DFU control point is stored
                // yet, so the exit-DFU helper only logs that none was found.
                goto_RECOVERING(FirmwareUpgradeResult.USER_CANCELLED, true);
                break;
                
            case DFUCP_ExitDfuPacket:
            default:
                throw new AssertionError("Unexpected command response");
            }
            break;

        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
            
        case timer_tick:
            long stateTimeSec = iterateStateTimeSec();
            // The check also matches at 0 seconds. While waiting for ReceiveFirmwareImage, the
            // request is sent again at 0, 5, 10 and later multiples of 5 until the response or
            // timeout arrives.
            if (stateTimeSec % 5 == 0) {
                L.i("Still WAIT_COMMAND_RSP", expectedCommandResponse, "...");
                if ((expectedCommandResponse == Type.DFUCPR_RecieveFirmwareImagePacket)) {
                    sendReceiveFirmwareImage();
                }
            }
            
            // Uses >= so the timeout still fires if ticks skip past exactly 60 seconds.
            if (stateTimeSec >= WAIT_COMMAND_RSP_TIMEOUT_SEC) {
                L.e("TIMEOUT");
                switch (expectedCommandResponse) {
                case FCPR_GoToNordicDfuModePacket:
                case DFUCPR_InitDfuParamsPacket:
                case DFUCPR_RecieveFirmwareImagePacket:
                case DFUCPR_ReportReceivedSizePacket:
                case DFUCPR_StartDfuPacket:
                case DFUCPR_ValidateFirmwarePacket:
                    goto_RECOVERING(FirmwareUpgradeResult.DEVICE_TIMEOUT, true);
                    break;
                    
                case DFUCP_ExitDfuPacket:
                default:
                    throw new AssertionError("Unexpected command response");
                }
                
            }
            
            break;
            
        case nordic_characteristic_received:
            error(event);
            break;
        }
        
        return result;
    }

    /**
     * Timed by ticks alone. At 2 seconds the reboot request is sent, and at 4 seconds Bluetooth is
     * toggled, after which the machine waits for the DFU characteristics. A cancel sends another
     * reboot and goes straight to READY.
     */
    private FirmwareUpgradeResult handleEvent_RESTARTING(Event event, Object... args) {
        FirmwareUpgradeResult result = null;
        switch (event) {
        
        case device_disconnected:
            ignore(event);
            break;
            
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
            
            
        case download_complete:
        case download_failed:
        case download_progress:
            error(event);
            break;
            
        case timer_tick:
            long stateTimeSec = iterateStateTimeSec();
            // 2s
            if (stateTimeSec == 2) {
                // The device is already switching to DFU mode, so the reboot goes through the
                // firmware control point; 3 is passed to the Bluetooth GATT's setRecoveryTime.
                sendRebootRequest();
                getFcpObserver().getBlteGatt().setRecoveryTime(3);
                
            // 4s    
            } else if (stateTimeSec == 4) {
                L.i("mBtleToggler.toggle()");
                // A failed toggle recovers without exit DFU, because no DFU characteristics have
                // been received at this point.
                boolean ok = mBtleToggler.toggle();
                if (ok) {
                    setState(State.WAIT_NORDIC_CHAR);
                } else {
                    L.e("mBtleToggler.toggle() return false");
                    goto_RECOVERING(FirmwareUpgradeResult.DEVICE_ERROR, false);
                }
            }
            
            break;
        case command_response_received:
        case nordic_characteristic_received:
            error(event);
            break;
            
        case device_connected:
            ignore(event);
            break;
            
        case user_cancel:
            sendRebootRequest();
            getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
            goto_READY(FirmwareUpgradeResult.USER_CANCELLED);
            break;
        }
        
        return result;
    }

    /**
     * Waits for the device to come back after the reset or exit command sent by goto_RECOVERING.
     * Reconnection, or the 30-second timeout, reports recoveryResult and ends in READY. Cancel and
     * further upgrades are refused.
     */
    private FirmwareUpgradeResult handleEvent_RECOVERING(Event event, Object... args) {
        FirmwareUpgradeResult result = null;
        switch (event) {

        case command_response_received:
        case download_complete:
        case download_failed:
        case download_progress:
            error(event);
            break;

        case nordic_characteristic_received:
            error(event);
            sendExitDfu((BTLECharacteristic) args[0]);
            break;

        // SUCCESS is reported as flash progress reaching 100, while any other stored result is
        // reported as a failure.
        case device_connected:
            FirmwareUpgradeResult recoveryResult;
            synchronized (mMustLock) {
                recoveryResult = mMustLock.recoveryResult;
            }
            if (recoveryResult.success()) {
                getNotifier().notifyFirmwareFlashProgressChanged(100, true);
            } else {
                getNotifier().notifyFirmwareUpgradeFailed(recoveryResult);
            }
            goto_READY(recoveryResult);
            break;
            
        case device_disconnected:
            ignore(event);
            break;
            
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
            
        case timer_tick:
            long stateTimeSec = iterateStateTimeSec();
            // As in RESTARTING, a reboot request at 2 seconds and a Bluetooth toggle at 4 seconds
            // try to bring the device back; a failed toggle is only logged.
            if (stateTimeSec == 2) {
                sendRebootRequest();
            } else if (stateTimeSec == 4) {
                L.i("mBtleToggler.toggle()");
                boolean ok = mBtleToggler.toggle();
                if (!ok) {
                    L.e("mBtleToggler.toggle() return false");
                }
            } else if (stateTimeSec == 30) {
                // Ends recovery without a reconnect, reporting the same recoveryResult as the
                // device_connected branch.
                L.e("TIMEOUT waiting for device_connected");
                synchronized (mMustLock) {
                    recoveryResult = mMustLock.recoveryResult;
                }
                if (recoveryResult.success()) {
                    getNotifier().notifyFirmwareFlashProgressChanged(100, true);
                } else {
                    getNotifier().notifyFirmwareUpgradeFailed(recoveryResult);
                }
                goto_READY(recoveryResult);
            }
            break;
            
        case user_cancel:
            ignore(event);
            break;
        }
        return result;
    }

    /**
     * Collects the DFU characteristics and starts the DFU exchange on the next reconnect. It gives
     * up after 60 seconds, and on a cancel it recovers with a reboot instead of exit DFU.
     */
    private FirmwareUpgradeResult handleEvent_WAIT_NORDIC_CHAR(Event event, Object... args) {
        FirmwareUpgradeResult result = null;
        
        switch (event) {
        case command_response_received:
            error(event);
            break;
            
        case device_disconnected:
            ignore(event);
            break;
            
        case download_complete:
        case download_failed:
        case download_progress:
            error(event);
            break;
            
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
            
        case timer_tick:
            long stateTimeSec = iterateStateTimeSec();
            
            if (stateTimeSec % 5 == 0) 
                L.i("Still WAIT_NORDIC_CHAR...");
                        
            if (stateTimeSec >= WAIT_NORDIC_CHAR_TIMEOUT_SEC) {
                L.e("TIMEOUT");
                goto_RECOVERING(FirmwareUpgradeResult.DEVICE_TIMEOUT, false);
            }
            
            break;
            
        case nordic_characteristic_received:
            // The characteristics are only stored here; the exchange waits for device_connected,
            // so both events must arrive, characteristics first.
            BTLECharacteristic dfuControlPointCh = (BTLECharacteristic) args[0];
            BTLECharacteristic dfuPacketCh = (BTLECharacteristic) args[1];

            synchronized (mMustLock) {
                mMustLock.dfuControlPointCh = dfuControlPointCh;
                mMustLock.dfuPacketCh = dfuPacketCh;
            }
            break;
            
            
        case device_connected:
            boolean dfuCharsDelivered;
            long imageSize;
            synchronized (mMustLock) {
                // Only the control point is checked for null; both characteristics are set
                // together from one event.
                dfuCharsDelivered = (mMustLock.dfuControlPointCh != null);
                imageSize = mMustLock.flashHelper.pucBuffer.length;
            }

            L.ie(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);
            if (dfuCharsDelivered) {
                // Start request on the control point, then the image size on the packet
                // characteristic, after which the machine waits for the StartDfu response.
                sendStartDFU();
                sendImageSize(imageSize);
                goto_WAIT_COMMAND_RSP(Type.DFUCPR_StartDfuPacket);
            }  else {
                getNotifier().notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE);
                goto_READY(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE);
            }
            
            break;
            
        case user_cancel:
            // Recovers without exit DFU, using a reboot plus the GATT interupt call instead.
            goto_RECOVERING(FirmwareUpgradeResult.USER_CANCELLED, false);
            break;
            
        }
        return result;
    }

    /**
     * Streams the image one chunk per 25 ms tick. A failed StartDfu or ReceiveFirmwareImage
     * response, a disconnect or a cancel sends exit DFU and moves to RECOVERING. After the last
     * chunk the normal poll period returns and the machine waits for the ReceiveFirmwareImage
     * response.
     */
    private FirmwareUpgradeResult handleEvent_FLASHING(Event event, Object... args) {
        FirmwareUpgradeResult result = null;
        
        switch (event) {
        case command_response_received:
            Packet packet = (Packet) args[0];
            Type type = packet.getType();
            switch (type) {
            
            // Only failures of these two types are acted on; a success or any other type is logged
            // as unexpected.
            case DFUCPR_StartDfuPacket:
                DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) packet;
                if (!startDfuPacket.successfull()) {
                    L.e("startDfuPacket failed");
                    goto_RECOVERING(FirmwareUpgradeResult.DEVICE_ERROR, true);
                } else {
                    error(packet);
                }
                break;
                
            case DFUCPR_RecieveFirmwareImagePacket:
                DFUCPR_RecieveFirmwareImagePacket recieveFirmwareImage = (DFUCPR_RecieveFirmwareImagePacket) packet;
                if (!recieveFirmwareImage.successfull()) {
                    L.e("recieveFirmwareImage failed");
                    goto_RECOVERING(FirmwareUpgradeResult.DEVICE_ERROR, true);
                } else {
                    error(packet);
                }
                break;

            default:
                error(packet);
                break;
            }
            break;

        case download_complete:
        case download_failed:
        case download_progress:
            error(event);
            break;
            
            
        case user_upgrade:
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            break;
            
        case timer_tick:
            iterateStateTimeSec();
            
            FlashHelper fh;
            
            Notifier notifier;
            
            synchronized (mMustLock) {
                fh = mMustLock.flashHelper;
                notifier = mMustLock.notifier;
            }

            // Send the next chunk of at most NORDIC_DFU_MAX_PACKET_SIZE bytes per tick
            if (fh.ulBytesRemaining > 0) {
                // For example, with 1000 bytes the first 50 ticks each send 20; with 13 bytes
                // left, the last tick sends only those 13.
                int thisTime = NORDIC_DFU_MAX_PACKET_SIZE;
                if (fh.ulBytesRemaining <= NORDIC_DFU_MAX_PACKET_SIZE)
                    thisTime = fh.ulBytesRemaining;

                byte[] pucIntBuffer = Arrays.copyOfRange(fh.pucBuffer, fh.ulBytesSent, fh.ulBytesSent + thisTime);
                fh.ulBytesSent += thisTime;
                fh.ulBytesRemaining -= thisTime;

                sendDfuDataPacket(pucIntBuffer);

                // Integer percent of the image sent so far, rounded down: 60 of 1000 bytes gives
                // 6, and the final chunk gives 100.
                int percentProgress = fh.ulBytesSent * 100 / fh.pucBuffer.length;

                notifier.notifyFirmwareFlashProgressChanged(percentProgress, false);
            } 
            
            // Checked again after sending, so the switch to WAIT_COMMAND_RSP happens on the same
            // tick as the last chunk.
            if (fh.ulBytesRemaining == 0) {
                L.i("setPollTimeMs", NORMAL_POLL_PERIOD_MS);
                mPoller.setPollTimeMs(NORMAL_POLL_PERIOD_MS);
                goto_WAIT_COMMAND_RSP(Type.DFUCPR_RecieveFirmwareImagePacket);
            }
            
            break;

        case device_connected:
            error(event);
            break;
            
        case nordic_characteristic_received:
            error(event);
            break;
            
        case device_disconnected:
            goto_RECOVERING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR, true);
            break;
            
        case user_cancel:
            goto_RECOVERING(FirmwareUpgradeResult.USER_CANCELLED, true);
            break;
        
        }
        return result;
    }
    
    //////////////////////////////////////////// 
    
    private void goto_READY(FirmwareUpgradeResult lastResult) {
        // Logs at info level on success and at error level otherwise, then ends the session.
        L.ie(lastResult.success(), "gotoReadyState", lastResult);

        AsyncFileDownload firmwareDownload;

        // Every session field is cleared in one locked step, so no reader sees a mix of old and
        // new values; the download is captured first so it can be cancelled after the lock is
        // released.
        synchronized (mMustLock) {
            firmwareDownload = mMustLock.firmwareDownload;
            mMustLock.firmwareDownload = null;
            mMustLock.notifier = null;
            mMustLock.lastResult = lastResult;
            mMustLock.flashHelper = null;
            mMustLock.dfuControlPointCh = null;
            mMustLock.dfuPacketCh = null;
            mMustLock.recoveryResult = null;
            mMustLock.expectedCommandResponse = null;
        }

        if (firmwareDownload != null)
            firmwareDownload.cancel();

        // Entering READY stops the poller, so no further ticks arrive until the next upgrade.
        setState(State.READY);
        
        // The outcome is sent to the analytics service on every return to READY, including
        // start-up failures raised from READY itself.
        GoogleAnalytics.firmwareUpgradeResult(mContext, getObserver().getProductType(), lastResult);
    }
    
    /**
     * Chooses how to bring the device back. Success sends activate-and-reset, and failure sends
     * exit DFU when a DFU command is under way. Otherwise, a reboot and a GATT interupt(20) are
     * used, as chosen from RESTARTING and WAIT_NORDIC_CHAR.
     */
    private void goto_RECOVERING(FirmwareUpgradeResult lastResult, boolean sendExitDfu) {
        L.i("goto_RECOVERING", lastResult);
        if (lastResult.success()) {
            sendActivateAndReset();
        } else {
            if (sendExitDfu) {
                sendExitDfu();
            } else {
                sendRebootRequest();
                getFcpObserver().getBlteGatt().interupt(20);
            }
        }
        
        // Stored before the state changes, so the RECOVERING handlers always find a result to
        // report.
        synchronized (mMustLock) {
            mMustLock.recoveryResult = lastResult;
        }
        
        setState(State.RECOVERING);
        
        // Resets the period in case FLASHING had shortened it to 25 ms; RECOVERING's 2, 4 and 30
        // second checks assume one-second ticks.
        L.i("setPollTimeMs", NORMAL_POLL_PERIOD_MS);
        mPoller.setPollTimeMs(NORMAL_POLL_PERIOD_MS);
    }
    
    /**
     * The expected type is stored before the state changes, so the first WAIT_COMMAND_RSP event
     * already sees it.
     */
    private void goto_WAIT_COMMAND_RSP(Type expectedCommandResponse) {
        L.i("goto_WAIT_COMMAND_RSP", expectedCommandResponse);
        synchronized (mMustLock) {
            mMustLock.expectedCommandResponse = expectedCommandResponse;
        }
        
        setState(State.WAIT_COMMAND_RSP);
    }
    
    /**
     * Elapsed seconds are derived from the poller's millisecond count with integer division, so
     * 4500 ms gives 4. The value is also written back to stateTimeSec.
     */
    private long iterateStateTimeSec() {
        synchronized (mMustLock) {
            mMustLock.stateTimeSec = mPoller.getPollCountMs() / 1000;
            return mMustLock.stateTimeSec;
        }
    }
                
    //////////////////////////////////////////////   
    
    private FirmwareUpgradeResult startDownload(String resourceUrl, File dstFile) {
        // Builds the download with callbacks that turn completion, failure and progress into
        // state-machine events. The download is registered only when none is already stored.
        L.i("startDownload", resourceUrl, dstFile);
        
        AsyncFileDownload firmwareDownload = new AsyncFileDownload(resourceUrl, dstFile, mContext, new AsyncFileDownload.Observer() {
            
            @Override
            public void onDownloadComplete(AsyncFileDownload sender, File downloadedFile) {
                L.i("onDownloadComplete", downloadedFile);
                handleEvent(Event.download_complete, downloadedFile);
            }
            
            @Override
            public void onDownloadFailed(AsyncFileDownload sender, AsyncDownload.AsyncDownloadError error) {
                L.i("onDownloadFailed", error);
                // Each download error is mapped to its matching upgrade result; any other error
                // constant throws AssertionError inside the callback.
                switch (error) {
                case CONNECTION_ERROR:
                    handleEvent(Event.download_failed, FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                    break;
                    
                case SERVER_ERROR:
                    handleEvent(Event.download_failed, FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                    break;
                    
                default:
                    throw new AssertionError("Unexpected enum constant " + error);
                }
            }
            
            @Override
            public void onDownloadProgressChanged(AsyncFileDownload sender, int progress) {
                L.i("onDownloadProgressChanged", progress);
                handleEvent(Event.download_progress, progress);
            }
        });
        
        boolean goodToGo;
        // The check and the store happen in one locked step, so two overlapping calls cannot both
        // register a download; the refused call gets UPGRADE_ALREADY_IN_PROGRESS.
        synchronized (mMustLock) {
            goodToGo = (mMustLock.firmwareDownload == null);
            if (goodToGo) {
                mMustLock.firmwareDownload = firmwareDownload;
                mMustLock.notifier = new Notifier();
            }
        }
        
        FirmwareUpgradeResult result;
        if (goodToGo) {
            // When begin reports failure, the download stays registered. READY's failure branch
            // then calls goto_READY, which cancels and clears it.
            if (firmwareDownload.begin().success()) {
                result = FirmwareUpgradeResult.SUCCESS;
            } else {
                L.e("startDownload the request to start download FAILED");
                result = FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            L.e("startDownload download already in progress");
            result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;   
        }
        
        return result;
    }
    
    /**
     * Splits a firmware file into image and CRC, returning null when the read fails or the file is
     * too short.
     */
    private static FlashHelper readFirmwareData(File srcFile) {
        L.i("readFirmwareData", srcFile);
        
        byte[] binData = FileReader.readBytes(srcFile);
        FlashHelper flashHelper = null;
        
        // At least three bytes are required, so that one image byte remains; a 1002-byte file
        // yields a 1000-byte image with CRC bytes at indexes 1000 and 1001.
        if (binData != null && binData.length > 2) {
            // The last two bytes of the file hold the CRC
            byte[] crc = new byte[] { binData[binData.length - 2], binData[binData.length - 1] };
            L.i("readFirmwareData CRC", Convert.bytesToHexString(crc));
            
            byte[] firmwData = Arrays.copyOfRange(binData, 0, binData.length - 2);
            flashHelper = new FlashHelper(firmwData, crc);
            
        } else {
            L.e("readFirmwareData file read failed or file empty");
        }
        
        return flashHelper;
    }
    
    ///////////////////////////////////////
    
    private void sendExitDfu() {
        // Uses the stored DFU control point, and only logs when none is stored yet.
        BTLECharacteristic dfuControlPointCh = getDfuControlPointCh();
        if (dfuControlPointCh != null)
            sendExitDfu(dfuControlPointCh);
        else
            L.e("sendExitDfu dfuControlPointCh not found");
    }
    
    /**
     * Takes the characteristic explicitly so stray DFU characteristics can be answered before any
     * are stored.
     */
    private void sendExitDfu(BTLECharacteristic dfuControlPointCh) {
        L.i("sendExitDfu");
        executeWriteCommand(dfuControlPointCh, DFUCP_Packet.DFUCP_OpCode.EXIT_DFU.getCode(), Type.DFUCP_ExitDfuPacket);
    }
    
    /**
     * Control-point requests in this class are sent as single bytes built by the response packet
     * classes, each tagged with the type used for the write.
     */
    private void sendValidateFirmware() {
        L.i("sendValidateFirmware");
        byte payload = DFUCPR_ValidateFirmwarePacket.encodeRequest();
        executeWriteCommand(getDfuControlPointCh(), payload, Type.DFUCPR_ValidateFirmwarePacket);
    }

    /**
     * This request and sendRebootRequest use the inherited overload that has no characteristic
     * argument, unlike the DFU requests, which are written to the stored Nordic DFU
     * characteristics.
     */
    private void sendGoToNordicDfuModeRequest() {
        L.i("sendGoToNordicDfuModeRequest");
        executeWriteCommand(FCP_Packet.FCP_OpCode.GOTO_NORDIC_DFU_MODE.getCode(), Type.FCP_GoToNordicModePacket);
    }
    
    private void sendActivateAndReset() {
        L.i("sendActivateAndReset");
        executeWriteCommand(getDfuControlPointCh(), DFUCP_Packet.DFUCP_OpCode.ACTIVATE_AND_RESET.getCode(), Type.DFUCP_ActivateAndResetPacket);
    }

    private void sendRebootRequest() {
        L.i("sendRebootRequest");
        executeWriteCommand(FCP_Packet.FCP_OpCode.REBOOT.getCode(), Type.FCP_RebootPacket);
    }
    
    /**
     * The start request goes out on the control point, while the image size that follows goes out
     * on the packet characteristic.
     */
    private void sendStartDFU() {
        L.i("sendStartDFU");
        byte payload = DFUCPR_StartDfuPacket.encodeRequest();
        executeWriteCommand(getDfuControlPointCh(), payload, Type.DFUCPR_StartDfuPacket);
    }
    
    private void sendInitDfuParams() {
        L.i("sendInitDfuParams");
        byte payload = DFUCPR_InitDfuParamsPacket.encodeRequest();
        executeWriteCommand(getDfuControlPointCh(), payload, Type.DFUCPR_InitDfuParamsPacket);
    }
    
    /**
     * Carries both the two CRC bytes and each image chunk, all on the DFU packet characteristic.
     */
    private void sendDfuDataPacket(byte[] pucIntBuffer) {
        executeWriteCommand(getDfuPacketCh(), pucIntBuffer, Type.DFU_DataPacket);
    }

    /**
     * The payload is a byte array encoded from the size of the image without its CRC, matching
     * what the later size check compares.
     */
    private void sendImageSize(long imageSize) {
        L.i("sendImageSize", imageSize);
        byte[] payload = DFUCPR_ReportReceivedSizePacket.encodeRequest(imageSize);
        executeWriteCommand(getDfuPacketCh(), payload, Type.DFUCPR_ReportReceivedSizePacket);
    }

    /**
     * Sent once after the init response and again every 5 seconds while its response is pending.
     */
    private void sendReceiveFirmwareImage() {
        L.i("sendReceiveFirmwareImage");
        byte payload = DFUCPR_RecieveFirmwareImagePacket.encodeRequest();
        executeWriteCommand(getDfuControlPointCh(), payload, Type.DFUCPR_RecieveFirmwareImagePacket);
    }
}
