package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.packets.Packet;

/**
 * EFCP Get Goals response.
 */
public class EFCPR_GetGoalsPacket extends EFCPR_Packet {
    
    /** The goals version. */
    private final int mGoalsVersionCode;
    
    /** The goals. */
    private final EchoFitUserSettings.Goals mGoals;
    
    /**
     * Instantiates a new EFCP get goals packet.
     *
     * @param rspCode the rsp code
     * @param value the value
     */
    public EFCPR_GetGoalsPacket(EFCPR_Packet.EFCP_RspCode rspCode, Decoder value) {
        super(Packet.Type.EFCPR_GetGoalsPacket, rspCode);

        // On failure nothing is read, the version is -1 and the goals are null.
        if (rspCode != EFCPR_Packet.EFCP_RspCode.Success) {
            this.mGoalsVersionCode = -1;
            this.mGoals = null;
            
        } else {
            this.mGoalsVersionCode = value.uint8();
    
            // Only the version 0 layout is decoded. Any other version throws out of the
            // constructor instead of leaving the goals null.
            switch (mGoalsVersionCode) {
            case 0:
                mGoals = EFCP_GoalsVersion0.decode(value);
                break;
    
            default:
                throw new UnsupportedOperationException("Unexpected user profile version " + mGoalsVersionCode);
            }
        }
    }

    /**
     * Gets the goals.
     *
     * @return the goals
     */
    public EchoFitUserSettings.Goals getGoals() {
        return mGoals;
    }
    
    @Override
	public String toString() {
		return "EFCPR_GetGoalsPacket [goalsVersion=" + mGoalsVersionCode 
				+ ", goals=" + mGoals
				+ ", getRspCode()=" + getRspCode() + "]";
	}


    /**
     * Encode for sending to the peripheral.
     * Request goals
     *
     * @return the op code byte
     */
    public static byte encodeRequest() {
        // The request is the single op-code byte with no arguments.
        return EFCP_OpCode.GetGoals.getCode();
    }
}
