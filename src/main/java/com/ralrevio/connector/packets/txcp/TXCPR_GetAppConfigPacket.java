/*
 * Fetches app configuration in numbered parts: encodeRequest asks for one part, and the reply
 * echoes the part number and, on success, carries that part's bytes.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class TXCPR_GetAppConfigPacket extends TXCPR_Packet {
	
    private final int part;
    private final byte[] data;

    public TXCPR_GetAppConfigPacket(TXCP_RspCode rspCode, Decoder data) {
        super(Packet.Type.TXCPR_GetAppConfigPacket, rspCode);
        // Read before the success check, so a failed reply still carries it.
        this.part = data.uint8();

        if (success()) {
            // Every byte after the part number; null when the reply failed.
            this.data = data.copyRemaining();
        } else {
            this.data = null;
        }
    }

    public int getPart() {
        return part;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TXCPR_GetAppConfigPacket ["
                + "part=" + part
                + ", data=" + Arrays.toString(data)
                + ", getRspCode()=" + getRspCode()
                + "]";
    }


    public static byte[] encodeRequest(int part) {
        // The part is cut to one byte, so only 0..255 reach the device.
        byte[] data = new byte[2];
        data[ 0] = TXCP_OpCode.GetAppConfig.getCode();
        data[ 1] = (byte) part;
        return data;
    }
}
