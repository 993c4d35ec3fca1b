package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * EFCP Get Alarms response.
 */
public class EFCPR_GetAlarmsPacket extends EFCPR_Packet {
    
    /** The max alarm count. */
    private final int mMaxAlarmCount;
    
    /** The alarm count. */
    private final int mAlarmCount;
    
    /** The alarm version. */
    private final int mAlarmVersion;
    
    /** The alarms. */
    private final List<EchoFitAlarms.Alarm> mAlarms;
    
    /**
     * Instantiates a new EFCP get alarms packet.
     *
     * @param rspCode the rsp code
     * @param value the value
     */
    public EFCPR_GetAlarmsPacket(EFCPR_Packet.EFCP_RspCode rspCode, Decoder value) {
        super(Packet.Type.EFCPR_GetAlarmsPacket, rspCode);

        // On failure nothing is read, the counts and version are -1, and the alarm list is null.
        if (rspCode != EFCPR_Packet.EFCP_RspCode.Success) {
            this.mMaxAlarmCount = -1;
            this.mAlarmCount = -1;
            this.mAlarmVersion = -1;
            this.mAlarms = null;
            
        } else {
            // There are three header bytes in this order: max alarm count, alarm count, then alarm
            // version.
            this.mMaxAlarmCount = value.uint8();
            this.mAlarmCount = value.uint8();
            this.mAlarmVersion = value.uint8();
    
            mAlarms = new ArrayList<>(mAlarmCount);
            
            // A count of zero yields an empty list, not null.
            for (int i = 0; i < mAlarmCount; i++) {
    
                // The version is checked per alarm but is fixed for the packet. Only version 0
                // decodes, and any other throws on the first alarm, so an unknown version with
                // zero alarms is accepted.
                switch (mAlarmVersion) {
                case 0:
                    mAlarms.add(EFCP_AlarmVersion0.decode(value));
                    break;
    
                default:
                    throw new UnsupportedOperationException("Unexpected alarm version " + mAlarmVersion);
                }
            }
        }
    }

    /**
     * Gets the max alarm count.
     *
     * @return the maxAlarmCount or -1
     */
    public int getMaxAlarmCount() {
        return mMaxAlarmCount;
    }
    
    /**
     * Gets the alarms.
     *
     * @return the alarms or null
     */
    public List<EchoFitAlarms.Alarm> getAlarms() {
        return mAlarms;
    }

    @Override
    public String toString() {
        return "EFCPR_GetAlarmsPacket [maxAlarmCount=" + mMaxAlarmCount + ", alarmCount=" + mAlarmCount + ", alarmVersion = "+ mAlarmVersion + ", alarms=" + mAlarms + ", getRspCode()=" + getRspCode() + "]";
    }
    
    /**
     * Encode for sending to the peripheral.
     * Request alarms
     *
     * @return the op code byte
     */
    public static byte encodeRequest() {
        return EFCP_OpCode.GetAlarms.getCode();
    }
}
