/*
 * Wraps the trainer's reply to a rolling-resistance command and encodes the coefficient as a
 * 16-bit count of ten-thousandths.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

/**
 * An instance of this class represents a CPMCPWR_SetRollingResistance response from a trainer.
 */
public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetRollingResistancePacket(CPMCPWR_RspCode responseCode) {
        super(Packet.Type.CPMCPWR_SetRollingResistancePacket, responseCode);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_SetRollingResistancePacket").append(" [");
        sb.append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Encodes a set rolling resistance request.
     */
    public static byte[] encodeRequest(float fResistanceCoef) {

        // The coefficient is scaled by 10000 and truncated toward zero, so a product of 40.9 is
        // sent as 40. Any precision finer than 0.0001 is lost.
        int iResistance = (int) (fResistanceCoef * 10000.0f);
        
        iResistance = WFUtility.USHORT(iResistance);

        // The command is three bytes: the opcode, then the scaled value low byte first, so 40
        // gives 0x28, 0x00.
        byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF.getCode(), (byte) iResistance, (byte) (iResistance >> 8)};
        
        return data;
        
    }
}
