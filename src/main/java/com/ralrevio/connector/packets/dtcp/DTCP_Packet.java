/*
 * Decodes notifications from a BTLE characteristic into typed packets. create_2 reads the
 * characteristic's op code and payload and maps the op code through DTCP_OpCode. A generic
 * response is handed to DTCPR_Packet.create, and a packet response becomes a
 * DTCP_PacketResponsePacket. Unknown or unhandled op codes and payloads that are too short are
 * logged and give null, so callers of create or create_2 must handle a null result.
 */
package com.ralrevio.connector.packets.dtcp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

/**
 * Base for packets decoded from the DTCP characteristic. create_2 picks the subclass from the
 * characteristic's op code.
 */
public abstract class DTCP_Packet extends Packet {

    private static final Logger L = new Logger(DTCP_Packet.class);

    /**
     * Delegates to create_2, so it may return null.
     */
    public static Packet create(BTLECharacteristic characteristic) {
        return create_2(characteristic);
    }

    public enum DTCP_OpCode {
        // Opcode Descriptions
        // 0                               Reserved
        // 1                               Response
        // 2                               Packet Response
        // 3                               Initialize Data Transfer
        // 5                               Data Transfer
        // 7                               End Data transfer
        // 10                              Configuration Hash
        // 12                              Configuration Delete
        // 11                              Element Update
        NULL(0),
        RESPONSE(1),
        PACKET_RESPONSE(2),
        INIT_DATA_TRANSFER(3),
        DATA_PACKET(5),
        END_TRANSFER(7),
        CONFIG_HASH(10),
        CONFIG_DELETE(12),
        ELEMENTS_UPDATE(11),
        UNKNOWN(255);

        /**
         * Keys are the byte codes widened to int, which sign-extends them, so UNKNOWN (255) is
         * stored under -1 and a received 0xFF byte still finds it.
         */
        private static final SparseArray<DTCP_OpCode> VALUES = new SparseArray<DTCP_Packet.DTCP_OpCode>();

        static {
            for (DTCP_OpCode type : DTCP_Packet.DTCP_OpCode.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        private final byte mCode;

        DTCP_OpCode(int code) {
            mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        /**
         * Returns null for any code missing from the table, such as 4, 6 or 8, which create_2
         * reports as an unknown op code.
         */
        public static DTCP_OpCode fromCode(byte code) {
            return VALUES.get(code);
        }

    }

    // ///////////////////////////////////////////////////////////////////////////////////////////

    protected DTCP_Packet(Type type) {
        super(type);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////

    public static DTCP_Packet create_2(BTLECharacteristic characteristic) {

        byte[] pData = characteristic.getCommandResponseBytes();
        final DTCP_OpCode opCode = DTCP_OpCode.fromCode(characteristic.getOpCode());
        if (opCode == null) {
            L.e("create unknown DCP op code", characteristic.getOpCode());
            return null;
        }

        DTCP_Packet packet = null;
        // Only RESPONSE and PACKET_RESPONSE yield a packet here; other known op codes, such as
        // INIT_DATA_TRANSFER or CONFIG_HASH, are logged and give null.
        switch (opCode) {
            case RESPONSE:
                packet = DTCPR_Packet.create(pData);
                break;
            case PACKET_RESPONSE:
                // The response packet's constructor reads byte 0 without checking, so an empty or
                // null payload must be rejected before it is built.
                if (pData == null || pData.length < 1) {
                    L.e("create DCP packet response too short", opCode);
                    break;
                }
                packet = new DTCP_PacketResponsePacket(pData);
                break;
            default:
                L.e("create unexpected DCP op code", opCode);
                break;
        }

        return packet;
    }

}
