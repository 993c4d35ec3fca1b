/*
 * Decodes the device's date display settings from a reply: date format, time format, first day of
 * the week and watch-face style. It also builds the get and set requests for them. Each setting is
 * a one-byte code, mapped to and from an enum constant through a static table that is filled when
 * that enum initializes. The constructor reads the four codes in a fixed order from index 2 and
 * accepts a payload that ends early. A code with no matching constant, and every setting of a
 * failed reply, becomes null, so callers must handle null from each getter.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;

public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {

    private static final Logger L = new Logger(DCPR_DateDisplayOptionsPacket.class);

    /**
     * Constants are declared out of code order. Decoding and encoding both go through mCode, not
     * ordinal(), so reordering them changes nothing on the wire.
     */
    public enum DisplayDateFormat {

        /** dd-mm-yyyy */
        DD_MM_YYYY(0x02),

        /** dd-mm-yyyy */
        DD_MM_YYYY_2(0x03),

        /** mm-dd-yyyy */
        MM_DD_YYYY(0x01),

        /** yyyy-mm-dd */
        YYYY_MM_DD(0x00);

        /**
         * Filled once when the enum initializes. fromCode returns null for any code with no
         * constant, including the -1 the constructor starts with.
         */
        private static final SparseArray<DisplayDateFormat> VALUES = new SparseArray<>();

        static {
            for (DisplayDateFormat type : DisplayDateFormat.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        private final byte mCode;

        private DisplayDateFormat(int code) {
            this.mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        public static DisplayDateFormat fromCode(int code) {
            return VALUES.get(code);
        }
    }

    public enum DisplayDayOfWeek {
        FRIDAY(0x05),

        MONDAY(0x01),

        SATURDAY(0x06),

        SUNDAY(0x00),

        THURSDAY(0x04),

        TUESDAY(0x02),

        WEDNESDAY(0x03);

        /**
         * Uses the same table pattern, with codes 0 to 6 running from SUNDAY to SATURDAY.
         */
        private static final SparseArray<DisplayDayOfWeek> VALUES = new SparseArray<>();

        static {
            for (DisplayDayOfWeek type : DisplayDayOfWeek.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        private final byte mCode;

        private DisplayDayOfWeek(int code) {
            this.mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        public static DisplayDayOfWeek fromCode(int code) {
            return VALUES.get(code);
        }
    }

    public enum DisplayTimeFormat {

        TWELVE_HOUR(0x00),

        TWENTY_FOUR_HOUR(0x01);

        /**
         * Code 0 is the 12-hour clock and 1 the 24-hour clock. Any other byte decodes to null.
         */
        private static final SparseArray<DisplayTimeFormat> VALUES = new SparseArray<>();

        static {
            for (DisplayTimeFormat type : DisplayTimeFormat.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        private final byte mCode;

        private DisplayTimeFormat(int code) {
            this.mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        public static DisplayTimeFormat fromCode(int code) {
            return VALUES.get(code);
        }
    }

    public enum DisplayWatchFaceStyle {

        ANALOG(0x01),

        DIGITAL(0x00),

        TRADITIONAL(0x02);

        /**
         * Codes 0, 1 and 2 map to DIGITAL, ANALOG and TRADITIONAL. Any other byte decodes to null.
         */
        private static final SparseArray<DisplayWatchFaceStyle> VALUES = new SparseArray<>();

        static {
            for (DisplayWatchFaceStyle type : DisplayWatchFaceStyle.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        private final byte mCode;

        private DisplayWatchFaceStyle(int code) {
            this.mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        public static DisplayWatchFaceStyle fromCode(int code) {
            return VALUES.get(code);
        }
    }

    private final DisplayDateFormat dateFormat;

    private final DisplayTimeFormat timeFormat;

    private final DisplayDayOfWeek startDayOfWeek;

    private final DisplayWatchFaceStyle watchfaceStyle;

    public DCPR_DateDisplayOptionsPacket(byte[] pData, DCPR_RspCode rspCode) {
        super(Type.DCPR_DateDisplayOptionsPacket, rspCode);
        if (successfull()) {
            int ucOffset = 2;
            // -1 matches no constant in any of the four enums, so a code that is never read
            // decodes to null.
            int dateFormatCode = -1;
            int timeFormatCode = -1;
            int startDayOfWeekCode = -1;
            int watchfaceStyleCode = -1;
            try {
                dateFormatCode = Decode.uint8(pData[ucOffset++]);
                timeFormatCode = Decode.uint8(pData[ucOffset++]);
                startDayOfWeekCode = Decode.uint8(pData[ucOffset++]);

                /*
                 * A shorter payload leaves the remaining codes at -1
                 */
                watchfaceStyleCode = Decode.uint8(pData[ucOffset++]);
            } catch (ArrayIndexOutOfBoundsException e) {
                // Catching here keeps the settings already read. With five bytes in pData, indices
                // 2–4 fill the first three codes, and the read at index 5 throws before it
                // assigns, so only watchfaceStyle is null.
                L.e(e.getMessage());
            }
            // The lookups come after the try block, so each final field is assigned exactly once,
            // whether or not reading stopped early.
            dateFormat = DisplayDateFormat.fromCode(dateFormatCode);
            timeFormat = DisplayTimeFormat.fromCode(timeFormatCode);
            startDayOfWeek = DisplayDayOfWeek.fromCode(startDayOfWeekCode);
            watchfaceStyle = DisplayWatchFaceStyle.fromCode(watchfaceStyleCode);
        } else {
            dateFormat = null;
            timeFormat = null;
            startDayOfWeek = null;
            watchfaceStyle = null;
        }
    }

    /**
     * Null on a failed reply or for an unmapped code.
     */
    public DisplayDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * 
     * @return null if not reported by the device
     */
    public DisplayDayOfWeek getStartDayOfWeek() {
        return startDayOfWeek;
    }

    public DisplayTimeFormat getTimeFormat() {
        return timeFormat;
    }

    /**
     * 
     * @return null if not reported by the device
     */
    public DisplayWatchFaceStyle getWatchfaceStyle() {
        return watchfaceStyle;
    }

    @Override
    public String toString() {
        return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat + ", startDayOfWeek=" + startDayOfWeek + ", timeFormat=" + timeFormat + ", watchfaceStyle=" + watchfaceStyle
                + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        byte[] data = new byte[1];
        data[0] = DCP_OpCode.GET_DATE_DISPLAY_OPTIONS.getCode();
        return data;
    }

    public static byte[] encodeSetRequest(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat, DisplayDayOfWeek startDayOfWeek, DisplayWatchFaceStyle watchfaceStyle) {
        // The request is five bytes: the op code, then the date format, time format, start day and
        // watch-face codes, in the order the constructor reads them. Every argument must be
        // non-null, because getCode is called on each.
        byte[] data = new byte[5];
        int i = 0;
        data[i++] = DCP_OpCode.SET_DATE_DISPLAY_OPTIONS.getCode();
        data[i++] = dateFormat.getCode();
        data[i++] = timeFormat.getCode();
        data[i++] = startDayOfWeek.getCode();
        data[i++] = watchfaceStyle.getCode();
        return data;
    }

}
