package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * EchoFit file download error event.
 */
public class EFCPE_FileDownloadErrorPacket extends EFCPE_Packet {
    
    /**
     * Instantiates a new EFCPE file download error packet.
     *
     * @param value the value
     */
    public EFCPE_FileDownloadErrorPacket(Decoder value) {
        // The decoder is not read, because this event carries nothing beyond its event code.
        super(Packet.Type.EFCPE_FileDownloadErrorPacket);
    }
    
    @Override
    public String toString() {
        return getClass().getName() + 
               " []";
    }
}
