package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * EchoFit File Download Part Event.
 * <p>
 * This is the base class for the actual events ({@link EFCPE_FileListDownloadPartPacket} and {@link EFCPE_FileDownloadPartPacket}).
 */
public abstract class EFCPE_DownloadPartPacket extends EFCPE_Packet {
    
    /** The sequence number. */
    private final int sequenceNumber;
    
    /** The data. */
    private final byte[] data;
    
    /**
     * Instantiates a new efcpe_ download part packet.
     *
     * @param eventType the event type
     * @param value the value
     */
    public EFCPE_DownloadPartPacket(Packet.Type eventType, Decoder value) {
        super(eventType);
        // The first byte after the event code is the part's sequence number, read unsigned as
        // 0..255.
        this.sequenceNumber = value.uint8();
        
        final int n = value.remaining();
        
        // A part with no payload bytes leaves data null rather than an empty array, so callers of
        // getData must check for null.
        if (n > 0) {
            this.data = value.copyRemaining();
        } else {
            this.data = null;
        }
    }
    
    /**
     * Gets the sequence number.
     *
     * @return the sequence number
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getName() + 
               " [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) +
               "]";
    }
}
