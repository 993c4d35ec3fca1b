/*
 * Parses the reply to a reset-calibration request, which echoes the activity type, and builds the
 * two-byte request that names the type to reset.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_ResetActivityCalibrationPacket extends TXCPR_Packet {
	
    private final ActivityType activityType;
    
    public TXCPR_ResetActivityCalibrationPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_ResetActivityCalibrationPacket, rspCode);
        
        // Read whatever the response code is, so even a failed reply must still include the type
        // byte.
        int activityTypeCode = decoder.uint8();
        this.activityType = ActivityType.fromCodeOrThrow(activityTypeCode);
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_ResetActivityCalibrationPacket ["
                + "activityType=" + activityType
                + ", getRspCode()=" + getRspCode()
                + "]";
    }


    public static byte[] encodeRequest(ActivityType activityType) {
        // The op code comes first, then the activity type's one-byte code.
        byte[] data = new byte[2];
        data[0] = TXCP_OpCode.ResetActivityCalibration.getCode();
        data[1] = activityType.getCode();
        return data;
    }
}
