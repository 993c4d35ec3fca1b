/*
 * Wraps the trainer's reply to a standard-mode command and encodes that command with a single
 * level byte.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

/**
 * An instance of this class represents a CPMCPWR_SetStandardModePacket response from a trainer.
 */
public class CPMCPWR_SetStandardModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetStandardModePacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetStandardModePacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetStandardModePacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    public static byte[] encodeRequest(int iLevel) {
    	// Only the low 8 bits of iLevel are sent, so 256 goes out as 0 and 257 as 1. The command
    	// is two bytes long.
    	byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_STANDARD_MODE.getCode(),(byte)iLevel};
        return data;
    }
}
