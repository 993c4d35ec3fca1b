/*
 * Decodes the response packets that arrive on an EFCP characteristic. createResponse reads the op
 * code byte and then the response code byte, and turns each into its enum through a lookup table.
 * It then hands the decoder, now past those two bytes, to the subclass that matches the op code.
 * Subclasses pass the response code up through the protected constructor, so getRspCode and
 * success behave the same for all of them. An unknown op or response code is logged and gives
 * null, so callers must check for null.
 */
package com.ralrevio.connector.packets.efcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * A Response Packet received via an EFCP Characteristic.
 * 
 * @see EFCP_Packet
 */
public abstract class EFCPR_Packet extends EFCP_Packet {

    private static final String TAG = "EFCPR_Packet";
    private static final Logger L = new Logger(TAG);

    /**
     * The possible response codes returned for an EFCP request.
     */
    public static enum EFCP_RspCode {
        /**
         * The numbers are the wire values of the response code byte; fromCode maps a received byte
         * back to one of these constants.
         */
        Success(1), OpCodeNotSupported(2), InvalidParameter(3), OperationFailed(4);

        /**
         * Keyed by code; get returns null for a byte with no entry, which is how createResponse
         * spots an unknown response code.
         */
        private static final SparseArray<EFCP_RspCode> VALUES = new SparseArray<EFCP_RspCode>();

        static { // Allocate a lookup table
            for (EFCP_RspCode type : EFCP_RspCode.values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        private final byte code;

        private EFCP_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static EFCP_RspCode fromCode(byte code) {
            // The byte widens to an int key, so only the codes 1 to 4 find an entry and any other
            // byte returns null.
            return VALUES.get(code);
        }

        public boolean success() {
            return this == Success;
        }
    };

    /** The Response Code of the request sent from the client */
    private final EFCP_RspCode rspCode;

    protected EFCPR_Packet(Packet.Type type, EFCP_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    /** @return the Response Code of the request sent from the client */
    public EFCP_RspCode getRspCode() {
        return rspCode;
    }

    /** @return true if the response returned success */
    public boolean success() {
        return rspCode.success();
    }

    /**
     * Factory method to create a {@link EFCPR_Packet}.
     * 
     * @see #createResponse(Decoder)
     */
    public static EFCP_Packet create(Decoder p) {
        // Returns the same object as createResponse, typed as the base EFCP_Packet.
        return createResponse(p);
    }

    /**
     * Factory method to create a {@link EFCPR_Packet}.
     * <p>
     * Returns null if the op code or response code is unknown.
     */
    public static EFCPR_Packet createResponse(Decoder p) {

        EFCPR_Packet rsp = null;

        // Reading starts at position 1, so one leading byte has been consumed before this call,
        // and the decoder checks that position before the op code is read.
        p.assertPosition(1);

        byte opCodeByte = (byte) p.uint8();

        EFCP_OpCode opCode = EFCP_OpCode.fromCode(opCodeByte);

        if (opCode == null) {
            L.e("create invalid op code", opCodeByte);
            return null;
        }

        // The response code directly follows the op code; after this read the decoder points at
        // the payload that the subclass constructor receives.
        byte rspCodeByte = (byte) p.uint8();

        EFCP_RspCode rspCode = EFCP_RspCode.fromCode(rspCodeByte);

        if (rspCode == null) {
            L.e("create invalid rsp code", rspCodeByte);
            return null;
        }

        // Each case passes the decoder on, so the matching subclass can read any payload specific
        // to its operation.
        switch (opCode) {
        case GetUserProfile:
            rsp = new EFCPR_GetUserProfilePacket(rspCode, p);
            break;
        case SetUserProfile:
            rsp = new EFCPR_SetUserProfilePacket(rspCode, p);
            break;
        case GetGoals:
            rsp = new EFCPR_GetGoalsPacket(rspCode, p);
            break;
        case SetGoals:
            rsp = new EFCPR_SetGoalsPacket(rspCode, p);
            break;
        case GetMobileAlertsPreference:
            rsp = new EFCPR_GetMobileAlertsPreferencePacket(rspCode, p);
            break;
        case SetMobileAlertsPreference:
            rsp = new EFCPR_SetMobileAlertsPreferencePacket(rspCode, p);
            break;
        case GetAlarms:
            rsp = new EFCPR_GetAlarmsPacket(rspCode, p);
            break;
        case SetAlarms:
            rsp = new EFCPR_SetAlarmsPacket(rspCode, p);
            break;
        case BeginFileListDownload:
            rsp = new EFCPR_BeginFileListDownloadPacket(rspCode, p);
            break;
        case BeginFileDownload:
            rsp = new EFCPR_BeginFileDownloadPacket(rspCode, p);
            break;
        case DeleteFile:
            rsp = new EFCPR_DeleteFilePacket(rspCode, p);
            break;
        case GetDistanceMeasurementSystem:
            rsp = new EFCPR_GetDistanceMeasurementSystemPacket(rspCode, p);
            break;
        case SetDistanceMeasurementSystem:
            rsp = new EFCPR_SetDistanceMeasurementSystemPacket(rspCode, p);
            break;
        case AbortOperation:
            rsp = new EFCPR_AbortOperationPacket(rspCode, p);
            break;
        default:
            // Reached only if EFCP_OpCode has a value not handled above, because an unknown op
            // code byte has already returned null.
            throw new AssertionError("Unexpected op code " + opCode);
        }

        return rsp;
    }

}
