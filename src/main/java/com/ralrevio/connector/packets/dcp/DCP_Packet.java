/*
 * Turns a received Display Control Profile characteristic into a typed packet by mapping its op
 * code byte to DCP_OpCode and choosing a decoder for it. Replies go to DCPR_Packet.create, and
 * display-state notifications become DCP_DisplayStatePacket. SET_PAGE yields a
 * DCPR_PageIndexPacket built from the same bytes with fixed arguments 1 and SUCCESS. The enum also
 * gives the op code bytes that the DCPR_ encode methods put first in outgoing requests.
 */
package com.ralrevio.connector.packets.dcp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;

/**
 * Display Control Profile packet
 * 
 */
public abstract class DCP_Packet extends Packet {
    private static final Logger L = new Logger(DCP_Packet.class);

    /**
     * @param characteristic
     * @return the decoded packet, or null for an unexpected op code
     */
    public static Packet create(BTLECharacteristic characteristic) {
        // Same as create_2, with the result widened to Packet.
        return create_2(characteristic);
    }

    public static DCP_Packet create_2(BTLECharacteristic characteristic) {
        final DCP_Packet packet;

        byte[] pData = characteristic.getCommandResponseBytes();
        final DCP_OpCode opCode = DCP_OpCode.fromCode(characteristic.getOpCode());

        // Only three op codes are decoded here. Any other constant, such as GET_PAGE or SET_DATE,
        // is logged and gives null.
        switch (opCode) {
        case RESPONSE:
            packet = DCPR_Packet.create(pData);
            break;

        case DISPLAY_STATE:
            packet = new DCP_DisplayStatePacket(pData);
            break;

        case SET_PAGE:
            packet = new DCPR_PageIndexPacket(pData, 1, DCPR_Packet.DCPR_RspCode.SUCCESS);
            break;

        default:
            L.e("create unexpected DCP op code", opCode);
            packet = null;
            break;
        }

        return packet;
    }

    public enum DCP_OpCode {
        NULL(0x00),

        RESPONSE(0x09),

        DISPLAY_STATE(0x01),

        GET_DISPLAY_STATE(0x04),

        SET_BACKLIGHT(0x02),

        GET_BACKLIGHT(0x05),

        SET_PAGE(0x03),

        GET_PAGE(0x06),

        SET_DATE(0x07),

        GET_DATE(0x08),

        SET_COLOR_INVERTED(0x0A),

        GET_COLOR_INVERTED(0x0B),

        GET_CONFIG_VERSIONS(0x0C),

        SET_AUTO_PAGE_SCROLL(0x0D),

        SET_DATE_DISPLAY_OPTIONS(0x0E),

        GET_DATE_DISPLAY_OPTIONS(0x0F),

        SET_SLEEP_ON_DISCONNECT(0x10),

        GET_SLEEP_ON_DISCONNECT(0x11),

        PLAY_SOUND(0x12);

        /**
         * The static block fills this once, keyed by code. Constants are declared out of code
         * order, but lookup goes by code, so that order does not matter. fromCode returns null for
         * a code with no constant.
         */
        private static final SparseArray<DCP_OpCode> VALUES = new SparseArray<>();

        static {
            for (DCP_OpCode type : DCP_OpCode.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        private final byte mCode;

        DCP_OpCode(int code) {
            // Every code is below 0x80, so the byte cast keeps the int's value.
            this.mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        public static DCP_OpCode fromCode(byte code) {
            return VALUES.get(code);
        }

    }

    protected DCP_Packet(Type type) {
        super(type);
    }
}
