/*
 * Decodes the running-specific tail of a MAM packet from the decoder that MAM_Packet passes on
 * after its own fields. One flags byte selects which cumulative values follow: three jerk
 * components, ground contact time and vertical oscillation, read in that order. Absent values are
 * stored as -1, which a real unsigned reading cannot be. The running state comes from the flags
 * byte itself.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class MAM_RunningInfo extends MAM_ActivityInfo {
    
    private final boolean hasCumulativeJerk;
    private final boolean hasCumulativeGroundContactTimeMs;
    private final boolean hasCumulativeVerticalOscillation;
    private final boolean isRunning;

    private final int cumulativeSquaredJerkX;
    private final int cumulativeSquaredJerkY;
    private final int cumulativeSquaredJerkZ;
    
    private final int cumulativeGroundContactTimeMs;
    private final int cumulativeVerticalOscillationMm;
    
    public MAM_RunningInfo(ActivityType activityType, Decoder decoder) {
        super(activityType);
        
        // Bits 0, 1 and 2 select jerk, contact time and oscillation, bit 7 is the running state,
        // and bits 3 to 6 are ignored. Example: flags 0x83 sets running and reads nine jerk bytes,
        // then two contact bytes, eleven bytes after the flags.
        int flags = decoder.uint8();
        hasCumulativeJerk = (flags & 0x01) > 0;
        hasCumulativeGroundContactTimeMs = (flags & 0x02) > 0;
        hasCumulativeVerticalOscillation = (flags & 0x04) > 0;
        isRunning = (flags & 0x80) > 0;
        
        if (hasCumulativeJerk) {
            // Each jerk axis is a three-byte unsigned value from 0 through 16777215, which fits in
            // an int without a sign change.
            cumulativeSquaredJerkX = decoder.uint24();
            cumulativeSquaredJerkY = decoder.uint24();
            cumulativeSquaredJerkZ = decoder.uint24();
        } else {
            cumulativeSquaredJerkX = -1;
            cumulativeSquaredJerkY = -1;
            cumulativeSquaredJerkZ = -1;
        }
        
        if (hasCumulativeGroundContactTimeMs) {
            // Contact time and oscillation are two-byte unsigned values from 0 through 65535.
            cumulativeGroundContactTimeMs = decoder.uint16();
        } else {
            cumulativeGroundContactTimeMs = -1;
        }
        
        if (hasCumulativeVerticalOscillation) {
            cumulativeVerticalOscillationMm = decoder.uint16();
        } else {
            cumulativeVerticalOscillationMm = -1;
        }
    }
    
    public boolean hasCumulativeJerk() {
        return hasCumulativeJerk;
    }
    
    public boolean hasCumulativeGroundContactTimeMs() {
        return hasCumulativeGroundContactTimeMs;
    }

    public boolean hasCumulativeVerticalOscillation() {
        return hasCumulativeVerticalOscillation;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public int getCumulativeSquaredJerkX() {
        return cumulativeSquaredJerkX;
    }

    public int getCumulativeSquaredJerkY() {
        return cumulativeSquaredJerkY;
    }

    public int getCumulativeSquaredJerkZ() {
        return cumulativeSquaredJerkZ;
    }

    public int getCumulativeGroundContactTimeMs() {
        return cumulativeGroundContactTimeMs;
    }

    public int getCumulativeVerticalOscillationMm() {
        return cumulativeVerticalOscillationMm;
    }
    
    /**
     * The has* flags are not printed, so -1 marks the fields that were absent.
     */
    @Override public String toString() {
        return "MAM_RunningInfo"  +
        		" ["
                + "isRunning=" + this.isRunning
                + ", cumulativeSquaredJerkX=" + this.cumulativeSquaredJerkX
                + ", cumulativeSquaredJerkY=" + this.cumulativeSquaredJerkY
                + ", cumulativeSquaredJerkZ=" + this.cumulativeSquaredJerkZ
                + ", cumulativeGroundContactTimeMs=" + this.cumulativeGroundContactTimeMs
                + ", cumulativeVerticalOscillationMm=" + this.cumulativeVerticalOscillationMm
                + "]";
    }
}
