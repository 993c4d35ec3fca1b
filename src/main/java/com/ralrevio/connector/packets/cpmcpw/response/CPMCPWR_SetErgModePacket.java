package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

/**
 * An instance of this class represents a CPMCPWR_SetErgModePacket response from a trainer.
 */
public class CPMCPWR_SetErgModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetErgModePacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetErgModePacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetErgModePacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Encodes a set ERG mode request.
     */
    public static byte[] encodeRequest(int iPowerWatts) {
        
    	// The target power follows the opcode low byte first, so 250 W gives 0xFA, 0x00. Only the
    	// low 16 bits survive the casts.
    	byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_ERG_MODE.getCode(), (byte) iPowerWatts, (byte)(iPowerWatts>>8)};
        
    	return data;
    }
}
