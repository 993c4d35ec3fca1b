/*
 * Holds a DumpPart event as a bare type; unlike the other part events, it keeps no sequence number
 * or chunk, because its Decoder is never read.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * DumpPart event. The body is not decoded.
 */
public class TXCPE_DumpPartPacket extends TXCPE_Packet {

    public TXCPE_DumpPartPacket(Decoder decoder) {
        super(Packet.Type.TXCPE_DumpPartPacket);
    }

    @Override
    public String toString() {
        return "TXCPE_DumpPartPacket []";
    }

}
