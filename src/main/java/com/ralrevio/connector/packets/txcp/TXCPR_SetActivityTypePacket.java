/*
 * Parses the sensor's reply to a set-activity-type command, which holds one unsigned byte of
 * activity type code after the response code, and builds the two-byte request: the op code
 * followed by the activity type code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetActivityTypePacket extends TXCPR_Packet {

    private final ActivityType activityType;

    public TXCPR_SetActivityTypePacket(TXCPR_Packet.TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetActivityTypePacket, rspCode);

        int activityTypeRaw = decoder.uint8();
        // The code byte is turned into an ActivityType through fromCodeOrThrow rather than kept as
        // a raw number.
        activityType = ActivityType.fromCodeOrThrow(activityTypeRaw);
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityTypePacket [activityType=" + activityType + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(ActivityType activityType) {
        byte[] data = new byte[2];
        int index = 0;
        data[index++] = TXCP_OpCode.SetActivityType.getCode();
        data[index++] = activityType.getCode();
        return data;
    }

}
