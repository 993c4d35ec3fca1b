/*
 * Carries the response code of an AbortOperation reply, which is handed with the packet type to
 * TXCPR_Packet, and builds the matching one-byte request from the op code table.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_AbortOperationPacket extends TXCPR_Packet {

    /**
     * The Decoder goes unread, because this reply keeps nothing beyond the response code.
     */
    public TXCPR_AbortOperationPacket(TXCPR_Packet.TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_AbortOperationPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_AbortOperationPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Encodes a AbortOperation request as a single byte.
     *
     * @return Encoded request op code.
     */
    public static byte encodeRequest() {
        // Only the op code is sent, with no parameters.
        return TXCP_OpCode.AbortOperation.getCode();
    }

}
