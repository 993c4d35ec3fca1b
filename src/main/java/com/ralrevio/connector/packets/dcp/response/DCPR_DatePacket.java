package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Date Packet (Opcode 0x08). Response carrying the date and time of the device.
 * 
 */
public class DCPR_DatePacket extends DCPR_Packet {
    // Milliseconds from 1970-01-01 to 2001-01-01 00:00:00 UTC.
    public static final long OFFSET_MS_1970_2001 = 978307200000L;

    private final Calendar date;

    public DCPR_DatePacket(byte[] pData, DCPR_RspCode rspCode) {
        super(Type.DCPR_DatePacket, rspCode);
        if (successfull()) {
            int offset = 2;
            offset++; // skip one byte before the time value
            // The value counts seconds since 2001-01-01 00:00:00 UTC and is scaled to milliseconds
            // here.
            long timeOffsetInMsec = Convert.decode4Bytes(pData[offset++], pData[offset++], pData[offset++], pData[offset++]) * 1000L;
            // The time zone offset is sent in seconds.
            long timeZoneOffsetInMsec = Convert.decode4Bytes(pData[offset++], pData[offset++], pData[offset++], pData[offset++]) * 1000L;

            // The device value already includes any daylight saving in effect, so the zone keeps
            // the default zone's ID but takes that offset alone, with no daylight-saving rules.
            TimeZone timeZone = new SimpleTimeZone((int)timeZoneOffsetInMsec, TimeZone.getDefault().getID());
            date = Calendar.getInstance(timeZone);
            // Shifts the value from the 2001 base to the Java epoch. For example, a device value
            // of 0 gives 978307200000 ms, which is 2001-01-01 UTC.
            date.setTimeInMillis(OFFSET_MS_1970_2001 + timeOffsetInMsec);
        } else {
            date = null;
        }
    }

    public Calendar getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "DCPR_DatePacket [date=" + date + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        byte[] data = new byte[1];
        data[0] = DCP_OpCode.GET_DATE.getCode();
        return data;
    }

    public static byte[] encodeSetRequest(Calendar date) {
        // Converts to seconds since 2001-01-01 UTC. For example, 2001-01-01 00:01:40 UTC gives
        // 100.
        long timeOffsetInSec = (date.getTimeInMillis() - OFFSET_MS_1970_2001) / 1000;
        
        TimeZone timeZone = date.getTimeZone();
        // Uses the zone offset at that instant, including any daylight saving in effect.
        long timeZoneOffsetInSec = timeZone.getOffset(date.getTimeInMillis()) / 1000;
        
        byte[] data = new byte[10];

        int i = 0;
        data[i++] = DCP_OpCode.SET_DATE.getCode();
        data[i++] = (byte) 0x00;

        // Both 32-bit values are written low byte first, making 10 bytes in all with the op code
        // and the zero byte.
        data[i++] = (byte) timeOffsetInSec;
        data[i++] = (byte) (timeOffsetInSec >> 8);
        data[i++] = (byte) (timeOffsetInSec >> 16);
        data[i++] = (byte) (timeOffsetInSec >> 24);
        
        data[i++] = (byte) timeZoneOffsetInSec;
        data[i++] = (byte) (timeZoneOffsetInSec >> 8);
        data[i++] = (byte) (timeZoneOffsetInSec >> 16);
        data[i++] = (byte) (timeZoneOffsetInSec >> 24);
        
        return data;
    }
}
