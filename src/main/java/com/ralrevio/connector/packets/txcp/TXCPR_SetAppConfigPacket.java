/*
 * Parses the sensor's reply to a set-app-config command, which holds only a one-byte part number
 * after the response code, and builds the matching request: the op code, the part byte, then 1 to
 * 16 config bytes.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetAppConfigPacket extends TXCPR_Packet {

    private final int part;

    public TXCPR_SetAppConfigPacket(TXCPR_Packet.TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetAppConfigPacket, rspCode);

        part = decoder.uint8();
    }

    public int getPart() {
        return part;
    }

    @Override
    public String toString() {
        return "TXCPR_SetAppConfigPacket [part=" + part + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(int part,
                                       byte[] configData) {
        // With no activity type byte, the chunk may hold 16 bytes, one more than a calibration
        // chunk, so both kinds of request are at most 18 bytes long.
        if (configData.length < 1 || configData.length > 16)
            throw new IllegalArgumentException(
                    "TXCPR_SetAppConfigPacket.encodeRequest() data must be between 1-16 bytes long (inclusive)");

        byte[] data = new byte[configData.length + 2];
        int index = 0;
        data[index++] = TXCP_OpCode.SetAppConfig.getCode();
        // part keeps only its low 8 bits; for example, 3 config bytes with part 1 give [op, 1, c0,
        // c1, c2].
        data[index++] = (byte) part;

        for (byte v : configData) {
            data[index++] = v;
        }

        return data;
    }

}
