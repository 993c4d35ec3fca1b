/*
 * Parses the reply to a get-summaries request, which on success gives a format byte and how many
 * summaries follow; encodeRequest is only the op code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetSummariesPacket extends TXCPR_Packet {
	
    private final int format;
    private final int summaryCount;

    public TXCPR_GetSummariesPacket(TXCP_RspCode rspCode, Decoder data) {
        super(Packet.Type.TXCPR_GetSummariesPacket, rspCode);

        if (success()) {
            this.format = data.uint8();
            // Two bytes, so at most 65535 summaries.
            this.summaryCount = data.uint16();
        } else {
            // Both fields are -1 on failure, a value that no successful reply can give, and
            // nothing past the response code is read.
            this.format = -1;
            this.summaryCount = -1;
        }
    }

    public int getFormat() {
        return format;
    }

    public int getSummaryCount() {
        return summaryCount;
    }

    @Override
    public String toString() {
        return "TXCPR_GetSummariesPacket ["
                + "format=" + format
                + ", summaryCount=" + summaryCount
                + ", getRspCode()=" + getRspCode()
                + "]";
    }

    public static byte encodeRequest() {
        return TXCP_OpCode.GetSummaries.getCode();
    }
}
