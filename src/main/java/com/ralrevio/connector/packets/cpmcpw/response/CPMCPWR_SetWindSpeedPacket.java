package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

/**
 * An instance of this class represents a CPMCPWR_SetWindSpeed response from a trainer.
 */
public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWindSpeedPacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetWindSpeedPacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetWindSpeedPacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }
    
    
    public static byte[] encodeRequest(float fWindSpeedMPS) {
     
		// Speeds are clamped to ±32.768 m/s before the offset, so that after the shift the lowest
		// speed maps to 0.
		if (fWindSpeedMPS > 32.768)
			fWindSpeedMPS = 32.768f;
		else if (fWindSpeedMPS < -32.768)
			fWindSpeedMPS = -32.768f;
		
		// convert to millimeters/second to make the value a whole number
		fWindSpeedMPS += 32.768f;	//	set 0 to represent -32.768m/s 
		
		// With the 32.768 offset, 0 m/s becomes 32768 mm/s and -32.768 m/s becomes 0.
		int iSpeed = (int)(fWindSpeedMPS * 1000.0);	//	convert to mm/s
		iSpeed = WFUtility.USHORT(iSpeed);

		byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_WIND_SPEED.getCode(),(byte)iSpeed,(byte)(iSpeed>>8)};
		
		return data;
    }
}
