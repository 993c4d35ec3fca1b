/*
 * Wraps the trainer's reply to a set-grade command and builds that command from a float grade.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

/**
 * An instance of this class represents a CPMCPWR_SetGrade response from a trainer.
 */
public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetGradePacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetGradePacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetGradePacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Encodes a set grade request.
     */

    
    public static byte[] encodeRequest(float fGrade) {
    	// The three steps compute (fGrade + 1) * 32768, which maps -1 to 0 and 0 to 32768. A grade
    	// of 0.1 gives 36044.8, which the int cast truncates to 36044.
    	fGrade+=1.0f;
    	fGrade*=65536.0f;
    	fGrade/=2.0f;
    		
        int iResistance = (int) fGrade;
        
    	iResistance = WFUtility.USHORT(iResistance);
        
    	// The value is sent low byte first, so 32768 (0x8000) goes out as {opcode, 0x00, 0x80}.
    	byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_GRADE.getCode(),(byte)iResistance,(byte)(iResistance >> 8)};
        
    	return data;
    }
}
