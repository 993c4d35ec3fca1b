/*
 * Decodes the reply to a crank length request and builds that request. On SUCCESS it reads two
 * bytes from offset 3 as tenths of a millimetre and keeps whole millimetres. Any other result code
 * stores -1. encodeRequest returns the single REQUEST_CRANK_LENGTH op code byte.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;
import com.ralrevio.connector.util.Convert;

public class CPMCPSR_GetCrankLengthPacket extends CPMCPSR_Packet {
    private final int crankLengthMilliMeters;

    public CPMCPSR_GetCrankLengthPacket(CPMCPSR_RspCode rspCode, byte[] pData) {
        super(Packet.Type.CPMCPSR_GetCrankLengthPacket, rspCode);
        if (success())
        {
            byte offset = CPMCP_RESPONSE_WF_PARAMS_OFFSET;
            // On success pData must hold at least five bytes, or these reads throw
            // ArrayIndexOutOfBoundsException.
            byte byte1 = pData[offset++];
            byte byte2 = pData[offset++];
            int crankLengthDeciMilliMeters = Convert.decode2Bytes(byte1, byte2);
            // Integer division truncates, so 1725 tenths becomes 172 mm, not 173.
            crankLengthMilliMeters = crankLengthDeciMilliMeters / 10;
        } else {
            // -1 means the sensor reported no crank length.
            crankLengthMilliMeters = -1;
        }
    }

    public int getCrankLengthMm() {
        return crankLengthMilliMeters;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CPMCPSR_RequestCrankLengthPacket");
        builder.append(" [crankLengthMilliMeters=");
        builder.append(this.crankLengthMilliMeters);
        builder.append(", getRspCode()=");
        builder.append(getRspCode());
        builder.append("]");
        return builder.toString();
    }
    
    public static byte[] encodeRequest() {
		byte[] data = new byte[1];
		int pos = 0;
		data[pos++] = CPMCPS_Packet.CPMCPS_OpCode.REQUEST_CRANK_LENGTH.getCode();
		return data;
    }
}
