/*
 * Wraps a device's reply to a set-slope command and encodes that command with a 16-bit key and a
 * scaled slope.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

/**
 * An instance of this class represents a CPMCPWR_SetSlope response from a device.
 */
public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetSlopePacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetSlopePacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetSlopePacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    public static byte[] encodeRequest(float slope, int key) {
        
        // The slope is sent in thousandths and truncated, so 1.5 becomes 1500 (0x05DC).
        int ssSlope = (int) (slope * 1000.0f);
        ssSlope = WFUtility.USHORT(ssSlope);
        // The key comes before the slope, each low byte first, so slope 1.5 gives {opcode, key
        // low, key high, 0xDC, 0x05}.
        byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.SET_SLOPE.getCode(), (byte)key, (byte)(key>>8), (byte) ssSlope, (byte)(ssSlope >> 8)};
        return data;
    }
}
