/*
 * Reads the device clock from a reply and builds the one-byte request for it.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Time_20000102;

public class TXCPR_GetDeviceTimePacket extends TXCPR_Packet {
	
    private final TimeInstant deviceTime;

    public TXCPR_GetDeviceTimePacket(TXCP_RspCode rspCode, Decoder data) {
        super(Packet.Type.TXCPR_GetDeviceTimePacket, rspCode);

        if (success()) {
            // A four-byte seconds count, held in a long because it can exceed Integer.MAX_VALUE,
            // then scaled to milliseconds for decode: 10 becomes 10000.
            long iDeviceTimeSecs = data.uint32();
            this.deviceTime = Time_20000102.decode(iDeviceTimeSecs * 1000);
        } else {
            // Null when the device reports failure; no bytes are read in that case.
            this.deviceTime = null;
        }
    }

    public TimeInstant getDeviceTime() {
        return deviceTime;
    }

    @Override
    public String toString() {
        return "TXCPR_GetDeviceTimePacket ["
                + "deviceTime=" + deviceTime
                + ", getRspCode()=" + getRspCode()
                + "]";
    }


    public static byte encodeRequest() {
        return TXCP_OpCode.GetDeviceTime.getCode();
    }
}
