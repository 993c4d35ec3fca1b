/*
 * Decodes a MAM notification from a Decoder in this order: a flags byte, an activity type,
 * optional motion and tap fields, optional reserved fields, then an activity-specific block.
 * MAM_CyclingInfo or MAM_RunningInfo parses that block from the same decoder. The reads must
 * happen in exactly this order because each one advances the shared decoder, and a wrong flag
 * would shift every later field. Absent numeric values are stored as -1.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class MAM_Packet extends Packet {
    
    private static final Logger L = new Logger(MAM_Packet.class);
    
    public MAM_Packet(Decoder decoder) {
        super(Type.MAM_Packet);
        // Bit 0 adds an extension byte, bit 1 motion count info, bit 2 a one-byte instead of
        // two-byte count, and bit 3 a tap counter. Bits 4 to 7 add reserved fields of 1, 1, 2 and
        // 2 bytes.
        int flags = decoder.uint8();
        boolean hasActivityTypeExtension = (flags & 0x01) > 0;
        hasMotionCountInfo = (flags & 0x02) > 0;
        boolean hasCompactMotionCount = (flags & 0x04) > 0;
        hasTapDetectEventCounter = (flags & 0x08) > 0;
        boolean hasReserved1 = (flags & 0x10) > 0;
        boolean hasReserved2 = (flags & 0x20) > 0;
        boolean hasReserved3 = (flags & 0x40) > 0;
        boolean hasReserved4 = (flags & 0x80) > 0;
        int activityTypeCode = decoder.uint8();
        activityType = ActivityType.fromCode(activityTypeCode); 
        // The extension byte is consumed and discarded so that later reads stay aligned.
        if (hasActivityTypeExtension) {
            decoder.uint8();
        }
        if (hasMotionCountInfo) {
            // Example: flags 0x06 reads a one-byte count with rollover 0xff, then a two-byte event
            // time. Without bit 2 the count takes two bytes and the rollover becomes 0xffff. The
            // compact bit is ignored when bit 1 is clear.
            if (hasCompactMotionCount) {
                motionCount = decoder.uint8();
                motionCountRollover = 0xff;
            } else {
                motionCount = decoder.uint16();
                motionCountRollover = 0xffff; 
            }
            lastMotionEventTime = decoder.uint16();
        } else {
            motionCount = -1;
            lastMotionEventTime = -1;
            motionCountRollover = -1;
        }
        
        if (hasTapDetectEventCounter) {
            tapDetectEventCounter = decoder.uint8();
        } else {
            tapDetectEventCounter = -1;
        }
        // Reserved fields are read and discarded
        if (hasReserved1) decoder.uint8();
        if (hasReserved2) decoder.uint8();
        if (hasReserved3) decoder.uint16();
        if (hasReserved4) decoder.uint16();
        
        // CYCLING and INDOOR_CYCLING share one decoder. NONE, SWIMMING and INVALID are logged and
        // leave activityInfo null, so callers of getActivityInfo must handle null. Any other
        // constant throws AssertionError.
        switch (activityType) {
        case CYCLING:
        case INDOOR_CYCLING:
            activityInfo = new MAM_CyclingInfo(activityType, decoder);
            break;
        case RUNNING:
            activityInfo = new MAM_RunningInfo(activityType, decoder);
            break;
        case NONE:
        case SWIMMING:
        case INVALID:
            L.e("Unexpected activityType", activityType);
            activityInfo = null;
            break;
        default:
            throw new AssertionError("Unexpected enum contant " + activityType);
        }
    }
    
    private final boolean hasMotionCountInfo;
    private final boolean hasTapDetectEventCounter;
    
    private final ActivityType activityType;
    private final int motionCount;
    private final int motionCountRollover;
    private final int lastMotionEventTime;
    private final int tapDetectEventCounter;
    
    private final MAM_ActivityInfo activityInfo;
    
    public MAM_ActivityInfo getActivityInfo() {
        return activityInfo;
    } 
    
    public int getLastMotionEventTime() {
        return lastMotionEventTime;
    } 
    
    public int getMotionCount() {
        return motionCount;
    }

    public int getTapDetectEventCounter() {
        return tapDetectEventCounter;
    } 
    
    public boolean hasMotionCountInfo() {
        return hasMotionCountInfo;
    }

    public boolean hasTapDetectEventCounter() {
        return hasTapDetectEventCounter;
    } 
    
    public ActivityType getActivityType() {
        return activityType;
    } 
    
    public int getMotionCountRollover() {
        return motionCountRollover;
    } 
    
    @Override 
    public String toString() {
        return "MAM_Packet "
                + "[" 
                + "activityInfo=" + activityInfo
                + ", lastMotionEventTime=" + lastMotionEventTime
                + ", motionCount=" + motionCount
                + ", tapDetectEventCounter=" + tapDetectEventCounter  
                + "]";
    } 

}
