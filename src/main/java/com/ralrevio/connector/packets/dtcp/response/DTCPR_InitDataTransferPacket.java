/*
 * Represents the reply to an initialize-data-transfer request and builds that seven-byte request
 * from the configuration bytes, writing the length and the CRC16 each low byte first.
 */
package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {

    public DTCPR_InitDataTransferPacket(byte[] pData, DTCPR_RspCode rspCode) {
        super(Type.DTCPR_InitDataTransferPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_InitDataTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(final byte[] displayConfiguration) {
        final int crc16 = BTLEDataStream.computeCRC16(displayConfiguration);
        final int len = displayConfiguration.length;
        // A 300-byte configuration gives length bytes 0x2C then 0x01; for lengths above 65535 only
        // the low 16 bits are sent.
        byte[] data = {DTCP_Packet.DTCP_OpCode.INIT_DATA_TRANSFER.getCode(), (byte) 1, // DATA_VERSION=1
                (byte) (len & 0xFF), (byte) ((len >> 8) & 0xFF), (byte) crc16,
                (byte) (crc16 >> 8),
                (byte) 2 // CONFIGURATION_ID=DISPLAY
        };
        return data;
    }

}
