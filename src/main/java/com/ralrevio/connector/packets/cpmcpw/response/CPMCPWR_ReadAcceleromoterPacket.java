/*
 * Decodes the reply to an accelerometer read into three signed axis values, exposed through the
 * accelerometer-info interface. It also provides the one-byte request for that read.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo {

    private final int x_axis;
    private final int y_axis;
    private final int z_axis;

    public CPMCPWR_ReadAcceleromoterPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode, byte[] pData) {
        super(Type.CPMCPWR_ReadAccelerometerPacket, responseCode);

        int i = WCPMCP_RESPONSE_PARAMS_OFFSET;

        // On a successful reply, the three axes are read as signed 16-bit pairs from bytes 3–4,
        // 5–6 and 7–8, so pData needs 9 bytes. On failure, no parameter bytes are read.
        if (responseCode.success()) {
            x_axis = Decode.sint16(pData[i++], pData[i++]);
            y_axis = Decode.sint16(pData[i++], pData[i++]);
            z_axis = Decode.sint16(pData[i++], pData[i++]);
        } else {
            // On failure every axis is -1. That value is also a valid signed reading, so callers
            // should check success() rather than rely on it.
            x_axis = -1;
            y_axis = -1;
            z_axis = -1;
        }
    }

    @Override
    public int getXAxis() {
        return x_axis;
    }

    @Override
    public int getYAxis() {
        return y_axis;
    }

    @Override
    public int getZAxis() {
        return z_axis;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadAcceleromoterPacket [x_axis=" + x_axis + ", y_axis=" + y_axis + ", z_axis=" + z_axis + ", getResponseCode()=" + getRspCode() + "]";
    }

    /**
     * This request is a single opcode byte, so a byte is returned rather than an array.
     */
    public static byte encodeRequest() {
        return CPMCPW_OpCode.READ_ACCELEROMETER.getCode();
    }

}
