/*
 * Turns a trainer's mode reply into a BikeTrainer.BikeTrainerMode and supplies the single opcode
 * byte that requests it.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.Convert;

/**
 * An instance of this class represents a CPMCPWR_ReadModePacket response from a trainer.
 */
public class CPMCPWR_ReadModePacket extends CPMCPWR_Packet {

    
	/**
	 * This is null when the trainer reported a code outside 0x00..0x05, so callers of
	 * getBikeTrainerMode must handle null.
	 */
	private final BikeTrainer.BikeTrainerMode bikeTrainerMode;

    public CPMCPWR_ReadModePacket(CPMCPWR_RspCode responseCode, byte[] payload) {
        super(Packet.Type.CPMCPWR_ReadModePacket, responseCode);
        
        // Only index 3 is read, so the payload needs at least 4 bytes.
        int i = 3;
        int mode = Convert.decode1Byte(payload[i++]);
        
        switch (mode) {
		case 0x00:		bikeTrainerMode = BikeTrainer.BikeTrainerMode.NONE; 		break;
		case 0x01:		bikeTrainerMode = BikeTrainer.BikeTrainerMode.STANDARD;  	break;
		case 0x02:		bikeTrainerMode = BikeTrainer.BikeTrainerMode.ERG;			break;
		case 0x03:		bikeTrainerMode = BikeTrainer.BikeTrainerMode.SIM;			break;
		case 0x04:		bikeTrainerMode = BikeTrainer.BikeTrainerMode.RESISTANCE;	break;
		case 0x05:		bikeTrainerMode = BikeTrainer.BikeTrainerMode.FTP;			break;
		// Any other code, such as 0x06, leaves the mode null rather than throwing, so an
		// unrecognised reply still builds a packet.
		default:		bikeTrainerMode = null;
		}
    }

    /**
     * @return the bikeTrainerMode as reported by the trainer, or null if the mode is unknown.
     */
    public BikeTrainer.BikeTrainerMode getBikeTrainerMode() {
        return bikeTrainerMode;
    }
    
    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_ReadModePacket").append(" [");
        sb.append("bikeTrainerMode").append('=').append(bikeTrainerMode);
        // Unlike the device-info packet, this text also shows the response code from getRspCode.
        sb.append(", ").append("getResponseCode()").append('=').append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Encodes a read mode request.
     */
    public static byte encodeRequest() {
        // Unlike the array-returning encoders, this returns a lone opcode byte, because the
        // request carries no parameters.
        return CPMCPW_Packet.CPMCPW_OpCode.TRAINER_READ_MODE.getCode();
    }
}
