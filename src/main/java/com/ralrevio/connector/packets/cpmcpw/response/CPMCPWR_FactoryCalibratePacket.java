/*
 * Decodes the factory-calibrate reply into a strain tick count and builds the matching 4-byte
 * request. The request holds the opcode, the two-byte passcode and a one-byte pot tick value.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.Convert;

public class CPMCPWR_FactoryCalibratePacket extends CPMCPWR_Packet {

    private final int mStrainTicks;

    public CPMCPWR_FactoryCalibratePacket(CPMCPWR_RspCode responseCode, byte[] pData) {
        super(Type.CPMCPWR_FactoryCalibratePacket, responseCode);
        // Java evaluates arguments left to right, so the byte at offset 3 is passed first and the
        // byte at offset 4 second. The response code is not checked here, so pData must hold at
        // least 5 bytes for every reply.
        int i =WCPMCP_RESPONSE_PARAMS_OFFSET;
        mStrainTicks = Convert.decode2Bytes(pData[i++], pData[i++]);
    }

    public int getStrainTicks() {
        return mStrainTicks;
    }

    @Override
    public String toString() {
        return "CPMCPWR_FactoryCalibratePacket [mStrainTicks=" + mStrainTicks + ", getResponseCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(final int passcode, byte potTicks) {
        byte[] data = new byte[4];
        int i = 0;
        data[i++] = CPMCPW_OpCode.FACTORY_CALIBRATE.getCode();
        // The passcode goes low byte first. Only its low 16 bits are kept.
        data[i++] = (byte) passcode;
        data[i++] = (byte) (passcode >> 8);
        data[i++] = potTicks;
        return data;
    }

}
