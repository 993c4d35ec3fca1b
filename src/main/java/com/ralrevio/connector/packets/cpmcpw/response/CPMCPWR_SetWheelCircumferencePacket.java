/*
 * Wraps the trainer's reply to a wheel-circumference command and encodes the circumference in
 * tenths of a millimetre.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

/**
 * An instance of this class represents a CPMCPWR_SetWheelSize response from a trainer.
 */
public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWheelCircumferencePacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetWheelCircumferencePacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetWheelCircumferencePacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Encodes a set wheel circumference request.
     */
    public static byte[] encodeRequest(float fWheelCircumferenceMM) {
     
    	// Multiplying by 10.0 in double arithmetic keeps one decimal place before truncation, so
    	// 2105 mm becomes 21050 (0x523A).
    	int iCirc = WFUtility.USHORT((int)(fWheelCircumferenceMM * 10.0));
		
    	// The bytes are the opcode, then the value low byte first, so 21050 is sent as 0x3A, 0x52.
    	byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_WHEEL_CIRCUMFERENCE.getCode(),(byte)iCirc, (byte)(iCirc>>8)};
		
		return data;
    }
}
