/*
 * Decodes the reply to a start sensor offset compensation command, exposing it as a manual zero
 * calibration result, and encodes that command as a single op code byte. On SUCCESS, bytes 3 and 4
 * are decoded as the strain tick count and byte 5 as the temperature in degrees Celsius. Any other
 * result code sets both values to -1.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;
import com.ralrevio.connector.util.Convert;

public class CPMCPSR_StartSensorOffsetPacket extends CPMCPSR_Packet implements CyclePowerMeterControl.ManualZeroCalibrationResult {
	private final int strainTicks;
	private final int temperatureDegC;

	public CPMCPSR_StartSensorOffsetPacket(CPMCPSR_Packet.CPMCPSR_RspCode rspCode, byte[] pData) {
		super(Packet.Type.CPMCPSR_StartSensorOffsetPacket, rspCode);
		if (success()) {
			// On success pData must hold at least six bytes, or the reads below throw
			// ArrayIndexOutOfBoundsException.
			byte offset = CPMCP_RESPONSE_WF_PARAMS_OFFSET;
			byte byte1 = pData[offset++];
			byte byte2 = pData[offset++];
			strainTicks = Convert.decode2Bytes(byte1, byte2);
			temperatureDegC = Convert.decode1Byte(pData[offset++]);
		} else {
			// Both values are set here because final fields must be assigned on every path through
			// the constructor.
			strainTicks = -1;
			temperatureDegC = -1;
		}
	}

	@Override
	public int getStrainTicks() {
		return strainTicks;
	}

	@Override
	public int getTemperatureDegC() {
		return temperatureDegC;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CPMCPSR_StartSensorOffsetPacket");
		builder.append(" [strainTicks=");
		builder.append(this.strainTicks);
		builder.append(", temperatureDegC=");
		builder.append(this.temperatureDegC);
		builder.append(", getRspCode()=");
		builder.append(getRspCode());
		builder.append("]");
		return builder.toString();
	}

	public static byte[] encodeRequest() {
		byte[] data = new byte[1];
		int pos = 0;
		data[pos++] = CPMCPS_Packet.CPMCPS_OpCode.START_SENSOR_OFFSET_COMPENSATION.getCode();
		return data;
	}
}
