/*
 * Holds the sequence number taken from the first payload byte of a packet response; the
 * constructor needs at least one byte, which create_2 checks first.
 */
package com.ralrevio.connector.packets.dtcp;

import com.ralrevio.connector.util.Convert;

public class DTCP_PacketResponsePacket extends DTCP_Packet {

    private final int sequence;

    public DTCP_PacketResponsePacket(byte[] pData) {
        super(Type.DTCP_PacketResponsePacket);
        sequence = Convert.decode1Byte(pData[0]);
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "DTCP_PacketResponsePacket [sequence=" + sequence + "]";
    }
}
