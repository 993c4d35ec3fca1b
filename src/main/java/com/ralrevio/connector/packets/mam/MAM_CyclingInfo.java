/*
 * Decodes the cycling-specific tail of a MAM packet from a shared Decoder, which MAM_Packet
 * positions just after its own fields. A flags byte says which of four optional values follow, and
 * each present value is read in a fixed order. Absent values get placeholders, so callers should
 * check the has* accessors before trusting a reading.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.CycleMotion;

public class MAM_CyclingInfo extends MAM_ActivityInfo {
    
    private final boolean hasInstantaneousTrunkAngle;
    private final boolean hasInstantaneousRiderPosition;
    private final boolean hasCumulativeSittingTime;
    private final boolean hasCumulativeStandingTime;

    private final int instantaneousTrunkAngleDeg;
    private final CycleMotion.RiderPosition instantaneousRiderPosition;
    private final int cumulativeSittingTimeSec;
    private final int cumulativeStandingTimeSec;
    
    public MAM_CyclingInfo(ActivityType activityType, Decoder decoder) {
        super(activityType);
        // Bits 0 to 3 select trunk angle, rider position, sitting time and standing time, and
        // higher bits are ignored. Example: flags 0x05 reads a two-byte trunk angle, then a
        // one-byte sitting time, three bytes in all after the flags.
        int flags = decoder.uint8();
        hasInstantaneousTrunkAngle = (flags & 0x01) > 0;
        hasInstantaneousRiderPosition = (flags & 0x02) > 0;
        hasCumulativeSittingTime = (flags & 0x04) > 0;
        hasCumulativeStandingTime = (flags & 0x08) > 0;
        if (hasInstantaneousTrunkAngle) {
            instantaneousTrunkAngleDeg = decoder.uint16();
        } else {
            // Absent values default to 0, which a real reading can also be, so 0 alone does not
            // mean the value was missing.
            instantaneousTrunkAngleDeg = 0;
        }
        if (hasInstantaneousRiderPosition) {
            int instantaneousRiderPositionCode = decoder.uint8();
            instantaneousRiderPosition = CycleMotion.RiderPosition.fromCode(instantaneousRiderPositionCode);
        } else {
            instantaneousRiderPosition = CycleMotion.RiderPosition.NOT_AVAILABLE;
        }
        if (hasCumulativeSittingTime) {
            // Sitting and standing times are read as single unsigned bytes, so each is limited to
            // 0 through 255.
            cumulativeSittingTimeSec = decoder.uint8();
        } else {
            cumulativeSittingTimeSec = 0;
        }
        if (hasCumulativeStandingTime) {
            cumulativeStandingTimeSec = decoder.uint8();
        } else {
            cumulativeStandingTimeSec = 0;
        }
    }
    
    public int getCumulativeSittingTimeSec() {
        return cumulativeSittingTimeSec;
    }
    
    public int getCumulativeStandingTimeSec() {
        return cumulativeStandingTimeSec;
    }
    
    public CycleMotion.RiderPosition getInstantaneousRiderPosition() {
        return instantaneousRiderPosition;
    }
    
    public int getInstantaneousTrunkAngleDeg() {
        return instantaneousTrunkAngleDeg;
    }
    
    public boolean hasCumulativeSittingTime() {
        return hasCumulativeSittingTime;
    }
    
    public boolean hasCumulativeStandingTime() {
        return hasCumulativeStandingTime;
    }
    
    public boolean hasInstantaneousRiderPosition() {
        return hasInstantaneousRiderPosition;
    }
    
    public boolean hasInstantaneousTrunkAngle() {
        return hasInstantaneousTrunkAngle;
    }
}
