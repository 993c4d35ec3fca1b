package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.packets.Packet;

/**
 * EFCP Get User Profile response.
 */
public class EFCPR_GetUserProfilePacket extends EFCPR_Packet {
    
    /** The user profile version. */
    private final int mUserProfileVersionCode;
    
    /** The user profile. */
    private final EchoFitUserSettings.UserProfile mUserProfile;
    
    /**
     * Instantiates a new EFCP get user profile packet.
     *
     * @param rspCode the rsp code
     * @param value the value
     */
    public EFCPR_GetUserProfilePacket(EFCPR_Packet.EFCP_RspCode rspCode, Decoder value) {
        super(Packet.Type.EFCPR_GetUserProfilePacket, rspCode);

        // On failure nothing is read, the version is -1 and the profile is null.
        if (rspCode != EFCPR_Packet.EFCP_RspCode.Success) {
            this.mUserProfileVersionCode = -1;
            this.mUserProfile = null;
            
        } else {
            this.mUserProfileVersionCode = value.uint8();
    
            // Only the version 0 layout is decoded. Any other version throws out of the
            // constructor rather than leaving the profile null.
            switch (mUserProfileVersionCode) {
            case 0:
                mUserProfile = EFCP_UserProfileVersion0.decode(value);
                break;
    
            default:
                throw new UnsupportedOperationException("Unexpected user profile version " + mUserProfileVersionCode);
            }
        }
    }

    /**
     * Gets the user profile.
     *
     * @return the user profile
     */
    public EchoFitUserSettings.UserProfile getUserProfile() {
        return mUserProfile;
    }
    
    @Override
	public String toString() {
		return "EFCPR_GetUserProfilePacket [userProfileVersion=" + mUserProfileVersionCode 
				+ ", userProfile=" + mUserProfile
				+ ", getRspCode()=" + getRspCode() + "]";
	}


    /**
     * Encode for sending to the peripheral.
     * Request user profile
     *
     * @return the op code byte
     */
    public static byte encodeRequest() {
        // The request is the single op-code byte with no arguments.
        return EFCP_OpCode.GetUserProfile.getCode();
    }
}
