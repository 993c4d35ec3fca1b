/*
 * Holds the response to a Set Distance Measurement System request, keeping only its response code.
 * It encodes the request as two bytes: the op code followed by the code of the chosen system.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to a Set Distance Measurement System request.
 */
public class EFCPR_SetDistanceMeasurementSystemPacket extends EFCPR_Packet {

    /**
     * The decoder is not read; nothing beyond the response code is kept from this response.
     */
    public EFCPR_SetDistanceMeasurementSystemPacket(EFCP_RspCode rspCode, Decoder p) {
        super(Packet.Type.EFCPR_SetDistanceMeasurementSystemPacket, rspCode);
    }

    public static byte[] encodeRequest(EchoFitUserSettings.DistanceMeasurementSystem system) {
        byte[] packet = new byte[2];
        packet[0] = EFCP_OpCode.SetDistanceMeasurementSystem.getCode();
        // The enum's own code byte is sent as it is, so the device and the enum must agree on
        // these values.
        packet[1] = system.getCode();
        return packet;
    }

    @Override
    public String toString() {
        return "EFCPR_SetDistanceMeasurementSystemPacket [getRspCode()=" + getRspCode() + "]";
    }

}
