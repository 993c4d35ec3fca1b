/*
 * Turns an incoming event packet into a typed object. create_2 checks that the decoder sits at
 * offset 1, reads one event-code byte, maps it through TXCP_EventCode and hands the same decoder
 * to the matching subclass constructor, which reads the rest. An unknown code is logged and, like
 * None, yields null, so callers must handle a null packet.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class TXCPE_Packet extends TXCP_Packet {
	
    private static final Logger L = new Logger(TXCPE_Packet.class);

    /**
     * Each constant stores its code as a signed byte, and fromCode is given the same cast, so a
     * wire value read as 0..255 and cast to byte finds the same key.
     */
    public enum TXCP_EventCode {
        None(0),
        ActivityStorageChanged(1),
        ActivityStartEnd(2),
        SummariesPart(100),
        ActivityPart(101),
        DumpPart(102),
        ;

        private final byte code;

        TXCP_EventCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static TXCP_EventCode fromCode(byte code) {
            return VALUES.get(code);
        }

        /**
         * Filled by the static block below, which runs only after all constants exist;
         * SparseArray.get returns null for a code with no constant.
         */
        private static final SparseArray<TXCP_EventCode> VALUES = new SparseArray<TXCP_EventCode>();

        static {
            TXCP_EventCode[] values = TXCP_EventCode.values();
            for (TXCP_EventCode value : values) {
                VALUES.put(value.getCode(), value);
            }
        }

    }
    
    protected TXCPE_Packet(Packet.Type type) {
        super(type);
    }

    public static TXCP_Packet create(Decoder decoder) {
        return create_2(decoder);
    }

    public static TXCPE_Packet create_2(Decoder decoder) {
        TXCPE_Packet packet = null;

        decoder.assertPosition(1);

        int code = decoder.uint8();
        TXCP_EventCode eventCode = TXCP_EventCode.fromCode((byte) code);

        if (eventCode == null) {
            L.e("create invalid event code", (byte) code);

        } else {
            switch (eventCode) {
                case None:
                    break;
                case ActivityStorageChanged:
                    packet = new TXCPE_ActivityStorageChangedPacket(decoder);
                    break;
                case ActivityStartEnd:
                    packet = new TXCPE_ActivityStartEndPacket(decoder);
                    break;
                case SummariesPart:
                    packet = new TXCPE_SummariesPartPacket(decoder);
                    break;
                case ActivityPart:
                    packet = new TXCPE_ActivityPartPacket(decoder);
                    break;
                case DumpPart:
                    packet = new TXCPE_DumpPartPacket(decoder);
                    break;
                // Reached only if a constant is added without a matching case here.
                default:
                    throw new AssertionError("Unexpected event code " + eventCode);
            }
        }

        return packet;
    }
}
