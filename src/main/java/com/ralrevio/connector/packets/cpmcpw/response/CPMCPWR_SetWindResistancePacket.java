/*
 * Wraps the trainer's reply to a wind-resistance command and encodes the C value in thousandths as
 * a 16-bit field.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

/**
 * An instance of this class represents a CPMCPWR_SetWindResistance response from a trainer.
 */
public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWindResistancePacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetWindResistancePacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetWindResistancePacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Encodes a set wind resistance request.
     */
    public static byte[] encodeRequest(float fC) {

    	// The value is scaled by 1000 and truncated toward zero, so 0.5 becomes 500 (0x01F4).
    	int usC = (int) (fC*1000.0f);
    	
    	usC = WFUtility.USHORT(usC);
    	
    	// The command is three bytes: the opcode, then the value low byte first, so 500 is sent as
    	// 0xF4, 0x01.
    	byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_C.getCode(),(byte)usC, (byte)(usC>>8)};
    	return data;
    }
}
