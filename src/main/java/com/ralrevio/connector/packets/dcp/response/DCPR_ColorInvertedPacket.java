/*
 * Decodes the color-inverted flag from a device reply and builds the get and set requests for it.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

/**
 * DCPR_ColorInvertedPacket.
 */
public class DCPR_ColorInvertedPacket extends DCPR_Packet {
    private final int inverted;

    public DCPR_ColorInvertedPacket(byte[] pData, DCPR_RspCode rspCode) {
        super(Type.DCPR_ColorInvertedPacket, rspCode);
        // The flag byte is read from index 2 only on success. A failed reply leaves it 0, which
        // reads as not inverted.
        if (successfull()) {
            int ucOffset = 2;
            inverted = Convert.decode1Byte(pData[ucOffset++]);
        } else {
            inverted = 0;
        }
    }

    public int getInverted() {
        return inverted;
    }

    public boolean isInverted() {
        // Only the exact value 1 counts as inverted, so a flag byte of 2 gives false.
        return inverted == 1;
    }

    @Override
    public String toString() {
        return "DCPR_InvertedPacket [inverted=" + inverted + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeSetRequest(boolean inverted) {
        byte[] data = new byte[2];
        data[0] = DCP_OpCode.SET_COLOR_INVERTED.getCode();
        // True is encoded as 1 and false as 0, the same values isInverted tests the reply against.
        data[1] = (byte) (inverted ? 1 : 0);
        return data;
    }

    public static byte[] encodeGetRequest() {
        byte[] data = new byte[1];
        data[0] = DCP_OpCode.GET_COLOR_INVERTED.getCode();
        return data;
    }
}
