/*
 * Base for replies to op-code requests: each one holds a response code, and success() is true only
 * for Success. create_2 reads the op code at offset 1 and the response code after it, then calls
 * the subclass for that op code, which reads its own fields from the same decoder starting just
 * after the response code. An unknown op code or response code is logged and create_2 returns
 * null; the response code is read only when the op code is known. Subclasses check success()
 * before reading fields that only successful replies carry, and otherwise set them to null or -1.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class TXCPR_Packet extends TXCP_Packet {

    private static final Logger L = new Logger(TXCPR_Packet.class);

    /**
     * create_2 never passes null here, and success() relies on that.
     */
    private final TXCP_RspCode rspCode;

    public static TXCP_Packet create(Decoder decoder) {
        return create_2(decoder);
    }
    
    protected TXCPR_Packet(Packet.Type type, TXCP_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }
    
    public TXCP_RspCode getRspCode() {
        return rspCode;
    }
    
    public boolean success() {
        return rspCode.success();
    }
    
    public static TXCPR_Packet create_2(Decoder decoder) {
        TXCPR_Packet packet = null;
        
        // Requires the decoder to have moved past exactly one byte before the op code.
        decoder.assertPosition(1);
        
        int iOpCode = decoder.uint8();
        // The 0..255 value is cast to byte in the same way the codes were when the table was
        // built, so lookups match.
        TXCP_OpCode opCode = TXCP_OpCode.fromCode((byte) iOpCode);
        if (opCode == null) {
            L.e("create invalid op code", (byte) iOpCode);
        } else {
            int iRspCode = decoder.uint8();
            TXCP_RspCode rspCode = TXCP_RspCode.fromCode((byte) iRspCode);
            if (rspCode == null) {
                L.e("create invalid rsp code", (byte) iRspCode);
            } else {
                switch(opCode) {
                case GetDeviceTime:
                    packet = new TXCPR_GetDeviceTimePacket(rspCode, decoder);
                    break;
                case SetDeviceTime:
                    packet = new TXCPR_SetDeviceTimePacket(rspCode, decoder);
                    break;
                case GetActivityType:
                    packet = new TXCPR_GetActivityTypePacket(rspCode, decoder);
                    break;
                case SetActivityType:
                    packet = new TXCPR_SetActivityTypePacket(rspCode, decoder);
                    break;
                case GetActivityCalibration:
                    packet = new TXCPR_GetActivityCalibrationPacket(rspCode, decoder);
                    break;
                case SetActivityCalibration:
                    packet = new TXCPR_SetActivityCalibrationPacket(rspCode, decoder);
                    break;
                case ResetActivityCalibration:
                    packet = new TXCPR_ResetActivityCalibrationPacket(rspCode, decoder);
                    break;
                case GetCurrentSummary:
                    packet = new TXCPR_GetCurrentSummaryPacket(rspCode, decoder);
                    break;
                case StopActivity:
                    packet = new TXCPR_StopActivityPacket(rspCode, decoder);
                    break;
                case EraseActivities:
                    packet = new TXCPR_EraseActivitiesPacket(rspCode, decoder);
                    break;
                case GetSummaries:
                    packet = new TXCPR_GetSummariesPacket(rspCode, decoder);
                    break;
                case GetActivity:
                    packet = new TXCPR_GetActivityPacket(rspCode, decoder);
                    break;
                case GetAppConfig:
                    packet = new TXCPR_GetAppConfigPacket(rspCode, decoder);
                    break;
                case SetAppConfig:
                    packet = new TXCPR_SetAppConfigPacket(rspCode, decoder);
                    break;
                case ResetAppConfig:
                    packet = new TXCPR_ResetAppConfigPacket(rspCode, decoder);
                    break;
                case Vibrate:
                    packet = new TXCPR_VibratePacket(rspCode, decoder);
                    break;
                case GetDump:
                    packet = new TXCPR_GetDumpPacket(rspCode, decoder);
                    break;
                case AbortOperation:
                    packet = new TXCPR_AbortOperationPacket(rspCode, decoder);
                    break;
                // Reached only if TXCP_OpCode gains a constant with no case here.
                default:
                    throw new AssertionError("Unexpected op code " + opCode);
                } 
            }
        }
        
        return packet;
    }
    
    public enum TXCP_RspCode {
        /**
         * Only codes 1 to 5 are mapped; any other byte, 0 included, gets null from fromCode and
         * makes create_2 return null.
         */
        Success(1),
        OpCodeNotSupported(2),
        InvalidParameter(3),
        OperationFailed(4),
        BusyPerformingOperation(5),
        ;
        
        private final byte code;

        TXCP_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static TXCP_RspCode fromCode(byte code) {
            return VALUES.get(code);
        }
        
        public boolean success() {
            return this == Success;
        }

        /**
         * Built by the static block after all constants exist; get returns null for an unmapped
         * code.
         */
        private static final SparseArray<TXCP_RspCode> VALUES = new SparseArray<TXCP_RspCode>();

        static {
            TXCP_RspCode[] values = TXCP_RspCode.values();
            for (TXCP_RspCode value : values) {
                VALUES.put(value.getCode(), value);
            }
        }
    }
}
