package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * EchoFit file download evt packet.
 */
public class EFCPE_FileDownloadPartPacket extends EFCPE_DownloadPartPacket {

    /**
     * Instantiates a new efcpe file download part packet.
     *
     * @param value the value
     */
    public EFCPE_FileDownloadPartPacket(Decoder value) {
        // The sequence number and payload are parsed by the shared base constructor.
        super(Packet.Type.EFCPE_FileDownloadPartPacket, value);
    }
}
