/*
 * Represents the reply to an end-of-transfer request and builds that request. encodeRequest writes
 * the END_TRANSFER op code, then the CRC16 low byte and then its high byte, so 0x1234 is sent as
 * 0x34, 0x12.
 */
package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

public class DTCPR_EndTransferPacket extends DTCPR_Packet {

    public DTCPR_EndTransferPacket(byte[] pData, DTCPR_RspCode rspCode) {
        super(Type.DTCPR_EndTransferPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(final int crc16) {
        byte[] data = {DTCP_Packet.DTCP_OpCode.END_TRANSFER.getCode(), (byte) (crc16),
                (byte) (crc16 >> 8)};
        return data;
    }

}
