/*
 * Marks an ActivityStorageChanged event by packet type only: the constructor never reads the
 * Decoder it is given, so the event carries no fields and toString prints empty brackets.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * ActivityStorageChanged event. The body is not decoded.
 */
public class TXCPE_ActivityStorageChangedPacket extends TXCPE_Packet {

    public TXCPE_ActivityStorageChangedPacket(Decoder decoder) {
        super(Packet.Type.TXCPE_ActivityStorageChangedPacket);
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityStorageChangedPacket []";
    }

}
