/*
 * Defines the shared base of sensor packets and the first step of parsing them. The first byte of
 * an incoming packet marks it as an event or a response. create maps that byte through
 * TXCP_TypeCode and hands the rest of the decoder to the matching subclass factory. TXCP_OpCode
 * holds the command codes that the requests in this package write as their first byte, and maps
 * codes back to constants.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class TXCP_Packet extends Packet {

    private static final Logger L = new Logger(TXCP_Packet.class);

    /**
     * All TXCP_Packets are either events or responses.
     */
    public enum TXCP_TypeCode {
        EventPacket(253),

        ResponsePacket(254);

        /**
         * Keys are the codes after the byte cast, so 253 and 254 are stored as -3 and -2; lookups
         * must use the same signed byte.
         */
        private static final SparseArray<TXCP_TypeCode> VALUES = new SparseArray<TXCP_Packet.TXCP_TypeCode>();

        static {
            for (TXCP_TypeCode type : TXCP_TypeCode.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        private final byte code;

        TXCP_TypeCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns null for a byte that matches neither constant.
         */
        public static TXCP_TypeCode fromCode(byte code) {
            return VALUES.get(code);
        }

    }

    /**
     * All TXCP_Packets have a TXCP_OpCode to specify the packet sub-type / command.
     */
    public enum TXCP_OpCode {
        GetDeviceTime(0x01), SetDeviceTime(0x02),

        GetActivityType(0x0b), SetActivityType(0x0c),

        GetActivityCalibration(0x15), SetActivityCalibration(0x16), ResetActivityCalibration(
                            0x17),

        GetCurrentSummary(0x1f), StopActivity(0x20), EraseActivities(
                            0x21),

        GetSummaries(0x29), GetActivity(0x2a),

        GetAppConfig(0x33), SetAppConfig(0x34), ResetAppConfig(0x35),

        Vibrate(0x3d),

        GetDump(0x47),

        AbortOperation(0xfc);

        // --------------------------------------------------------------------------------------
        // ------------------------------------- STATICS ----------------------------------------
        // --------------------------------------------------------------------------------------

        private static final SparseArray<TXCP_OpCode> VALUES = new SparseArray<TXCP_Packet.TXCP_OpCode>();

        static {
            // Each constant is indexed by its signed code; for example, AbortOperation's 0xfc is
            // stored under -4. If two constants shared a code, only the later one would remain.
            for (TXCP_OpCode type : TXCP_OpCode.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        // --------------------------------------------------------------------------------------
        // ------------------------------------- MEMBERS ----------------------------------------
        // --------------------------------------------------------------------------------------

        private final byte code;

        // --------------------------------------------------------------------------------------
        // ---------------------------------- INITIALIZATION ------------------------------------
        // --------------------------------------------------------------------------------------

        TXCP_OpCode(int code) {
            this.code = (byte) code;
        }

        // --------------------------------------------------------------------------------------
        // ---------------------------------- ACCESSORS -----------------------------------------
        // --------------------------------------------------------------------------------------

        public byte getCode() {
            return code;
        }

        /**
         * Yields null for a code that no constant uses.
         */
        public static TXCP_OpCode fromCode(byte code) {
            return VALUES.get(code);
        }
    }

    protected TXCP_Packet(Packet.Type type) {
        super(type);
    }

    public static TXCP_Packet create(Decoder decoder) {
        // uint8 gives 0 to 255, and the cast back to a signed byte turns 254 into -2 so it matches
        // the keys stored in TXCP_TypeCode.
        byte typeCodeByte = (byte) decoder.uint8();
        TXCP_TypeCode typeCode = TXCP_TypeCode.fromCode(typeCodeByte);

        // An unknown first byte is logged and yields null, leaving the remaining bytes unread.
        if (typeCode == null) {
            L.e("create invalid type code", typeCodeByte);
            return null;
        }

        switch (typeCode) {
            case EventPacket:
                return TXCPE_Packet.create_2(decoder);
            case ResponsePacket:
                return TXCPR_Packet.create_2(decoder);
        }

        // Only reached if a type code is added without a case, since both current constants return
        // above.
        throw new AssertionError("Unexpected type code " + typeCode);
    }
}
