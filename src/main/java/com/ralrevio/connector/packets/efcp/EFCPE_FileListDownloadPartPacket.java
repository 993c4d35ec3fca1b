package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * EchoFit file list download part event.
 */
public class EFCPE_FileListDownloadPartPacket extends EFCPE_DownloadPartPacket {

    /**
     * Instantiates a new efcpe file list download part packet.
     *
     * @param value the value
     */
    public EFCPE_FileListDownloadPartPacket(Decoder value) {
        // This has the same layout as a file part, and only the packet type differs.
        super(Packet.Type.EFCPE_FileListDownloadPartPacket, value);
    }
}
