/*
 * Turns a raw response byte array into a typed response packet. Byte 0 holds the opcode of the
 * request being answered, byte 1 the result code, and parameters start at byte 2. create decodes
 * both header bytes and then picks a subclass by opcode, passing along the data and the decoded
 * result. Each subclass reads its parameters only when successfull() is true. An opcode with no
 * case here is logged and gives null.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

/**
 * See {@link DCP_Packet}
 */
public class DCPR_Packet extends DCP_Packet {

    private static final Logger L = new Logger(DCPR_Packet.class);

    public enum DCPR_RspCode {
        NOT_SUPPORTED(0x03), RESERVED(0x00), SUCCESS(0x01), UNKNOWN_OPCODE(0x02), UNSPECIFIED_ERROR(0x04);

        /**
         * Filled once by the static block as the enum loads, so fromCode is a single lookup. The
         * byte codes are widened to int keys, and all five declared codes are non-negative, so
         * they match what fromCode looks up.
         */
        private static final SparseArray<DCPR_RspCode> VALUES = new SparseArray<DCPR_RspCode>();
        static {
        for (DCPR_RspCode type : DCPR_RspCode.values())
            VALUES.put(type.getCode(), type);
    }

        private final byte mCode;

        private DCPR_RspCode(int code) {
            // Every declared code fits in one byte, so the narrowing cast loses nothing.
            mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        /**
         * Never returns null. Any byte outside the five codes maps to UNSPECIFIED_ERROR, so a
         * response with an unknown code counts as failed. For example 0x07 has no entry, and 0xFF
         * widens to -1, which also has no entry.
         */
        public static DCPR_RspCode fromCode(byte code) {
            DCPR_RspCode rsp = VALUES.get(code);
            if (rsp == null) {
                rsp = UNSPECIFIED_ERROR;
            }
            return rsp;
        }
    };

    /**
     * The DCPR_Packet response opcode offset 0x00
     */
    protected static final byte RESPONSE_TO_OPCODE_OFFSET = 0x00;

    /**
     * The DCPR_Packet response code offset 0x01
     */
    protected static final byte RESPONSE_ERROR_OFFSET = 0x01;

    /**
     * The DCPR_Packet response parameters start offset 0x02
     */
    protected static final byte RESPONSE_PARAMS_OFFSET = 0x02;

    /**
     * Set once at construction. Subclass constructors check it through successfull() before
     * reading any parameter bytes.
     */
    private final DCPR_RspCode rspCode;

    protected DCPR_Packet(Type type, DCPR_RspCode rspCode) {
        super(type);

        this.rspCode = rspCode;
    }

    /**
     * Only SUCCESS (0x01) counts. RESERVED (0x00) and every error code give false.
     */
    public boolean successfull() {
        return this.rspCode == DCPR_RspCode.SUCCESS;
    }

    public DCPR_RspCode getRspCode() {
        return rspCode;
    }
    
    /**
     * Creates a DCP response packet based on data
     * 
     * @param data
     * @return a DCP response packet, or null if the op code is not handled
     */
    public static DCPR_Packet create(byte[] data) {
        DCPR_Packet dcpR_Packet = null;

        // data must hold at least two bytes, because indexes 0 and 1 are read before any opcode
        // check.
        DCP_OpCode opCode = DCP_OpCode.fromCode(data[RESPONSE_TO_OPCODE_OFFSET]);
        DCPR_RspCode rspCode = DCPR_RspCode.fromCode(data[RESPONSE_ERROR_OFFSET]);

        // The SET and GET answers for the same setting are parsed by one shared class.
        switch (opCode) {
            // DCP_Packets that require responses
            case SET_BACKLIGHT:
            case GET_BACKLIGHT:
                dcpR_Packet = new DCPR_BacklightPacket(data, rspCode);
                break;

            case SET_PAGE:
            case GET_PAGE:
                // Page index is the only response class here that is given the parameter offset
                // explicitly; the others receive only the data and rspCode.
                dcpR_Packet = new DCPR_PageIndexPacket(data, RESPONSE_PARAMS_OFFSET, rspCode);
                break;

            case SET_DATE:
            case GET_DATE:
                dcpR_Packet = new DCPR_DatePacket(data, rspCode);
                break;
                
            case SET_COLOR_INVERTED:
            case GET_COLOR_INVERTED:
                dcpR_Packet = new DCPR_ColorInvertedPacket(data, rspCode);
                break;
                
            case GET_CONFIG_VERSIONS:
                dcpR_Packet = new DCPR_ConfigVersionsPacket(data, rspCode);
                break;
                
            case SET_AUTO_PAGE_SCROLL:
                dcpR_Packet = new DCPR_AutoPageScrollPacket(data, rspCode);
                break;
                
            case SET_DATE_DISPLAY_OPTIONS:
            case GET_DATE_DISPLAY_OPTIONS:
                dcpR_Packet = new DCPR_DateDisplayOptionsPacket(data, rspCode);
                break;
                
            case SET_SLEEP_ON_DISCONNECT:
                dcpR_Packet = new DCPR_SleepOnDisconnectPacket(data, rspCode);
                break;
                
            case PLAY_SOUND:
                dcpR_Packet = new DCPR_PlaySoundPacket(data, rspCode);
                break;

            // Reached for opcodes with no response class, so callers must handle a null result.
            default:
                L.e("create unexpected DCPR op code", opCode);
                break;
        }

        return dcpR_Packet;
    }

}
