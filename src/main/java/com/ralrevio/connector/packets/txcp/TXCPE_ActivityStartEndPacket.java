/*
 * Represents an ActivityStartEnd event by its packet type alone; the constructor accepts the
 * Decoder like the part packets do but reads nothing from it, so any body bytes stay unread.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * ActivityStartEnd event. The body is not decoded.
 */
public class TXCPE_ActivityStartEndPacket extends TXCPE_Packet {

    public TXCPE_ActivityStartEndPacket(Decoder decoder) {
        super(Packet.Type.TXCPE_ActivityStartEndPacket);
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityStartEndPacket []";
    }

}
