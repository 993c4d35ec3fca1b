/*
 * Decodes a set-notification event body read after the event code: fixed header fields, then an
 * optional trailing payload exposed through getters.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * EchoFit Set Notification.
 */
public class EFCPE_SetNotification extends EFCPE_Packet {
    
    /** The UID. */
    private final long  UID;
    private final int  sequence;
    private final int  commandID;
    private final int  AttID;
    private final byte[] data;

    public EFCPE_SetNotification(Decoder value) {
        super(Packet.Type.EFCPE_SetNotification);
        // Wire order is sequence, command ID, a 32-bit UID, then attribute ID; reordering these
        // reads shifts every later field.
        this.sequence = value.uint8();
        this.commandID = value.uint8();
        this.UID = value.uint32();
        this.AttID = value.uint8();

        // A body with nothing after the header leaves data null rather than an empty array.
        if (value.remaining() > 0) {
            this.data = value.copyRemaining();
        }
        else {
            this.data = null;
        }
    }

    /**
     * The UID is held as a long so the unsigned 32-bit value fits; the int cast wraps high values,
     * e.g. 4294967295 returns -1.
     */
    public int getUID() {
        return (int)UID;
    }

    public int getAttID() {
        return AttID;
    }

    public int getSequenceID() {
        return sequence;
    }

    public int getCommandID() {
        return commandID;
    }

    public byte[] getData() {
        return data;
    }

    
    @Override
    public String toString() {
        return getClass().getName() + 
               " [sequenceNumber=" + sequence + ", UID=" + UID + " ,commandID=" + commandID + " , data="+ Arrays.toString(data) +
               "]";
    }
}
