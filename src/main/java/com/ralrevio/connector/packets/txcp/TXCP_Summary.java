/*
 * Holds the summary of one recorded activity: type, start time, duration, average heart rate,
 * motion count and a motion-analysis flag. Instances come either from the public constructor,
 * given already-decoded values, or from decode, which parses a 14-byte record and returns null if
 * parsing throws. TXCP_Activity.decode reads the start time and the flag from it.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.util.Time_20000102;

public class TXCP_Summary implements ActivityDownload.ActivitySummary {

    private static final Logger L = new Logger(TXCP_Summary.class);

    private final ActivityType activityType;

    private final TimeInstant startTime;

    private final TimePeriod duration;

    private final Rate avgHeartrate;

    private final int motionCount;

    private final boolean isMotionAnalysisEnabled;

    public TXCP_Summary(ActivityType activityType,
                        TimeInstant startTime,
                        TimePeriod duration,
                        Rate avgHeartrate,
                        int motionCount,
                        boolean isMotionAnalysisEnabled) {
        this.activityType = activityType;
        this.startTime = startTime;
        this.duration = duration;
        this.avgHeartrate = avgHeartrate;
        this.motionCount = motionCount;
        this.isMotionAnalysisEnabled = isMotionAnalysisEnabled;
    }

    /**
     * Reads the fields at offsets 0-3 (start seconds), 4-6 (duration seconds), 7-8 (flags), 9
     * (type), 10 (heart rate) and 11-13 (motion count). Java evaluates arguments left to right, so
     * each index++ steps through them in sequence.
     */
    private TXCP_Summary(byte[] data) {
        int index = 0;
        long timeOffset = Decode.uint32(data[index++], data[index++], data[index++], data[index++]); // Offset in seconds, see Time_20000102

        // The stored offset is in seconds and is scaled to milliseconds before conversion.
        startTime = Time_20000102.decode(1000 * timeOffset);

        int activityDuration = Decode.uint24(data[index++], data[index++], data[index++]); // Duration in seconds
        duration = TimePeriod.fromSeconds(activityDuration);

        int activityFlags = Decode.uint16(data[index++], data[index++]); // Flags
        // Only bit 0 of the flags is used.
        isMotionAnalysisEnabled = ((activityFlags & 0x1) > 0);

        int activityTypeRaw = Decode.uint8(data[index++]);
        // Uses fromCode, not the fromCodeOrThrow used when parsing responses.
        activityType = ActivityType.fromCode(activityTypeRaw);

        int avgHeartrateBpm = Decode.uint8(data[index++]);
        avgHeartrate = Rate.fromEventsPerMinute(avgHeartrateBpm);

        motionCount = Decode.uint24(data[index++], data[index++], data[index++]);
    }

    @Override
    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public Rate getAvgHeartrate() {
        return avgHeartrate;
    }

    @Override
    public TimePeriod getDuration() {
        return duration;
    }

    @Override
    public int getMotionCount() {
        return motionCount;
    }

    @Override
    public TimeInstant getStartTime() {
        return startTime;
    }

    @Override
    public boolean isMotionAnalysisEnabled() {
        return isMotionAnalysisEnabled;
    }

    @Override
    public String toString() {
        return "TXCP_Summary [activityType=" + activityType + ", avgHeartrate="
                + avgHeartrate + ", duration=" + duration
                + ", isMotionAnalysisEnabled=" + isMotionAnalysisEnabled
                + ", motionCount=" + motionCount + ", startTime=" + startTime
                + "]";
    }

    /**
     * Any exception from parsing, such as a record shorter than 14 bytes or a null array, is
     * logged and turned into a null result.
     */
    public static TXCP_Summary decode(byte[] data) {
        TXCP_Summary summary = null;

        try {
            summary = new TXCP_Summary(data);
        } catch (Exception e) {
            L.e("decode", e.getMessage());
        }

        return summary;
    }
}
