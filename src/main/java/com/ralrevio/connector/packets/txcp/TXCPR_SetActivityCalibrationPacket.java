/*
 * Parses the sensor's reply to a set-activity-calibration command and builds the request for it.
 * After the response code, the reply carries one unsigned byte of activity type code and one byte
 * of part number. encodeRequest writes the op code, the activity type code, the part and then 1 to
 * 15 calibration bytes, so a request is 4 to 18 bytes long.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetActivityCalibrationPacket extends TXCPR_Packet {

    private final ActivityType activityType;

    private final int part;

    public TXCPR_SetActivityCalibrationPacket(TXCPR_Packet.TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetActivityCalibrationPacket, rspCode);

        int activityTypeCode = decoder.uint8();
        activityType = ActivityType.fromCodeOrThrow(activityTypeCode);

        part = decoder.uint8();
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public int getPart() {
        return part;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityCalibrationPacket [activityType=" + activityType + ", part=" + part +
                ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(ActivityType activityType, int part,
                                       byte[] calibrationData) {
        if (calibrationData.length < 1 || calibrationData.length > 15)
            throw new IllegalArgumentException(
                    "TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");

        // Three header bytes come before the chunk, so 4 calibration bytes give a 7-byte request
        // [op, type, part, d0, d1, d2, d3].
        byte[] data = new byte[calibrationData.length + 3];
        int index = 0;
        data[index++] = TXCP_OpCode.SetActivityCalibration.getCode();
        data[index++] = activityType.getCode();
        // Only the low 8 bits of part are sent, so a part of 258 goes out as 2.
        data[index++] = (byte) part;

        for (byte v : calibrationData) {
            data[index++] = v;
        }

        return data;
    }
}
