/*
 * Wraps the trainer's reply to a set-resistance command and encodes that command from a fraction.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

/**
 * An instance of this class represents a CPMCPWR_SetResistanceModePacket response from a trainer.
 */
public class CPMCPWR_SetResistanceModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetResistanceModePacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetResistanceModePacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetResistanceModePacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Encodes a set resistance mode request.
     */

    
    public static byte[] encodeRequest(float fPercentResistance) {
        // The scale is inverted: 0.0 maps to 16383 and 1.0 maps to 0, so a larger input sends a
        // smaller number.
        fPercentResistance = 1.0f - fPercentResistance;
        fPercentResistance *= 16383.0f;
        
        // The cast truncates, so 0.25 gives 0.75 * 16383 = 12287.25, which is sent as 12287
        // (0x2FFF).
        int iResistance = (int) fPercentResistance;
        
        iResistance = WFUtility.USHORT(iResistance);

        // The value bytes go low first, so 12287 becomes {opcode, 0xFF, 0x2F}.
        byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_RESISTANCE_MODE.getCode(), (byte) iResistance, (byte)(iResistance >> 8)};

        return data;
    }
}
