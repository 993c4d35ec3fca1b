/*
 * Decodes generic response payloads, in which byte 0 names the op code being answered and byte 1
 * holds the result code. create checks the length, maps both bytes through their enums, and picks
 * the subclass from the answered op code. The result code is stored in this base class, and
 * successful() compares it with SUCCESS. Payloads that are too short and answered op codes that
 * are unknown or unhandled are logged and give null.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

public abstract class DTCPR_Packet extends DTCP_Packet {

    private static final Logger L = new Logger(DTCPR_Packet.class);

    private static final int RESPONSE_TO_OPCODE_OFFSET = 0;
    private static final int RESPONSE_ERROR_OFFSET = 1;

    enum DTCPR_RspCode {
        RESERVED(0),
        SUCCESS(1),
        UNSPECIFIED_ERROR(2),
        INIT_DATA_TRANSFER_FAILED(3),
        WRONG_STATE(4),
        OPCODE_NOT_SUPPORTED(5),
        NOT_READY(6),
        ENABLE_DEBUG_FAILED(7);

        private static final SparseArray<DTCPR_RspCode> VALUES = new SparseArray<DTCPR_Packet.DTCPR_RspCode>();

        static {
            for (DTCPR_RspCode type : DTCPR_Packet.DTCPR_RspCode.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        private final byte mCode;

        DTCPR_RspCode(int code) {
            mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        /**
         * Never returns null: any byte outside 0–7, such as 9, becomes UNSPECIFIED_ERROR, so every
         * packet holds a response code.
         */
        public static DTCPR_RspCode fromCode(byte code) {
            DTCPR_RspCode rsp = VALUES.get(code);

            if (rsp == null)
                rsp = UNSPECIFIED_ERROR;

            return rsp;
        }

    }

    // ///////////////////////////////////////////////////////////////////////////////////////////

    private final DTCPR_RspCode rspCode;

    protected DTCPR_Packet(Type type, DTCPR_RspCode rspCode) {
        super(type);

        this.rspCode = rspCode;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////

    public DTCPR_RspCode getRspCode() {
        return rspCode;
    }

    public boolean successful() {
        return rspCode == DTCPR_RspCode.SUCCESS;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////

    public static DTCPR_Packet create(byte[] pData) {

        // Both offsets must exist, so at least two bytes are needed; a one-byte payload fails
        // because its length equals RESPONSE_ERROR_OFFSET.
        if (pData == null || pData.length <= RESPONSE_ERROR_OFFSET) {
            L.e("create DTCP response too short", pData == null ? 0 : pData.length);
            return null;
        }

        DTCP_OpCode opCode = DTCP_OpCode.fromCode(pData[RESPONSE_TO_OPCODE_OFFSET]);
        DTCPR_RspCode rspCode = DTCPR_RspCode.fromCode(pData[RESPONSE_ERROR_OFFSET]);

        if (opCode == null) {
            L.e("create unknown DTCP op code", pData[RESPONSE_TO_OPCODE_OFFSET]);
            return null;
        }

        DTCPR_Packet packet = null;
        // Only answers to INIT_DATA_TRANSFER, END_TRANSFER and CONFIG_HASH become packets; an
        // answer to any other known op code, such as CONFIG_DELETE, returns null.
        switch (opCode) {
            case INIT_DATA_TRANSFER:
                packet = new DTCPR_InitDataTransferPacket(pData, rspCode);
                break;
            case END_TRANSFER:
                packet = new DTCPR_EndTransferPacket(pData, rspCode);
                break;
            case CONFIG_HASH:
                packet = new DTCPR_ConfigHashPacket(pData, rspCode);
                break;
            default:
                L.e("create unexpected DTCP op code", opCode);
                break;
        }

        return packet;
    }

}
