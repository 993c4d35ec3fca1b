/*
 * Carries the response code of an EraseActivities reply to TXCPR_Packet and builds the matching
 * request, which is just that operation's op code byte.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_EraseActivitiesPacket extends TXCPR_Packet {

    /**
     * Nothing after the response code is decoded, so the Decoder argument is ignored.
     */
    public TXCPR_EraseActivitiesPacket(TXCPR_Packet.TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_EraseActivitiesPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_EraseActivitiesPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Encodes a EraseActivities request as a single byte.
     *
     * @return Encoded request op code.
     */
    public static byte encodeRequest() {
        // Only the op code is sent, with no parameters.
        return TXCP_OpCode.EraseActivities.getCode();
    }

}
