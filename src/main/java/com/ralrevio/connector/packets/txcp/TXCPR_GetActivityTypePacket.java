/*
 * Parses the reply that carries the device's activity type and builds the one-byte request for it.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetActivityTypePacket extends TXCPR_Packet {

    private final ActivityType activityType;

    public TXCPR_GetActivityTypePacket(TXCP_RspCode rspCode, Decoder data) {
        super(Packet.Type.TXCPR_GetActivityTypePacket, rspCode);

        // Read whatever the response code is, so even a failed reply must carry a type code.
        int iActivityTypeCode = data.uint8();
        this.activityType = ActivityType.fromCodeOrThrow(iActivityTypeCode);
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityTypePacket ["
                + "activityType=" + activityType
                + ", getRspCode()=" + getRspCode()
                + "]";
    }


    /**
     * The request is only the op code, returned as a single byte rather than an array.
     */
    public static byte encodeRequest() {
        return TXCP_OpCode.GetActivityType.getCode();
    }
}
