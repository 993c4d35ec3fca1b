/*
 * Decodes the reply to a calibration read into a raw slope, two scaled slopes and a pot value,
 * exposed through the calibration-info interface. It also builds the 3-byte passcode-bearing
 * request.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo {

    /**
     * Scales the raw 16-bit slope. For example, a raw slope of 50000 gives 50000 × 2e-06 = 0.1.
     */
    private final static double SLOPE_FACTOR = 2e-06;

    private final int slope;
    private final double strainGaugeSlope;
    private final double temperatureSlope;
    private final int dpot;

    public CPMCPWR_ReadCalibrationPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode, byte[] pData) {
        super(Type.CPMCPWR_ReadCalibrationPacket, responseCode);

        int i = WCPMCP_RESPONSE_PARAMS_OFFSET;

        // Parsing runs whatever the response code is, so pData must hold 8 bytes even for an error
        // reply. The slope is unsigned and comes from bytes 3–4.
        slope = Decode.uint16(pData[i++], pData[i++]);
        strainGaugeSlope = slope * SLOPE_FACTOR;
        // Bytes 5–6 are signed and divided by 1000. For example, a raw value of -1500 gives -1.5.
        temperatureSlope = (Decode.sint16(pData[i++], pData[i++])) / 1000.0;
        // Byte 7 is read unsigned, in the range 0–255.
        dpot = Decode.uint8(pData[i++]);
    }

    @Override
    public int getSlope() {
        return slope;
    }

    @Override
    public double getStrainGaugeSlope() {
        return strainGaugeSlope;
    }

    @Override
    public double getTemperatureSlope() {
        return temperatureSlope;
    }

    @Override
    public int getDpot() {
        return dpot;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadCalibrationPacket [slope=" + slope + ", strainGaugeSlope=" + strainGaugeSlope + ", temperatureSlope=" + temperatureSlope + ", dpot=" + dpot + "]";
    }

    public static byte[] encodeRequest(final int passcode) {
        byte[] data = new byte[3];
        int i = 0;
        data[i++] = CPMCPW_OpCode.READ_CALIBRATION.getCode();
        // The passcode goes low byte first, truncated to 16 bits.
        data[i++] = (byte) passcode;
        data[i++] = (byte) (passcode >> 8);
        return data;
    }


}
