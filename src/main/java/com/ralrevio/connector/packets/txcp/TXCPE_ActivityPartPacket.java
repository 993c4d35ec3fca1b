/*
 * Decodes one ActivityPart event from a Decoder that has already passed the event code. The
 * constructor reads the sequence number and then copies every remaining byte as this part's chunk,
 * so the Decoder must hold nothing beyond this one part. getData hands out the stored array
 * itself, so a caller that writes into it changes the packet.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * ActivityPart event: an 8-bit sequence number, then one chunk of the transfer.
 */
public class TXCPE_ActivityPartPacket extends TXCPE_Packet {

    private final int sequenceNumber;

    private final byte[] data;

    public TXCPE_ActivityPartPacket(Decoder decoder) {
        super(Packet.Type.TXCPE_ActivityPartPacket);
        // The first byte after the event code is the part's sequence number, read unsigned as
        // 0..255.
        this.sequenceNumber = decoder.uint8();

        // A part with no payload bytes leaves data null rather than an empty array. Null marks the
        // end of the transfer.
        if (decoder.remaining() > 0) {
            this.data = decoder.copyRemaining();
        } else {
            this.data = null;
        }
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * @return the chunk, or null if this part ends the transfer
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for an ending part, so a log line shows the end of the
        // transfer without any length check.
        return "TXCPE_ActivityPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
    }

}
