/*
 * Decodes a device-info reply into a serial number and an ANT ID and exposes them through
 * BikeTrainer.DeviceInfo. It also builds the matching request, which carries a 16-bit key.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.Convert;

/**
 * An instance of this class represents a CPMCPWR_ReadDeviceInfo response from a device.
 */
public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {

    private final long serialNumber;
    private final int antId;

    public CPMCPWR_ReadDeviceInfoPacket(CPMCPWR_RspCode responseCode, byte[] payload) {
        super(Packet.Type.CPMCPWR_ReadDeviceInfoPacket, responseCode);
        // Decoding starts at index 3, so the payload must hold at least 9 bytes: indices 3 to 6
        // for the serial and 7 to 8 for the ANT ID. A shorter array throws
        // ArrayIndexOutOfBoundsException.
        int i = 3;
        // Java evaluates arguments left to right, so the four i++ reads take indices 3, 4, 5 and 6
        // in that order.
        serialNumber = Convert.decode4Bytes(payload[i++], payload[i++], payload[i++], payload[i++]);
        antId = Convert.decode2Bytes(payload[i++], payload[i++]);
    }

    /**
     * Encodes a read device info request.
     * 
     * @param key
     *            16-bit passcode
     */
    public static byte[] encodeRequest(int key) {
        // The key is sent low byte first, so key 0x1234 gives {opcode, 0x34, 0x12}. Bits above the
        // low 16 are dropped by the byte casts.
        byte[] data = {CPMCPW_Packet.CPMCPW_OpCode.READ_DEVICE_INFO.getCode(), (byte) key, (byte) (key >> 8)};
        return data;
    }

    @Override public long getSerialNumber() {
        return serialNumber;
    }

    @Override public int getAntId() {
        return antId;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPWR_ReadDeviceInfoPacket").append(" [");
        sb.append("serialNumber").append('=').append(serialNumber);
        sb.append(", ").append("antId").append('=').append(antId);
        sb.append("]");
        return sb.toString();
    }
}
