/*
 * Decodes the backlight level from a device reply and builds the one-byte get request and the
 * two-byte set request.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_BacklightPacket extends DCPR_Packet {
    private final int backlightPercent;

    public DCPR_BacklightPacket(byte[] pData, DCPR_RspCode rspCode) {
        super(Type.DCPR_BacklightPacket, rspCode);
        // The level is read from index 2 of pData only when successfull() is true. Otherwise it
        // stays 0, so isBacklightOn returns false.
        if (successfull()) {
            int ucOffset = 2;
            backlightPercent = Convert.decode1Byte(pData[ucOffset++]);
        } else {
            backlightPercent = 0;
        }
    }

    public int getBacklightPercent() {
        return backlightPercent;
    }

    public boolean isBacklightOn() {
        return backlightPercent > 0;
    }

    @Override
    public String toString() {
        return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeSetRequest(int percent) {
        byte[] data = new byte[2];
        int i = 0;
        data[i++] = DCP_OpCode.SET_BACKLIGHT.getCode();
        // Only the low 8 bits of percent are sent, so 300 goes out as 44.
        data[i++] = (byte) percent;
        return data;
    }

    public static byte[] encodeGetRequest() {
        byte[] data = new byte[1];
        int i = 0;
        data[i++] = DCP_OpCode.GET_BACKLIGHT.getCode();
        return data;
    }
}
