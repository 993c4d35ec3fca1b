/*
 * Reads the byte size that the device reports for a dump, and builds the one-byte dump request.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetDumpPacket extends TXCPR_Packet {
	
    private final long dumpSizeBytes;

    public TXCPR_GetDumpPacket(TXCP_RspCode rspCode, Decoder data) {
        super(Packet.Type.TXCPR_GetDumpPacket, rspCode);

        if (success()) {
            // A four-byte unsigned value, kept in a long so that sizes above Integer.MAX_VALUE
            // stay positive; -1 marks a failed reply.
            this.dumpSizeBytes = data.uint32();
        } else {
            this.dumpSizeBytes = -1;
        }
    }

    public long getDumpSizeBytes() {
        return dumpSizeBytes;
    }

    @Override
    public String toString() {
        return "TXCPR_DumpAllStoragePacket [dumpSizeBytes=" + dumpSizeBytes
                + ", getRspCode()=" + getRspCode()
                + "]";
    }


    public static byte encodeRequest() {
        return TXCP_OpCode.GetDump.getCode();
    }
}
