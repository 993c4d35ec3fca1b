/*
 * Turns a downloaded activity payload into a list of timed heart rate and cadence samples,
 * anchored at the start time of the summary passed in with it. decode walks the payload once: a
 * two-byte header, then checksummed blocks of three-byte samples, then a three-byte footer that
 * may trim samples off the end. Samples from a block whose checksum fails are dropped, while a bad
 * footer only cancels the trimming. The result wraps the samples in an unmodifiable list together
 * with the summary.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TXCP_Activity implements ActivityDownload.Activity {

    /**
     * One sample; timeMs is an absolute time on the same milliseconds-since-reference scale as the
     * summary's start time.
     */
    public static class TXCP_Datum implements ActivityDownload.ActivitySample {

        private final long timeMs;

        private final int heartrateBpm; // Heart rate bpm

        private final int cadenceRpm;

        private final boolean hasDoubleTap;

        @Override
        public boolean hasDoubleTap() {
            return hasDoubleTap;
        }

        public TXCP_Datum(long timeMs, int heartrateBpm, int cadenceRpm, boolean hasDoubleTap) {
            this.timeMs = timeMs;
            this.heartrateBpm = heartrateBpm;
            this.cadenceRpm = cadenceRpm;
            this.hasDoubleTap = hasDoubleTap;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public int getHeartrateBpm() {
            return heartrateBpm;
        }

        @Override
        public int getCadenceRpm() {
            return cadenceRpm;
        }

        @Override
        public String toString() {
            return "Datum [timeMs=" + timeMs + ", heartrateBpm=" + heartrateBpm
                    + ", cadenceRpm=" + cadenceRpm + ", hasDoubleTap="
                    + hasDoubleTap + "]";
        }
    }

    private static final Logger L = new Logger(TXCP_Activity.class);

    /**
     * Seed for both the block and the footer checksums, which add bytes onto it modulo 256.
     */
    private static final int CHECKSUM_MAGIC_NUMBER = 101;

    private final List<ActivityDownload.ActivitySample> datums;

    private final ActivityDownload.ActivitySummary summary;

    private TXCP_Activity(ActivityDownload.ActivitySummary summary, List<ActivityDownload.ActivitySample> datums) {
        this.summary = summary;
        this.datums = Collections.unmodifiableList(datums);
    }

    @Override
    public ActivityDownload.ActivitySummary getActivitySummary() {
        return summary;
    }

    @Override
    public List<ActivityDownload.ActivitySample> getActivitySamples() {
        return datums;
    }

    @Override
    public String toString() {
        return "TXCP_Activity [summary=" + summary.getStartTime() + ", datums=" + datums.size() + "]";
    }

    /**
     * Returns null when the scheme byte is not 0, when the summary has motion analysis enabled, or
     * when a block runs into the footer.
     */
    public static TXCP_Activity decode(final ActivityDownload.ActivitySummary summary, final byte[] data) {

        int index = 0;
        int recordingScheme = Decode.uint8(data[index++]);

        if (recordingScheme != 0) {
            L.e("decode invalid recordingScheme", recordingScheme);
            return null;
        }

        if (summary.isMotionAnalysisEnabled()) {
            L.e("decode motion analysis is not yet enabled");
            return null;
        }

        // The header byte is the sample period in seconds, so a value of 5 gives 5000 ms between
        // samples.
        long samplePeriod_ms = Decode.uint8(data[index++]) * 1000;

        long timeMs = summary.getStartTime().asMillisecondsSinceRef();

        List<ActivityDownload.ActivitySample> datums = new ArrayList<ActivityDownload.ActivitySample>();

        // Blocks continue while more than the three footer bytes remain.
        while (data.length - index > 3) { // Decode block
            L.v("decode new block", data.length - index);

            int blockIndexStart = index;
            int datumsUnpacked = 0;

            List<TXCP_Datum> datumsTmp = new ArrayList<TXCP_Datum>();

            while (true) {
                // Counts the bytes still free for samples, leaving out the footer. When exactly
                // one remains it is the block's checksum byte, and fewer means the sample layout
                // overran the footer.
                int bytesLeftBeforeDataFooter = data.length - index - 3;
                if (bytesLeftBeforeDataFooter < 1) {
                    L.e("decode bytesLeftBeforeDataFooter in block parse < 1",
                            data.length, index, (data.length - index),
                            bytesLeftBeforeDataFooter);
                    return null;

                } else if (bytesLeftBeforeDataFooter == 1) {
                    break;

                } else { // Read datum - 3 bytes
                    int datumFlags = Decode.uint8(data[index++]);
                    int entryHR = Decode.uint8(data[index++]);
                    int entryCadence = Decode.uint8(data[index++]);

                    boolean hasDoubleTap = (datumFlags & 0x1) > 0;

                    TXCP_Datum datum = new TXCP_Datum(timeMs, entryHR, entryCadence, hasDoubleTap);
                    datumsTmp.add(datum);
                    // Time advances for each sample read, not for each sample kept, so samples
                    // after a rejected block keep their true times.
                    timeMs += samplePeriod_ms;

                    // A block ends after 50 samples or when only its checksum byte is left.
                    if (++datumsUnpacked == 50) {
                        break;
                    }
                }
            }

            int blockIndexLimit = index;

            // The checksum is 101 plus every sample byte of the block, modulo 256; a block of
            // flags 1, heart rate 72 and cadence 0 sums to 174.
            int blockChecksumCalc = CHECKSUM_MAGIC_NUMBER; // Compute checksum fields
            for (int ii = blockIndexStart; ii < blockIndexLimit; ii++) {
                int n = Decode.uint8(data[ii]);
                blockChecksumCalc = (0xff & (blockChecksumCalc + n));
            }

            int blockChecksumRecv = Decode.uint8(data[index++]); // Read checksum fields

            // On a mismatch the block's samples are discarded, but decoding goes on with the next
            // block.
            if (blockChecksumCalc == blockChecksumRecv) {
                datums.addAll(datumsTmp);
                L.v("decode block checksum ok");
            } else {
                L.e("decode block checksum error", blockChecksumCalc, blockChecksumRecv);
            }
        }

        // Number of datums to discard from the end is a 16 bit int unpacked from the third- and second-to-last bytes of data
        int sessionCorrectionSize = Decode.uint16(data[data.length - 3], data[data.length - 2]);

        // Session correction checksum is the last byte of data and datum limit plus the CHECKSUM_MAGIC_NUMBER
        int sessionCorrectionChecksumCalculated = 0xff & (CHECKSUM_MAGIC_NUMBER + (sessionCorrectionSize & 0xff) + ((sessionCorrectionSize >> 8) & 0xff));
        // For example, a correction of 2 checks against 101 + 2 + 0 = 103.
        int sessionCorrectionChecksumRecorded = Decode.uint8(data[data.length - 1]);

        // Check to see if the session correction checksum (final byte of data) matches calculated checksum.
        if (sessionCorrectionChecksumCalculated == sessionCorrectionChecksumRecorded) {
            L.i("decode checksum OK");
        } else {
            L.e("decode checksum failed", sessionCorrectionChecksumCalculated, sessionCorrectionChecksumRecorded);
            sessionCorrectionSize = 0;
        }

        // Trimming happens only when it leaves at least one sample: 120 samples with a correction
        // of 5 keep the first 115, while a correction of 120 or more trims nothing.
        if ((sessionCorrectionSize > 0) && (datums.size() > sessionCorrectionSize)) {
            datums = new ArrayList<ActivityDownload.ActivitySample>(datums.subList(0,
                    (datums.size() - sessionCorrectionSize)));
            L.i("decode discarded datums from end of session",
                    sessionCorrectionSize);
        } else {
            L.i("decode not discarding datums from end of session this time");
        }

        L.i("decode OK SO FAR");

        return new TXCP_Activity(summary, datums);
    }
}
