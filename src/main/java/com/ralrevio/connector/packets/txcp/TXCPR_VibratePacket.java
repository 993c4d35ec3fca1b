/*
 * Builds the 20-byte vibrate request from a list of tick counts and parses its reply, which
 * carries nothing beyond the response code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_VibratePacket extends TXCPR_Packet {

    public TXCPR_VibratePacket(TXCPR_Packet.TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_VibratePacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_VibratePacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(int... pattern) {
        byte[] data = new byte[20];
        data[0] = TXCP_OpCode.Vibrate.getCode();

        try {
            // Entries at even positions go to data[i+1] and odd ones to data[i+11], each cut to
            // its low 8 bits. The first write past index 19, such as i = 9 going to 20, ends the
            // loop.
            for (int i = 0; i < pattern.length; i++) {
                byte tickCount = (byte) pattern[i];
                if (i % 2 == 0) {
                    data[i + 1] = tickCount;
                } else {
                    data[i + 11] = tickCount;
                }
            }
        } catch (Exception ignored) {
            // Pattern entries that do not fit are dropped
        }

        return data;
    }

}
