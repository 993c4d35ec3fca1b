/*
 * Holds the response to a Set Alarms request, which keeps only its response code, and builds the
 * request bytes. The request is the op code, the alarm count, a zero byte, then each alarm in the
 * three-byte version 0 layout.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.packets.Packet;

import java.util.List;

/**
 * Response to a Set Alarms request.
 */
public class EFCPR_SetAlarmsPacket extends EFCPR_Packet {

    public EFCPR_SetAlarmsPacket(EFCP_RspCode rspCode, Decoder p) {
        super(Packet.Type.EFCPR_SetAlarmsPacket, rspCode);
    }

    public static byte[] encodeRequest(List<EchoFitAlarms.Alarm> alarms) {
        // Three header bytes plus one fixed-size record per alarm; two alarms give 2 * 3 + 3 = 9
        // bytes.
        byte[] packet = new byte[EFCP_AlarmVersion0.getLength() * alarms.size() + 3];
        packet[0] = EFCP_OpCode.SetAlarms.getCode();
        packet[1] = (byte) alarms.size();
        packet[2] = 0x00;
        int pos = 3;
        // pos advances by the record length, so the records lie back to back after the three
        // header bytes.
        for (EchoFitAlarms.Alarm alarm : alarms) {
            EFCP_AlarmVersion0.encode(alarm, packet, pos);
            pos += EFCP_AlarmVersion0.getLength();
        }
        return packet;
    }

    @Override
    public String toString() {
        return "EFCPR_SetAlarmsPacket [getRspCode()=" + getRspCode() + "]";
    }

}
