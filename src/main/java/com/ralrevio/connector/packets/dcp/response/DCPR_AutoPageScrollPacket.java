/*
 * Builds the four-byte set-auto-page-scroll request and wraps the device's reply, which keeps only
 * its response code.
 */
package com.ralrevio.connector.packets.dcp.response;

/**
 * Packet indicating response from Device to an <b>Auto Page Scroll</b> request.
 * 
 */
public class DCPR_AutoPageScrollPacket extends DCPR_Packet {

    public DCPR_AutoPageScrollPacket(byte[] pData, DCPR_RspCode rspCode) {
        super(Type.DCPR_AutoPageScrollPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DCPR_AutoPageScrollPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(int delayMs) {
        // Only two bytes carry the delay, so it must fit in 16 bits.
        if (delayMs < 0 || delayMs > 0xFFFF) {
            throw new IllegalArgumentException("arg must be between 0 and 0xFFFF");
        }
        byte[] data = new byte[4];
        int i = 0;
        data[i++] = DCP_OpCode.SET_AUTO_PAGE_SCROLL.getCode();
        // Byte 1 is always zero. The delay follows low byte first, so 1000 (0x03E8) goes out as
        // 0xE8, 0x03.
        data[i++] = (byte ) 0x00;
        data[i++] = (byte ) delayMs;
        data[i++] = (byte ) (delayMs >> 8);
        return data;
    }

}
