/*
 * Wraps a device's reply to a set-temperature-slope command and encodes that command with a 16-bit
 * key and a slope in thousandths.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

/**
 * An instance of this class represents a CPMCPWR_SetTempSlope response from a device.
 */
public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetTempSlopePacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetTempSlopePacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetTempSlopePacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    public static byte[] encodeRequest(float slope, int key) {
    
    	// The product is computed in double because 1000.0 is a double literal, then truncated. A
    	// slope of -0.5 gives -500, whose bytes are 0x0C, 0xFE, placed after the key as in the
    	// set-slope request.
    	int ssSlope = (int) (slope * 1000.0);
        byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.SET_TEMP_SLOPE.getCode(), (byte)key, (byte)(key>>8), (byte) ssSlope, (byte)(ssSlope >> 8)};
        return data;
    }
}
