/*
 * Holds the temperature from a device reply and supplies the single opcode byte that requests it.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.Convert;

/**
 * An instance of this class represents a CPMCPWR_ReadTemperature response from a device.
 */
public class CPMCPWR_ReadTemperaturePacket extends CPMCPWR_Packet {

    /**
     * This holds whatever Convert.decode1Byte returns for one byte; no unit or offset is applied
     * here.
     */
    private final int temperature;

    public CPMCPWR_ReadTemperaturePacket(CPMCPWR_RspCode responseCode, byte[] payload) {
        super(Packet.Type.CPMCPWR_ReadTemperaturePacket, responseCode);
        // Only index 3 is read, so the payload must be at least 4 bytes long.
        temperature = Convert.decode1Byte(payload[3]);
    }

    public int getTemperature() {
        return temperature;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_ReadTemperaturePacket").append(" [");
        sb.append("temperature").append('=').append(temperature);
        sb.append(", ").append("getResponseCode()").append('=').append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    /**
     * The request is just the opcode, with no key or value after it.
     */
    public static byte encodeRequest() {
        return CPMCPW_Packet.CPMCPW_OpCode.READ_TEMPERATURE.getCode();
    }
}
