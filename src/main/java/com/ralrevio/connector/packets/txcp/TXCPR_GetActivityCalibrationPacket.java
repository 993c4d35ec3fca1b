/*
 * Parses the reply to a get-calibration request and builds that request. The reply echoes an
 * activity type and a part number, then carries that part's calibration bytes when the response
 * code is success.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class TXCPR_GetActivityCalibrationPacket extends TXCPR_Packet {

    private final ActivityType activityType;
    private final int part;
    private final byte[] data;

    public TXCPR_GetActivityCalibrationPacket(TXCP_RspCode rspCode, Decoder data) {
        super(Packet.Type.TXCPR_GetActivityCalibrationPacket, rspCode);

        // Type and part are read whatever the response code is, so even a failed reply must carry
        // these two bytes.
        int iActivityTypeCode = data.uint8();
        this.activityType = ActivityType.fromCodeOrThrow(iActivityTypeCode);
        this.part = data.uint8();

        if (success()) {
            // Takes every byte left after the type and part; stays null on failure.
            this.data = data.copyRemaining();
        } else {
            this.data = null;
        }
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public int getPart() {
        return part;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityCalibrationPacket ["
                + "activityType=" + activityType
                + ", part=" + part
                + ", data=" + Arrays.toString(data)
                + ", getRspCode()=" + getRspCode()
                + "]";
    }

    /**
     * Three bytes: the op code, the activity type code and the part number cut to its low 8 bits,
     * so part 256 goes out as 0.
     */
    public static byte[] encodeRequest(ActivityType activityType, int part) {
        byte[] data = new byte[3];
        data[ 0] = TXCP_OpCode.GetActivityCalibration.getCode();
        data[ 1] = activityType.getCode();
        data[ 2] = (byte) part;
        return data;
    }
}
