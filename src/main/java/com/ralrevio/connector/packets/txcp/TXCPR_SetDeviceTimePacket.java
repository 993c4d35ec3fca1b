/*
 * Builds the fixed 10-byte set-device-time request and parses its reply, which carries nothing
 * beyond the response code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Time_20000102;

public class TXCPR_SetDeviceTimePacket extends TXCPR_Packet {

    public TXCPR_SetDeviceTimePacket(TXCPR_Packet.TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetDeviceTimePacket, rspCode);
    }

    public static byte[] encodeRequest(TimeInstant time) {
        // The encoded offset is divided by 1000 using integer division, which drops any remainder
        // before the value is sent.
        long offsetSec = Time_20000102.encode(time) / 1000; // 4 bytes
        byte[] data = new byte[10];
        data[0] = TXCP_OpCode.SetDeviceTime.getCode();
        // The seconds go out little-endian, low byte first. Bits above 32 are dropped, and bytes 5
        // to 9 stay zero from array initialization.
        data[1] = (byte) (offsetSec);
        data[2] = (byte) (offsetSec >> 8);
        data[3] = (byte) (offsetSec >> 16);
        data[4] = (byte) (offsetSec >> 24);

        // Unused 5-9

        return data;
    }

    @Override
    public String toString() {
        return "TXCPR_SetDeviceTimePacket [getRspCode()=" + getRspCode() + "]";
    }

}
