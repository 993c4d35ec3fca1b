package com.ralrevio.connector.packets.efcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * A decoder of all (possible) {@link com.ralrevio.connector.capabilities.EchoFitFileDownload} events.
 */
public abstract class EFCPE_Packet extends EFCP_Packet {

    private static final String TAG = "EFCPE_Packet";
    private static final Logger L = new Logger(TAG);

    /**
     * Create an EFCP packet from a {@link com.ralrevio.common.codecs.Decoder}.
     *
     * @param value containing the encoded packet.
     * @return the created packet or null
     */
    public static EFCP_Packet create(Decoder value) {
        // Returns null when the event code is unknown.
        return createPacket(value);
    }
    
    protected EFCPE_Packet(Packet.Type type) {
        super(type);
    }

    /**
     * EFCP Events codes
     */
    public enum EFCP_EvtCode {

        FileListDownloadDataPart(100),
        FileDownloadDataPart(101),
        SetNotification(200),
        FileDownloadError(102);
        
        private final byte code;
        
        EFCP_EvtCode(int code) {
            // Codes are narrowed to a byte, so 200 is stored as -56. createPacket narrows the
            // decoded uint8 the same way, so both sides agree.
            this.code = (byte) code;
        }
        
        public byte getCode() {
            return code;
        }
        
        /**
         * The map is keyed by the signed byte code, so a lookup with an unnarrowed int such as 200
         * would miss.
         */
        private static final SparseArray<EFCP_EvtCode> VALUES = new SparseArray<>();
        
        static {
            for (EFCP_EvtCode type : EFCP_EvtCode.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        /**
         * Gets the event code corresponding to the given code.
         *
         * @param code the code
         * @return the event code, or null if invalid code
         */
        public static EFCP_EvtCode fromCode(byte code) {
            return VALUES.get(code);
        }
        
    }
    
    /**
     * Creates the packet.
     *
     * @param value the value
     * @return the efcpe_ packet
     */
    public static EFCPE_Packet createPacket(Decoder value) {

        EFCPE_Packet packet = null;

        // The event code is read as the byte at position 1, after the leading byte.
        value.assertPosition(1);

        byte code = (byte) value.uint8();

        EFCP_EvtCode evtCode = EFCP_EvtCode.fromCode(code);

        // An unknown code is logged and the method returns null instead of throwing.
        if (evtCode == null) {
            L.e("create invalid evt code", code);

        } else {

            switch(evtCode) {
            
            case FileListDownloadDataPart:
                packet = new EFCPE_FileListDownloadPartPacket(value);
                break;
                
            case FileDownloadDataPart:
                packet = new EFCPE_FileDownloadPartPacket(value);
                break;
                
            case SetNotification:
                packet = new EFCPE_SetNotification(value);
                break;

            case FileDownloadError:
                packet = new EFCPE_FileDownloadErrorPacket(value);
                break;
                
            // This is unreachable while every enum constant has a case. Adding a constant without
            // a case throws here.
            default:
                throw new AssertionError("Unexpected evt code " + evtCode);
            
            }

        }
        
        return packet;
    }
    
}
