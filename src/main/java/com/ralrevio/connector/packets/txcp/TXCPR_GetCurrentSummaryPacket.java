/*
 * Parses the reply that describes the activity in progress into a TXCP_Summary, or gives null when
 * the reply failed or holds nothing after its first byte; encodeRequest is only the op code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Time_20000102;

public class TXCPR_GetCurrentSummaryPacket extends TXCPR_Packet {

    private final TXCP_Summary summary;

    public TXCPR_GetCurrentSummaryPacket(TXCP_RspCode rspCode, Decoder data) {
        super(Packet.Type.TXCPR_GetCurrentSummaryPacket, rspCode);

        if (success()) {
            data.uint8(); // skipped

            if (data.remaining() > 0) { // no summary when nothing follows
                // Nine bytes are expected from here: start seconds (4), elapsed seconds (3), one
                // ignored byte and the activity type (1).
                long iStartTimeSecs = data.uint32();
                // Seconds are scaled to milliseconds, so 60 becomes 60000.
                TimeInstant startTime = Time_20000102.decode(iStartTimeSecs * 1000);

                int iElapsedTimeSecs = data.uint24();
                // Three bytes hold at most 16777215 seconds, about 194 days.
                TimePeriod elapsedTime = TimePeriod.fromSeconds(iElapsedTimeSecs);

                data.uint8(); // skipped

                int iActivityTypeCode = data.uint8();
                ActivityType activityType = ActivityType.fromCodeOrThrow(iActivityTypeCode);

                this.summary = new TXCP_Summary(activityType, startTime, elapsedTime, null, -1, false);
            } else {
                this.summary = null;
            }
        } else {
            this.summary = null;
        }
    }

    public TXCP_Summary getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "TXCPR_GetCurrentSummaryPacket ["
                + "summary=" + summary
                + ", getRspCode()=" + getRspCode()
                + "]";
    }

    public static byte encodeRequest() {
        return TXCP_OpCode.GetCurrentSummary.getCode();
    }
}
