/*
 * Drives a display peripheral over two BLE GATT characteristics. The control point carries
 * settings such as backlight, visible page, date and time zone, inversion, date and time display
 * options, auto page scroll and sounds. The data-transfer channel uploads, edits and deletes a
 * configuration image. Public calls build small byte commands whose first byte is an opcode and
 * write them. Replies come back as notifications, which onCharacteristicChanged routes to the two
 * process...NotificationResponse methods; these decode the bytes and report to the Delegate. An
 * upload is a chain of steps, each started by the previous reply, and while it runs
 * mIsLoadingConfiguration blocks sound, update and delete calls.
 */
package com.quanotra.fitness;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds on the shared GATT service base class, using its writeCharacteristic and
 * enableCharacteristicNotification calls. All traffic for this service goes through the two
 * characteristics declared below.
 */
public class MGNWFDisplayService extends MGNGattService {
    public static final String UUID = "a026ee02-0a7d-4ab3-97fa-f1500f9feb8b";
    private static final String CHARACTERISTIC_WFD_CONTROLPOINT_UUID = "a026e006-0a7d-4ab3-97fa-f1500f9feb8b";
    private static final String CHARACTERISTIC_WFD_DATATRANSFER_UUID =  "a026e007-0a7d-4ab3-97fa-f1500f9feb8b";

    private static final String TAG = "MGNWFDisplayService";

    /**
     * Control-point opcodes go in byte 0 of each command. A device reply has CP_OPCODE_RESPONSE in
     * byte 0, the opcode it answers in byte 1, a result code in byte 2 and any payload from byte
     * 3. CP_OPCODE_DISPLAY_STATE marks an unsolicited display-state report instead.
     */
    private static final byte    CP_OPCODE_RESPONSE                 = 0x09;
    private static final byte    CP_OPCODE_DISPLAY_STATE            = 0x01;
    private static final byte    CP_OPCODE_SET_BACKLIGHT            = 0x02;
    private static final byte    CP_OPCODE_GET_BACKLIGHT            = 0x05;
    private static final byte    CP_OPCODE_SET_VISIBLE_PAGE         = 0x03;
    private static final byte    CP_OPCODE_GET_VISIBLE_PAGE         = 0x06;
    private static final byte    CP_OPCODE_PLAY_SOUND               = 0x12;
    private static final byte    CP_OPCODE_SET_DATE                 = 0x07;
    private static final byte    CP_OPCODE_GET_DATE                 = 0x08;
    private static final byte    CP_OPCODE_SET_INVERTED             = 0x0A;
    private static final byte    CP_OPCODE_GET_INVERTED             = 0x0B;
    private static final byte    CP_OPCODE_GET_CONFIG_VERSION       = 0x0C;
    private static final byte    CP_OPCODE_SET_AUTO_PAGE_SCROLL     = 0x0D;
    private static final byte    CP_OPCODE_SET_DATE_DISPLAY_OPTION  = 0x0E;
    private static final byte    CP_OPCODE_GET_DATE_DISPLAY_OPTION  = 0x0F;
    private static final byte    CP_OPCODE_SET_SLEEP_ON_DISCONNECT  = 0x10;

    /**
     * Handlers only compare against SUCCESS; any other result code is treated as failure.
     */
    private static final byte    CP_RESPONSECODE_SUCCESS            = 0x01;
    private static final byte    CP_RESPONSECODE_UNKNOWN_OPCODE     = 0x02;
    private static final byte    CP_RESPONSECODE_NOT_SUPPORTED      = 0x03;
    private static final byte    CP_RESPONSECODE_UNSPECIFIED_ERROR  = 0x04;

    /**
     * Data-transfer opcodes. Replies carry DT_OPCODE_RESPONSE (answered opcode in byte 1, result
     * in byte 2) or DT_OPCODE_PACKET_RESP (acknowledged packet index in byte 1).
     */
    private static final byte    DT_OPCODE_INIT_DATA_TRANS          = 0x03;
    private static final byte    DT_OPCODE_DATA_PACKET              = 0x05;
    private static final byte    DT_OPCODE_CONFIG_OPEN              = 0x0A;
    private static final byte    DT_OPCODE_UPDATE_ELEMENT           = 0x0B;
    private static final byte    DT_OPCODE_CONFIG_DELETE            = 0x0C;
    private static final byte    DT_OPCODE_END_DATA_TRANS           = 0x07;
    private static final byte    DT_OPCODE_ABORT_DATA_TRANS         = 0x09;
    private static final byte    DT_OPCODE_RESPONSE                 = 0x01;
    private static final byte    DT_OPCODE_PACKET_RESP              = 0x02;

    /**
     * Result of the second CONFIG_OPEN step meaning the device lacks an image with that digest; it
     * makes the upload go on to a full data transfer.
     */
    private static final byte    DT_RESPONSECODE_CONFIG_NOT_FOUND = 0x09;

    /**
     * These codes also reach onFailedLoadConfiguration. Device result codes are passed on
     * unchanged, while a local send that fails during loading reports UNSPECIFIED_ERROR.
     */
    public static final byte     DT_RESPONSECODE_SUCCESS                 = 0x01;
    public static final byte     DT_RESPONSECODE_UNSPECIFIED_ERROR       = 0x02;
    public static final byte     DT_RESPONSECODE_INIT_DATA_TRANS_FAILED  = 0x03;
    public static final byte     DT_RESPONSECODE_WRONG_STATE             = 0x04;
    public static final byte     DT_RESPONSECODE_OPCODE_NOT_SUPPORTED    = 0x05;
    public static final byte     DT_RESPONSECODE_NOT_READY               = 0x06;

    public static final int     WATCH_FACE_STYLE_DIGITAL                = 0x00;
    public static final int     WATCH_FACE_STYLE_ANALOG                 = 0x01;

    // date formats
    public static final int     DATE_FORMAT_YYYYMMDD      = 0x00;
    public static final int     DATE_FORMAT_MMDDYYYY      = 0x01;
    public static final int     DATE_FORMAT_DDMMYYYY_HYPHEN      = 0x02;
    public static final int     DATE_FORMAT_DDMMYYYY_SLASH      = 0x03;

    // time formats
    public static final int     TIME_FORMAT_HHMMSS_12HOUR = 0x00;
    public static final int     TIME_FORMAT_HHMMSS_24HOUR = 0x01;

    // week days
    public static final int     WEEKDAY_SUNDAY = 0;
    public static final int     WEEKDAY_MONDAY = 1;
    public static final int     WEEKDAY_TUESDAY = 2;
    public static final int     WEEKDAY_WEDNESDAY = 3;
    public static final int     WEEKDAY_THURSDAY = 4;
    public static final int     WEEKDAY_FRIDAY = 5;
    public static final int     WEEKDAY_SATURDAY = 6;

    /**
     * Payload bytes per data packet and the full length of a CONFIG_OPEN command, which is the
     * opcode, a half index and 16 digest bytes.
     */
    private static final int     DT_PACKET_MAXSIZE                  = 18;

    private Delegate            mDelegate = null;

    /**
     * Configuration used to turn page, sound and element names into device keys. It is set as soon
     * as a load starts and cleared by any load error.
     */
    private MGNWFDisplayConfig  mCurConfig = null;
    /**
     * The SHA-256 digest followed by the raw image bytes, which is exactly what the data packets
     * send. It is freed when loading finishes or fails.
     */
    private byte[]              mConfigData = null;
    /**
     * Number of DT_PACKET_MAXSIZE chunks in mConfigData, rounded up, so the last chunk may be
     * shorter.
     */
    private int                 mConfigPacketsCount = 0;
    /**
     * A non-null value means the first CONFIG_OPEN reply is still awaited. It is cleared after
     * that reply, so the next CONFIG_OPEN reply is handled as the second step.
     */
    private byte[]              mConfigSHA256 = null;

    private boolean             mIsLoadingConfiguration = false;
    /**
     * Set by abortLoadConfiguration. Every send... step checks it and refuses, which makes the
     * reply handler end the load through onLoadConfigError.
     */
    private boolean             mTerminateLoadingConfiguration = false;

    /**
     * Last accepted display-state timestamp. It starts at 0, so a report with timestamp 0 is never
     * acted on.
     */
    private int                 mPreDisplayStateTimestamp    = 0;
    /**
     * Starts at -1 so the first report with any page key counts as a page change.
     */
    private int                 mPreDisplayStateDisplayPage  = -1;
    /**
     * Bit mask of button states from the last accepted report. Bit i belongs to button i.
     */
    private int                 mPreDisplayStateButtonStatus = 0;

    /**
     * Callbacks for replies and device events. They are called from the GATT notification and
     * write callbacks, never directly from the public request methods. Each ret flag is true only
     * when the device answered with success.
     */
    public interface Delegate {
        void onFailedLoadConfiguration(int error_code);
        void onStartConfigurationLoading();
        void onProcessConfigurationLoading(int percent);
        void onFinishConfigurationLoading();
        void onConfigurationUpdated(boolean ret);
        void onConfigurationDeleted(boolean ret);
        void onVisiblePageChanged(String page_key);
        void onButtonDown(int button_index);
        void onButtonUp(int button_index);
        void onResponseBackLightValue(boolean ret, int backlight);
        void onResponseVisiblePageChanged(boolean ret, String page_key);
        void onResponseDate(boolean ret, Date date, TimeZone timezone);
        void onResponseDisplayInverted(boolean ret, boolean is_inverted);
        void onResponseSetAutoPageScroll(boolean ret);
        void onResponseDateFormat(boolean ret, int date_format, int time_format, int week_start_day, int watch_face_style);
        void onResponseShouldSleepOnDisconnect(boolean ret, boolean should_sleep);
    }

    /**
     * The command sequence list is handed to the base class unchanged.
     */
    public MGNWFDisplayService(ArrayList<MGNGattService.Command> cmd_seq) {
        super(cmd_seq);
        mType = 2;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public String getUUID() {
        return UUID;
    }

    @Override
    public void terminate() {
    }

    /**
     * Notifications must be on for both characteristics, because every reply to a command and
     * every display-state report arrives as a notification.
     */
    @Override
    public void setGatt(BluetoothGatt gatt) {
        super.setGatt(gatt);

        enableCharacteristicNotification(CHARACTERISTIC_WFD_CONTROLPOINT_UUID,true);
        enableCharacteristicNotification(CHARACTERISTIC_WFD_DATATRANSFER_UUID,true);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // BLE callbacks
    @Override
    public boolean onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        // Routing happens only when the base class accepts the write callback. The written bytes
        // are still in the characteristic, so the handlers read back which opcode was sent.
        boolean ret = super.onCharacteristicWrite(characteristic,status);
        if (ret) {
            String char_uuid_str = characteristic.getUuid().toString();
            if (CHARACTERISTIC_WFD_CONTROLPOINT_UUID.equals(char_uuid_str)) {
                processCPWriteResponse(status, characteristic.getValue());
            } else if (CHARACTERISTIC_WFD_DATATRANSFER_UUID.equals(char_uuid_str)) {
                processDTWriteResponse(status, characteristic.getValue());
            }
        }
        return ret;
    }

    @Override
    public boolean onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Returns true only for this service's two characteristics, which signals to the caller
        // that the change was consumed here.
        super.onCharacteristicChanged(characteristic);
        boolean is_handled = false;
        String char_uuid_str = characteristic.getUuid().toString();
        if (CHARACTERISTIC_WFD_CONTROLPOINT_UUID.equals(char_uuid_str)){
            processCPNotificationResponse(characteristic.getValue());
            is_handled = true;
        } else if (CHARACTERISTIC_WFD_DATATRANSFER_UUID.equals(char_uuid_str)) {
            processDTNotificationResponse(characteristic.getValue());
            is_handled = true;
        }
        return is_handled;
    }

    /**
     * Clears all load state, including mCurConfig. After a failed load, page, sound and update
     * calls fail until a new configuration loads successfully.
     */
    private void onLoadConfigError(int error_code) {
        mIsLoadingConfiguration = false;
        mCurConfig = null;
        mConfigData = null;
        mConfigSHA256 = null;
        if (mDelegate != null) {
            mDelegate.onFailedLoadConfiguration(error_code);
        }
    }

    private void onStartConfigLoading() {
        if (mDelegate != null) {
            mDelegate.onStartConfigurationLoading();
        }
    }

    private void onLoadingConfig(int percent) {
        if (mDelegate != null) {
            mDelegate.onProcessConfigurationLoading(percent);
        }
    }

    /**
     * Keeps mCurConfig so that page, sound and update calls can use the configuration that was
     * just loaded. Only the transfer buffers are freed.
     */
    private void onFinishConfigLoading() {
        mIsLoadingConfiguration = false;
        mConfigData = null;
        mConfigSHA256 = null;
        if (mDelegate != null) {
            mDelegate.onFinishConfigurationLoading();
        }
    }

    private void onConfigUpdated(boolean ret) {
        if (mDelegate != null) {
            mDelegate.onConfigurationUpdated(ret);
        }
    }

    private void onConfigDeleted(boolean ret) {
        if (mDelegate != null) {
            mDelegate.onConfigurationDeleted(ret);
        }
    }

    /**
     * Advances the upload chain. The normal order is CONFIG_OPEN (first half of the digest),
     * CONFIG_OPEN (second half), then either finish or INIT_DATA_TRANS, one DATA_PACKET per
     * acknowledgement, and END_DATA_TRANS. A failed local send at any step ends the load with
     * UNSPECIFIED_ERROR.
     */
    private void processDTNotificationResponse(byte[] response_data) {
        if (response_data == null) {
            Log.e(TAG, "Empty Data Transfer response");
            return;
        }
        byte opcode = response_data[0];
        if (opcode == DT_OPCODE_RESPONSE) {
            byte cmd = response_data[1];
            byte response = response_data[2];
            switch (cmd) {
                // On success, sending packet 0 starts the packet loop. The following packets are
                // each triggered by a PACKET_RESP.
                case DT_OPCODE_INIT_DATA_TRANS:
                    if (response == DT_RESPONSECODE_SUCCESS) {
                        onStartConfigLoading();
                        if (!sendOPDataPacket(0)) {
                            onLoadConfigError(DT_RESPONSECODE_UNSPECIFIED_ERROR);
                        }
                    } else {
                        Log.e(TAG, "INIT DATA TRANS failed: " + response);
                        onLoadConfigError(response);
                    }
                    break;
				// The digest is sent in two halves because one command holds only 16 digest bytes.
				// mConfigSHA256 tells which half this reply answers.
				case DT_OPCODE_CONFIG_OPEN:
                    if (mConfigSHA256 != null) { // Opening configuration
                        if (response == DT_RESPONSECODE_SUCCESS) {
                            if (!sendOPOpenConfig(false)) {
                                onLoadConfigError(DT_RESPONSECODE_UNSPECIFIED_ERROR);
                            }
                        } else {
                            Log.e(TAG, "CONFIG OPEN STEP ONE failed: " + response);
                            onLoadConfigError(response);
                        }
                        // This clears the digest even after the second half was sent successfully,
                        // so the next CONFIG_OPEN reply takes the else branch below.
                        mConfigSHA256 = null;
                    } else {
                        // The device answered the full digest. Success means it already holds this
                        // image, so no data is sent and loading finishes at once.
                        if (response == DT_RESPONSECODE_SUCCESS) {
                            Log.d(TAG, "Device has the config, data transfer complete");
                            onFinishConfigLoading();
                        } else if (response == DT_RESPONSECODE_CONFIG_NOT_FOUND) {
                            Log.d(TAG, "Config not found, continue do data transfer");
                            if (!sendOPInitDataTransfer()) {
                                onLoadConfigError(DT_RESPONSECODE_UNSPECIFIED_ERROR);
                            }
                        } else {
                            Log.e(TAG, "CONFIG OPEN STEP TWO failed: " + response);
                            onLoadConfigError(response);
                        }
                    }
                    break;
                // Packet progress is acknowledged through DT_OPCODE_PACKET_RESP, so here only a
                // failure code matters; a success only logs a warning.
                case DT_OPCODE_DATA_PACKET:
                    if (response != DT_RESPONSECODE_SUCCESS) {
                        Log.e(TAG, "DATA PACKET failed: " + response);
                        onLoadConfigError(response);
                    } else {
                        Log.w(TAG, "Invalid success response for DATA PACKET");
                    }
                    break;
                case DT_OPCODE_END_DATA_TRANS:
                    if (response == DT_RESPONSECODE_SUCCESS) {
                        onFinishConfigLoading();
                    } else {
                        Log.e(TAG, "END DATA TRANS failed: " + response);
                        onLoadConfigError(response);
                    }
                    break;
                default:
                    Log.w(TAG, "Invalid response for command: " + cmd);
                    break;
            }
        } else if (opcode == DT_OPCODE_PACKET_RESP) {
            // The index is read as unsigned (0 to 255). Progress example: with 8 packets, an
            // acknowledgement for index 3 gives (3 + 1) * 100 / 8 = 50 percent.
            int transfered_data_seq = response_data[1] & 0xFF;
            onLoadingConfig((transfered_data_seq + 1) * 100 / mConfigPacketsCount);
            // The acknowledgement for the last index (count - 1) ends the transfer with
            // END_DATA_TRANS instead of sending another packet.
            if (transfered_data_seq >= (mConfigPacketsCount - 1)) {
                if (!sendOPEndDataTransfer()) {
                    onLoadConfigError(DT_RESPONSECODE_UNSPECIFIED_ERROR);
                }
            } else {
                if (!sendOPDataPacket(transfered_data_seq + 1)) {
                    onLoadConfigError(DT_RESPONSECODE_UNSPECIFIED_ERROR);
                }
            }
        }
    }

    /**
     * Update and delete commands get no reply notification, so their outcome is taken from the
     * GATT write status of the written bytes.
     */
    private void processDTWriteResponse(int status, byte[] value) {
        byte opcode = value[0];
        if (opcode == DT_OPCODE_UPDATE_ELEMENT) {
            onConfigUpdated(status == BluetoothGatt.GATT_SUCCESS);
        } else if (opcode == DT_OPCODE_CONFIG_DELETE) {
            onConfigDeleted(status == BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Decodes control-point replies and display-state reports and forwards each result to the
     * matching Delegate callback.
     */
    private void processCPNotificationResponse(byte[] value) {
        if (value == null) {
            Log.e(TAG, "Empty Control Point response");
            return;
        }
        byte opcode = value[0];
        if (opcode == CP_OPCODE_RESPONSE) {
            byte cmd = value[1];
            byte response = value[2];
            switch (cmd) {
                case CP_OPCODE_GET_BACKLIGHT:
                case CP_OPCODE_SET_BACKLIGHT:
                    if (response == CP_RESPONSECODE_SUCCESS) {
                        // The payload byte is widened from a signed byte to int.
                        int backlight_value = value[3];
                        onResponseBacklightValue(true, backlight_value);
                    } else {
                        onResponseBacklightValue(false, 0);
                    }
                    break;
                case CP_OPCODE_GET_VISIBLE_PAGE:
                case CP_OPCODE_SET_VISIBLE_PAGE:
                    // Without a loaded configuration the page number cannot be turned into a name,
                    // so no callback is made at all, not even a failure.
                    if (mCurConfig != null) {
                        if (response == CP_RESPONSECODE_SUCCESS) {
                            int page_key = value[3];
                            String page_key_str = mCurConfig.queryPageKeyStr(page_key);
                            onResponseVisiblePageChanged(true, page_key_str);
                        } else {
                            onResponseVisiblePageChanged(false, null);
                        }
                    }
                    break;
                case CP_OPCODE_PLAY_SOUND:
                    // Sound results are only logged; the Delegate has no callback for them.
                    Log.d(TAG, "Result of playSoundWithKey: " + (response == CP_RESPONSECODE_SUCCESS));
                    break;
                case CP_OPCODE_SET_DATE:
                case CP_OPCODE_GET_DATE:
                    if (response == CP_RESPONSECODE_SUCCESS) {
                        // UTC_time
                        long time = (value[4] & 0x00FF);
                        // Bytes 4 to 7 form a little-endian 32-bit count of seconds. The masks
                        // keep each shifted byte in its own 8-bit lane.
                        time = time | (((value[5] << 8) & 0x0000FF00) & 0x0000FFFF);
                        time = time | (((value[6] << 16) & 0x00FF0000) & 0x00FFFFFF);
                        time = time | (((value[7] << 24) & 0xFF000000) & 0xFFFFFFFF);

                        // Converts seconds to milliseconds and moves the count from the 2001-01-01
                        // GMT base to Java's epoch. This reverses setDate.
                        time = time*1000;
                        time += getBaseTime();

                        // Time_zone_offset
                        int tz_offset = value[8] & 0x000000FF;
                        // Bytes 8 to 11 hold the time zone offset in seconds, little-endian, in
                        // the same layout setDate writes.
                        tz_offset = tz_offset | (((value[9] << 8) & 0x0000FF00) & 0x0000FFFF);
                        tz_offset = tz_offset | (((value[10] << 16) & 0x00FF0000) & 0x00FFFFFF);
                        tz_offset = tz_offset | (((value[11] << 24) & 0xFF000000) & 0xFFFFFFFF);

                        tz_offset = tz_offset * 1000; // in ms
                        // Only the raw offset is known, so the first zone ID with that raw offset
                        // is used. For example, 3600 seconds becomes 3600000 ms, which matches any
                        // zone one hour ahead of GMT. If no ID matches, the default zone is used.
                        String[] tz_ids = TimeZone.getAvailableIDs(tz_offset);
                        TimeZone timezone = null;
                        if (tz_ids != null && tz_ids.length > 0) {
                            timezone = TimeZone.getTimeZone(tz_ids[0]);
                        } else {
                            Log.w(TAG, "Can't find timezone for " + tz_offset + ", use default.");
                            timezone = TimeZone.getDefault();
                        }

                        Date date = new Date(time);
                        onResponseDate(true, date, timezone);
                    } else {
                        onResponseDate(false, null, null);
                    }
                    break;
                case CP_OPCODE_SET_INVERTED:
                case CP_OPCODE_GET_INVERTED:
                    if (response == CP_RESPONSECODE_SUCCESS) {
                        onResponseDisplayInverted(true, value[3] != 0);
                    } else {
                        onResponseDisplayInverted(false, false);
                    }
                    break;
                // A config version reply produces no callback.
                case CP_OPCODE_GET_CONFIG_VERSION:
                    break;
                case CP_OPCODE_SET_AUTO_PAGE_SCROLL:
                    onResponseSetAutoPageScroll(response == CP_RESPONSECODE_SUCCESS);
                    break;
                case CP_OPCODE_SET_DATE_DISPLAY_OPTION:
                case CP_OPCODE_GET_DATE_DISPLAY_OPTION:
                    if (response == CP_RESPONSECODE_SUCCESS) {
                        // The byte order matches setDateFormat: date format, time format, week
                        // start day, watch face style.
                        int date_format = value[3];
                        int time_format = value[4];
                        int week_start_day = value[5];
                        int watch_face_style = value[6];
                        onResponseDateFormat(true, date_format, time_format, week_start_day, watch_face_style);
                    } else {
                        onResponseDateFormat(false, 0, 0, 0, 0);
                    }
                    break;
                case CP_OPCODE_SET_SLEEP_ON_DISCONNECT:
                    if (response == CP_RESPONSECODE_SUCCESS) {
                        boolean should_sleep = value[3] != 0;
                        onResponseShouldSleepOnDisconnect(true, should_sleep);
                    } else {
                        onResponseShouldSleepOnDisconnect(false, false);
                    }
                    break;
                default:
                    Log.w(TAG, "Response for unknown command: " + cmd);
                    break;
            }

        } else if (opcode == CP_OPCODE_DISPLAY_STATE) {
            // Bytes 1 and 2 are a little-endian 16-bit timestamp. A report whose timestamp is not
            // strictly greater than the last accepted one is dropped whole, so repeated or stale
            // reports raise no events.
            int timestamp = (value[1] & 0x00ff) | ((value[2] << 8) & 0x0000ff00);
            if (timestamp > mPreDisplayStateTimestamp) {
                // Byte 3 is the shown page key. Bytes 4 and 5 are the 16-bit little-endian button
                // bit mask.
                int displayed_page_key = value[3];
                int cur_button_status = (value[4] & 0x00ff) | ((value[5] << 8) & 0x0000ff00);
                if (displayed_page_key != mPreDisplayStateDisplayPage && mCurConfig != null) {
                    String new_page_key = mCurConfig.queryPageKeyStr(displayed_page_key);
                    if (new_page_key == null) {
                        Log.e(TAG,"Failed to get page key string from " + displayed_page_key);
                    } else {
                        onVisiblePageChanged(new_page_key);
                    }
                    // The page is recorded even when the name lookup fails, so the same page is
                    // not looked up and reported again.
                    mPreDisplayStateDisplayPage = displayed_page_key;
                }


                if (cur_button_status != mPreDisplayStateButtonStatus) {
                    // XOR leaves only the bits that changed. Example: previous 0b01 and current
                    // 0b10 give changed 0b11. Bit 0 was 1, so onButtonDown(0) is called; bit 1 was
                    // 0, so onButtonUp(1) is called. Only the first BUTTONS_COUNT bits are
                    // checked.
                    int changed = cur_button_status ^ mPreDisplayStateButtonStatus;
                    int buttons_count = MGNWFDisplayConfig.BUTTONS_COUNT;
                    for (int index = 0; index < buttons_count; ++index) {
                        if (((changed >> index) & 0x01) != 0) {
                            int prev_status = (mPreDisplayStateButtonStatus >> index) & 0x01;
                            if (prev_status == 0) { // button up
                                onButtonUp(index);
                            } else { // button down
                                onButtonDown(index);
                            }
                        }
                    }
                    mPreDisplayStateButtonStatus = cur_button_status;
                }
                // The timestamp is recorded only for accepted reports. State saved here is
                // compared against the next report.
                mPreDisplayStateTimestamp = timestamp;
            }
        }
    }

    private void processCPWriteResponse(int status, byte[] value) {

    }

    /**
     * Only the low 8 bits of value are sent. The device answers through onResponseBackLightValue.
     */
    public boolean setBacklight(int value) {
        byte[] cmd = new byte[2];
        cmd[0] = CP_OPCODE_SET_BACKLIGHT;
        cmd[1] = (byte)value;
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    /**
     * Request only; the value comes back later through onResponseBackLightValue.
     */
    public boolean getBacklight() {
        byte[] cmd = new byte[1];
        cmd[0] = CP_OPCODE_GET_BACKLIGHT;
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    /**
     * Sound names are turned into device keys through mCurConfig, so a configuration must be
     * loaded and no load may be running.
     */
    public boolean playSoundWithKey(String key) {
        if (mIsLoadingConfiguration) {
            Log.w(TAG, "Can't play sound when loading configuration");
            return false;
        }
        if (mCurConfig == null) {
            Log.w(TAG, "Configuration not loaded yet");
            return false;
        }

        int sound_key = mCurConfig.querySoundKey(key);
        if (sound_key == -1) {
            Log.e(TAG, "Can't find sound key: " + key);
            return false;
        }

        // Byte 1 is the sound key. Bytes 2 and 3 are fixed values.
        byte[] cmd = new byte[4];
        cmd[0] = CP_OPCODE_PLAY_SOUND;
        cmd[1] = (byte)sound_key;
        cmd[2] = 0x01;
        cmd[3] = 0x00;

        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    /**
     * The device answer goes to onResponseShouldSleepOnDisconnect.
     */
    public boolean setShouldSleepOnDisconnect(boolean shouldSleep) {
        byte[] cmd = new byte[2];
        cmd[0] = CP_OPCODE_SET_SLEEP_ON_DISCONNECT;
        cmd[1] = (byte)(shouldSleep ? 1 : 0);
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    /**
     * Sends 1 or 0. The answer goes to onResponseDisplayInverted.
     */
    public boolean setDisplayInverted(boolean is_inverted) {
        byte[] cmd = new byte[2];
        cmd[0] = CP_OPCODE_SET_INVERTED;
        cmd[1] = (byte)(is_inverted ? 1 : 0);
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    public boolean getDisplayInverted() {
        byte[] cmd = new byte[1];
        cmd[0] = CP_OPCODE_GET_INVERTED;
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    /**
     * The page name is mapped to its numeric key through mCurConfig; -1 means the name is unknown.
     * Only the low 8 bits of timeout are sent. The answer goes to onResponseVisiblePageChanged
     * with the name mapped back.
     */
    public boolean setVisiblePage(String page_key_str, int timeout) {
        if (mCurConfig == null) {
            Log.w(TAG, "Configuration not loaded yet");
            return false;
        }

        int page_key = mCurConfig.queryPageKey(page_key_str);
        if (page_key == -1) {
            Log.w(TAG, "Can't find the page: " + page_key_str);
            return false;
        }

        byte[] cmd = new byte[3];
        cmd[0] = CP_OPCODE_SET_VISIBLE_PAGE;
        cmd[1] = (byte)page_key;
        cmd[2] = (byte)timeout;
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    public boolean getVisiblePage() {
        byte[] cmd = new byte[1];
        cmd[0] = CP_OPCODE_GET_VISIBLE_PAGE;
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    /**
     * Returns the epoch milliseconds of 2001-01-01 00:00:00 GMT, which is 978307200000, the base
     * the device counts time from. If parsing throws, 0 is returned.
     */
    private long getBaseTime() {
        long base_time = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date base_date  = sdf.parse("2001-01-01 00:00:00");
            base_time = base_date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return base_time;
    }

    /**
     * A null time zone falls back to the device default. The offset comes from the zone at this
     * instant, so daylight saving is included.
     */
    public boolean setDate(Date date, TimeZone timezone) {
        if (timezone == null) {
            timezone = TimeZone.getDefault();
        }

        long time = date.getTime();
        int tz_offset = timezone.getOffset(time) / 1000; // in second

        // Example: 2001-01-02 00:00:00 GMT gives 86400 seconds, which is written as the bytes
        // 0x80, 0x51, 0x01, 0x00.
        time = (time - getBaseTime());
        time = time / 1000; // to second

        // Byte 1 stays zero. The time goes in bytes 2 to 5 and the offset in bytes 6 to 9, both
        // little-endian.
        byte[] cmd = new byte[10];
        cmd[0] = CP_OPCODE_SET_DATE;
        // UTC_time
        cmd[2] = (byte)(time & 0xFF);
        cmd[3] = (byte)((time >> 8) & 0xFF);
        cmd[4] = (byte)((time >> 16) & 0xFF);
        cmd[5] = (byte)((time >> 24) & 0xFF);

        // Time_zone_offset
        cmd[6] = (byte)(tz_offset & 0xFF);
        cmd[7] = (byte)((tz_offset >> 8) & 0xFF);
        cmd[8] = (byte)((tz_offset >> 16) & 0xFF);
        cmd[9] = (byte)((tz_offset >> 24) & 0xFF);

        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    public boolean getDate() {
        byte[] cmd = new byte[1];
        cmd[0] = CP_OPCODE_GET_DATE;
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    /**
     * Private request; its reply makes no callback.
     */
    private boolean getConfigVersion() {
        byte[] cmd = new byte[1];
        cmd[0] = CP_OPCODE_GET_CONFIG_VERSION;
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    /**
     * The interval goes in bytes 2 and 3 as 16-bit little-endian, and byte 1 stays zero. The
     * answer goes to onResponseSetAutoPageScroll.
     */
    public boolean setAutoPageScroll(int interval) {
        byte[] cmd = new byte[4];
        cmd[0] = CP_OPCODE_SET_AUTO_PAGE_SCROLL;
        cmd[2] = (byte)(interval & 0xFF);
        cmd[3] = (byte)((interval >> 8)  & 0xFF);
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    /**
     * Each setting is one byte, using the DATE_FORMAT_, TIME_FORMAT_, WEEKDAY_ and
     * WATCH_FACE_STYLE_ constants. The answer goes to onResponseDateFormat.
     */
    public boolean setDateFormat(int date_format, int time_format, int week_start_day, int watch_face_style)
    {
        byte[] cmd = new byte[5];
        cmd[0] = CP_OPCODE_SET_DATE_DISPLAY_OPTION;
        cmd[1] = (byte)date_format;
        cmd[2] = (byte)time_format;
        cmd[3] = (byte)week_start_day;
        cmd[4] = (byte)watch_face_style;
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    public boolean getDateFormat()
    {
        byte[] cmd = new byte[1];
        cmd[0] = CP_OPCODE_GET_DATE_DISPLAY_OPTION;
        return writeCharacteristic(CHARACTERISTIC_WFD_CONTROLPOINT_UUID, cmd, false);
    }

    /**
     * first_time chooses which 16-byte half of the 32-byte digest is sent, and byte 1 tells the
     * device which half it is. A false return makes the caller end the load.
     */
    private boolean sendOPOpenConfig(boolean first_time) {
        if (mConfigSHA256 == null) {
            Log.e(TAG, "Can't send CONFIG OPEN without SHA-256 data");
            return false;
        }

        if (mTerminateLoadingConfiguration) {
            Log.e(TAG, "sendOPOpenConfig is terminated");
            return false;
        }

        byte[] cmd = new byte[DT_PACKET_MAXSIZE];
        cmd[0] = DT_OPCODE_CONFIG_OPEN;
        cmd[1] = (byte)(first_time ? 0 : 1); // [0,15] => 0, [16,31] => 1
        if (first_time) {
            System.arraycopy(mConfigSHA256, 0, cmd, 2, 16); // first 16 of 32 bytes
        } else {
            System.arraycopy(mConfigSHA256, 16, cmd, 2, 16); // last 16 of 32 bytes
        }
        return writeCharacteristic(CHARACTERISTIC_WFD_DATATRANSFER_UUID, cmd, true);
    }

    /**
     * Announces the size of mConfigData, so the 32 digest bytes are counted in it.
     */
    private boolean sendOPInitDataTransfer() {
        if (mConfigData == null) {
            Log.e(TAG, "Can't send INIT DATA TRANSFER without config data");
            return false;
        }

        if (mTerminateLoadingConfiguration) {
            Log.e(TAG, "sendOPInitDataTransfer is terminated");
            return false;
        }

        byte[] cmd = new byte[6];
        cmd[0] = DT_OPCODE_INIT_DATA_TRANS;
        cmd[1] = 0; // Configuration image
        // The size is sent as 16-bit little-endian in bytes 2 and 3, with bytes 4 and 5 zero. Only
        // the low 16 bits of the length are sent.
        cmd[2] = (byte)(mConfigData.length & 0xFF); // Image size Little-endian
        cmd[3] = (byte)((mConfigData.length >> 8) & 0xFF);
        cmd[4] = 0x00;
        cmd[5] = 0x00;
        return writeCharacteristic(CHARACTERISTIC_WFD_DATATRANSFER_UUID, cmd, true);
    }

    /**
     * Sends chunk index of mConfigData as a 20-byte command: opcode, index byte, then up to 18
     * data bytes. Unused bytes of a short last chunk stay zero.
     */
    private boolean sendOPDataPacket(int index) {
        if (mConfigData == null) {
            Log.e(TAG, "Can't send DATA PACKET without config data");
            return false;
        }

        if (mTerminateLoadingConfiguration) {
            Log.e(TAG, "sendOPDataPacket is terminated");
            return false;
        }

        byte[] cmd = new byte[DT_PACKET_MAXSIZE+2];
        cmd[0] = DT_OPCODE_DATA_PACKET;
        cmd[1] = (byte)index;
        if (index < mConfigPacketsCount) {
            // Example: a 132-byte buffer has 8 packets. Index 7 starts at 7 * 18 = 126 and copies
            // 132 % 18 = 6 bytes. When the length divides evenly, the last packet copies a full 18
            // bytes.
            int src_pos = index * (cmd.length - 2);
            int copy_len = cmd.length - 2;
            if (index == (mConfigPacketsCount - 1)) {
                copy_len = (mConfigData.length % (cmd.length - 2)) == 0 ? (cmd.length - 2) : (mConfigData.length % (cmd.length - 2));
            }
            System.arraycopy(mConfigData, src_pos, cmd, 2, copy_len);
            return writeCharacteristic(CHARACTERISTIC_WFD_DATATRANSFER_UUID, cmd, true);
        } else {
            Log.e(TAG, "DATA PACKET: Index exceeded count of packets");
            return false;
        }
    }

    /**
     * Sent after the last packet is acknowledged. A success reply finishes the load through
     * onFinishConfigLoading.
     */
    private boolean sendOPEndDataTransfer() {
        if (mTerminateLoadingConfiguration) {
            Log.e(TAG, "sendOPEndDataTransfer is terminated");
            return false;
        }

        byte[] cmd = new byte[1];
        cmd[0] = DT_OPCODE_END_DATA_TRANS;
        return writeCharacteristic(CHARACTERISTIC_WFD_DATATRANSFER_UUID, cmd, true);
    }

    /**
     * Starts an upload and returns as soon as the first CONFIG_OPEN is written; all later steps
     * are driven by replies. Returns false if a load is already running, the first write fails or
     * SHA-256 is not available.
     */
    public boolean loadConfiguration(MGNWFDisplayConfig config) {
        try {
            if (mIsLoadingConfiguration) {
                Log.w(TAG, "Blocked by loading configuration");
                return false;
            }

            // Clears any earlier abort request so that it does not stop this new load.
            mTerminateLoadingConfiguration = false;

            mCurConfig = config;
            byte[] config_data = config.getData();
            // calculate SHA-256
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(config_data);
            // The digest lets the device tell whether it already holds this exact image, in which
            // case no data is sent.
            mConfigSHA256 = md.digest();

            // The digest is put in front of the image, so the device receives it again as the
            // first 32 bytes of the data.
            mConfigData = new byte[mConfigSHA256.length + config_data.length];
            System.arraycopy(mConfigSHA256, 0, mConfigData, 0, mConfigSHA256.length);
            System.arraycopy(config_data, 0, mConfigData, mConfigSHA256.length, config_data.length);

            // Ceiling division. Example: a 100-byte image gives 132 bytes, and 132 / 18 = 7 with
            // remainder 6, so there are 8 packets.
            mConfigPacketsCount = mConfigData.length / DT_PACKET_MAXSIZE;
            mConfigPacketsCount += ((mConfigData.length % DT_PACKET_MAXSIZE) != 0) ? 1 : 0;

            // If this first write fails, the loading flag stays false, so another load can be
            // started.
            if (!sendOPOpenConfig(true)) {
                return false;
            }

            mIsLoadingConfiguration = true;
            return true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The load does not stop at once. The next send step refuses, and the reply handler then
     * reports a failure and resets the state.
     */
    public void abortLoadConfiguration() {
        mTerminateLoadingConfiguration = true;
    }

    /**
     * Encodes one value and writes a single UPDATE_ELEMENT command for the leading pairs of
     * update_keys, a flat list of (page key, element key) pairs. Only pairs on the first pair's
     * page are taken, as many as fit in one packet. The pairs that were sent are removed from the
     * list, which lets updateConfiguration call this again for the rest.
     */
    private boolean sendOPUpdateElement(ArrayList<Integer> update_keys, Object value) {
        int page_key = update_keys.get(0);
        byte[] value_data = null;
        int value_property = 0;

        // Float and double values are sent as an integer byte plus one decimal digit. For example,
        // 3.75 becomes 3 and (int)(0.75 * 10) = 7.
        if (value instanceof Float || value instanceof Double) {
            float float_value = ((Number)value).floatValue();
            int integer_part = (int)float_value;
            int frac_part = (int)((float_value - integer_part) * 10.0f);
            value_property = 11;
            value_data = new byte[2];
            value_data[0] = (byte)integer_part;
            value_data[1] = (byte)frac_part;
        } else if (value instanceof Integer) {
            int integer_value = ((Integer)value).intValue();
            value_property = 10;
            value_data = new byte[1];
            value_data[0] = (byte)integer_value;
        } else if (value instanceof Boolean) {
            boolean boolean_value = ((Boolean)value).booleanValue();
            value_property = 9;
            value_data = new byte[1];
            value_data[0] = (byte)(boolean_value ? 1 : 0);
        } else if (value instanceof ArrayList) {
            value_property = 1;
            ArrayList<?> frame_values = ((ArrayList<?>)value);
            value_data = new byte[4];
            for (int i = 0; i < 4; ++i) {
                Object frame_value = frame_values.get(i);
                if (frame_value instanceof Integer) {
                    value_data[i] = (byte)((Integer)frame_value).intValue();
                }
            }
        } else if (value instanceof String) {
            value_property = 0;
            byte[] str_data = null;
            try {
                str_data = ((String)value).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
            int str_data_len = str_data.length;
            if (page_key == 0xFF) { // If page_key is 0xFF, the length should be <= 13
                str_data_len = str_data_len > 13 ? 13 : str_data_len;
            } else {
                str_data_len = str_data_len > 14 ? 14 : str_data_len;
            }
            value_data = new byte[1 + str_data_len];
            value_data[0] = (byte)str_data_len;
            System.arraycopy(str_data, 0, value_data, 1, str_data_len);
        } else {
            Log.e(TAG, "Invalid value for Update Element");
            return false;
        }

        int payload_len = 0;
        // One command holds one page. The loop stops at the first pair from another page or the
        // first element that would overflow the packet.
        int element_count = update_keys.size() / 2;
        byte[][] element_info_array = new byte[element_count][];
        int updated_element_count = 0;
        for (int i = 0; i < element_count; ++i) {
            int element_page_key = update_keys.get(i*2);
            int element_key = update_keys.get(i*2+1);
            if (element_page_key != page_key) { // Not the same page
                break;
            }
            byte[] element_info;
            if (page_key == 0xFF) {
                int size = 3 + value_data.length;
                // For page 0xFF each element needs an extra 0x01 byte. Example: the string "Hello"
                // gives value_data of 6 bytes and size 9. The first element fits at payload 0, the
                // next would need payload 9 to be at most 8, so each command carries one element.
                if (payload_len > (DT_PACKET_MAXSIZE - 1 - size)) { // reserve 1 byte for count
                    break;
                }
                element_info = new byte[size];
                element_info[0] = (byte)element_key;
                element_info[1] = 0x01;
                element_info[2] = (byte)value_property;
                System.arraycopy(value_data, 0, element_info, 3, value_data.length);
            } else {
                int size = 2 + value_data.length;
                // Example for another page with an Integer value: size is 3, and elements fit
                // while payload_len is at most 14. That allows 5 elements, giving 15 payload bytes
                // and an 18-byte command.
                if (payload_len > (DT_PACKET_MAXSIZE - 1 - size)) {
                    break;
                }
                element_info = new byte[size];
                element_info[0] = (byte)element_key;
                element_info[1] = (byte)value_property;
                System.arraycopy(value_data, 0, element_info, 2, value_data.length);
            }
            element_info_array[i] = element_info;
            payload_len += element_info.length;
            updated_element_count++;
        }

        // The command is opcode, page key and element count, followed by the packed element
        // entries.
        byte[] cmd = new byte[3 + payload_len];
        int cmd_pos = 0;
        cmd[cmd_pos++] = DT_OPCODE_UPDATE_ELEMENT;
        cmd[cmd_pos++] = (byte)page_key;
        cmd[cmd_pos++] = (byte)updated_element_count;
        for (int i = 0; i < updated_element_count; ++i) {
            // Index 1 is removed before index 0 so that both removals hit the same pair. Removing
            // 0 first would shift the element key away from index 1.
            update_keys.remove(1);
            update_keys.remove(0);
            System.arraycopy(element_info_array[i], 0, cmd, cmd_pos, element_info_array[i].length);
            cmd_pos += element_info_array[i].length;
        }
        return writeCharacteristic(CHARACTERISTIC_WFD_DATATRANSFER_UUID, cmd, false);
    }

    /**
     * Sends as many UPDATE_ELEMENT commands as it takes to cover every pair the key maps to.
     * Returns true only if every write was accepted. The outcome of each write is reported through
     * onConfigurationUpdated.
     */
    public boolean updateConfiguration(String key, Object value) {
        boolean ret = true;
        if (mIsLoadingConfiguration) {
            Log.w(TAG, "Update config blocked by loading configuration");
            return false;
        }

        if (mCurConfig == null) {
            Log.w(TAG, "Configuration not loaded yet");
            return false;
        }

        ArrayList<Integer> update_keys = mCurConfig.queryKey(key);

        if (update_keys == null || update_keys.isEmpty()) {
            Log.e(TAG, "Key " + key + " not found in configuration");
            return false;
        }

        // Each call removes the pairs it sent, so the loop runs until every pair has gone out.
        while (!update_keys.isEmpty()) {
            ret &= sendOPUpdateElement(update_keys, value);
        }

        return ret;
    }

    /**
     * Only a running load blocks this. mCurConfig is kept, and the outcome comes from the write
     * status through onConfigurationDeleted.
     */
    public boolean deleteCurConfiguration() {
        if (mIsLoadingConfiguration) {
            Log.w(TAG, "Delete config blocked by loading configuration");
            return false;
        }

        byte[] cmd = new byte[1];
        cmd[0] = DT_OPCODE_CONFIG_DELETE;
        return writeCharacteristic(CHARACTERISTIC_WFD_DATATRANSFER_UUID, cmd, false);
    }

    /**
     * Each forwarder from here down calls the Delegate method with the same meaning only when a
     * delegate is set; otherwise the event is dropped.
     */
    private void onVisiblePageChanged(String new_page_key) {
        if (mDelegate != null) {
            mDelegate.onVisiblePageChanged(new_page_key);
        }
    }

    private void onButtonDown(int index){
        if (mDelegate != null) {
            mDelegate.onButtonDown(index);
        }
    }

    /**
     * Called when a button's bit goes from 0 to 1 in a display-state report.
     */
    private void onButtonUp(int index){
        if (mDelegate != null) {
            mDelegate.onButtonUp(index);
        }
    }

    private void onResponseBacklightValue(boolean ret, int value){
        if (mDelegate != null) {
            mDelegate.onResponseBackLightValue(ret, value);
        }
    }

    private void onResponseShouldSleepOnDisconnect(boolean ret, boolean shouldSleep){
        if (mDelegate != null) {
            mDelegate.onResponseShouldSleepOnDisconnect(ret, shouldSleep);
        }
    }

    private void onResponseDisplayInverted(boolean ret, boolean is_inverted){
        if (mDelegate != null) {
            mDelegate.onResponseDisplayInverted(ret, is_inverted);
        }
    }

    private void onResponseVisiblePageChanged(boolean ret, String page_key){
        if (mDelegate != null) {
            mDelegate.onResponseVisiblePageChanged(ret, page_key);
        }
    }

    /**
     * On failure both the date and the time zone are null.
     */
    private void onResponseDate(boolean ret, Date date, TimeZone timezone) {
        if (mDelegate != null) {
            mDelegate.onResponseDate(ret, date, timezone);
        }
    }

    private void onResponseSetAutoPageScroll(boolean ret) {
        if (mDelegate != null) {
            mDelegate.onResponseSetAutoPageScroll(ret);
        }
    }


    /**
     * On failure every option value is 0.
     */
    private void onResponseDateFormat(boolean ret, int date_format, int time_format, int week_start_day, int watch_face_style) {
        if (mDelegate != null) {
            mDelegate.onResponseDateFormat(ret, date_format, time_format, week_start_day, watch_face_style);
        }
    }
}
