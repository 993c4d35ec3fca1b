package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Time_20000102;

/**
 * TXCPR_Packet class representing the response to a StopActivity command, received from a TXCP sensor.
 */
public class TXCPR_StopActivityPacket extends TXCPR_Packet {

    private final TXCP_Summary summary; // null if not a valid summary

    public TXCPR_StopActivityPacket(TXCPR_Packet.TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_StopActivityPacket, rspCode);

        // Only a successful response is parsed. Any other response leaves summary null without
        // reading the decoder.
        if (success()) {
            decoder.uint8(); // Unused

            // If nothing follows the first byte, summary is null.
            if (decoder.remaining() > 0) {
                // Layout after the skipped byte: start offset in seconds (uint32), duration in
                // seconds (uint24), one skipped byte, activity type, average heart rate in bpm,
                // then motion count. That is 11 bytes.
                long timeOffset_sec = decoder.uint32();
                // Seconds are converted to milliseconds for Time_20000102.
                TimeInstant startTime = Time_20000102.decode(timeOffset_sec * 1000);
                int durationSec = decoder.uint24();
                decoder.uint8(); // Unused
                int activityTypeRaw = decoder.uint8();
                ActivityType activityType = ActivityType.fromCodeOrThrow(activityTypeRaw);
                int avgHeartrateBpm = decoder.uint8();
                int motionCount = decoder.uint8();

                // Summaries built here always report motion analysis as disabled.
                summary = new TXCP_Summary(activityType,
                        startTime,
                        TimePeriod.fromSeconds(durationSec),
                        Rate.fromEventsPerMinute(avgHeartrateBpm),
                        motionCount,
                        false);
            } else {
                summary = null;
            }
        } else {
            summary = null;
        }
    }

    /**
     * @return the summary if an activity was in session and was stopped, otherwise null.
     */
    public TXCP_Summary getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "TXCPR_StopActivityPacket [summary=" + summary + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Encodes a StopActivity request as a single byte.
     *
     * @return Encoded request op code.
     */
    public static byte encodeRequest() {
        // Only the op code is sent, with no parameters.
        return TXCP_OpCode.StopActivity.getCode();
    }

}
