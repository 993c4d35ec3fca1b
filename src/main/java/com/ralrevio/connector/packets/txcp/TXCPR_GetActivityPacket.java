/*
 * Parses the reply to a get-activity request, which names an activity by its start time, and
 * encodes that request; on success the reply adds a format byte and a size.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Time_20000102;

public class TXCPR_GetActivityPacket extends TXCPR_Packet {
	
    private final TimeInstant startTime;
    private final int format;
    private final long size;

    public TXCPR_GetActivityPacket(TXCP_RspCode rspCode, Decoder data) {
        super(Packet.Type.TXCPR_GetActivityPacket, rspCode);

        // Read even on failure; the whole seconds are scaled to milliseconds for
        // Time_20000102.decode, so 90 becomes 90000.
        long iStartTimeSecs = data.uint32();

        this.startTime = Time_20000102.decode(iStartTimeSecs * 1000);

        if (success()) {
            this.format = data.uint8();
            this.size = data.uint32();
        } else {
            // -1 marks both values as absent on a failed reply.
            this.format = -1;
            this.size = -1;
        }
    }

    public TimeInstant getStartTime() {
        return startTime;
    }

    public int getFormat() {
        return format;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityPacket ["
                + "startTime=" + startTime
                + ", format=" + format
                + ", size=" + size
                + ", getRspCode()=" + getRspCode()
                + "]";
    }

    public static byte[] encodeRequest(ActivityDownload.ActivitySummary activitySummary) {
        // encode gives milliseconds, and integer division drops any part below a second, so 90500
        // becomes 90.
        long iStartTime = Time_20000102.encode(activitySummary.getStartTime()) / 1000;

        byte[] data = new byte[5];
        data[0] = TXCP_OpCode.GetActivity.getCode();
        // Least significant byte first: 0x12345678 goes out as 78 56 34 12.
        data[1] = (byte) (iStartTime >> 0);
        data[2] = (byte) (iStartTime >> 8);
        data[3] = (byte) (iStartTime >> 16);
        data[4] = (byte) (iStartTime >> 24);
        return data;
    }
}
