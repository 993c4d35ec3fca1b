/*
 * Wraps the trainer's reply to a sim-mode command and packs three float settings into one
 * seven-byte command.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

/**
 * An instance of this class represents a CPMCPWR_SetSimModePacket response from a trainer.
 */
public class CPMCPWR_SetSimModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetSimModePacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetSimModePacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetSimModePacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }
    
   	
    public static byte[] encodeRequest(float fWeightKG, float fCrr, float fC) {

    	// Weight is scaled by 100 and both coefficients by 1000, each truncated by the int cast,
    	// so 75.5 kg becomes 7550.
    	int iWheelWeight = (int) (fWeightKG*100.0f);
		
    	int iCRR = (int) (fCrr*1000.0f);
    	
    	int iC = (int) (fC * 1000.0f);
		
		iWheelWeight = WFUtility.USHORT(iWheelWeight);
		iCRR 		 = WFUtility.USHORT(iCRR);
		iC 	         = WFUtility.USHORT(iC);
    		
    	// The layout is the opcode, then weight, rolling coefficient and C value, each as two
    	// bytes low first. For example, 7550 (0x1D7E) is sent as 0x7E, 0x1D.
    	byte[] data = {
				CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_SIM_MODE.getCode(),
				
				(byte) iWheelWeight, 
				(byte) (iWheelWeight >> 8), 
				
				(byte) (iCRR), 
				(byte) (iCRR >> 8), 
				
				(byte) (iC),
				(byte) (iC >> 8)			
		};

    	return data;
    }
}
