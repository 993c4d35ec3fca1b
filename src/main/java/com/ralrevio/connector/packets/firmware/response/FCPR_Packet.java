package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

/**
 * <P>
 * This class represents a response packet from the firmware on WAHOO BLE devices. It provides a
 * basic abstract representation of the packet structure and identification.
 * 
 *
 */
public abstract class FCPR_Packet extends FCP_Packet {

    private static final Logger L = new Logger(FCPR_Packet.class);

    //
    // Generic Response Format Definitions
    //
    /** byte 0, the op code this packet responds to */
    protected static final byte WF_WFCP_RESPONSE_TO_OPCODE_OFFSET = 0;

    /** byte 1, the response code for this operation */
    protected static final byte WF_WFCP_RESPONSE_CODE_OFFSET = 1;

    /** byte 2, if set encryption is supported */
    protected static final byte WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET = 2;

    /** byte 3 - reports the bootloader version number */
    protected static final byte WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET = 3;

    //**********************************************************************
    // Private Data & Members
    //**********************************************************************

    private final FCP_RspCodes rspCode;

    //**********************************************************************
    // Public Methods
    //**********************************************************************

    public FCP_RspCodes getRspCode() {
        return rspCode;
    }

    /**
     * helper method to query whether the response returned was successful
     * 
     * @return true if the rspCode was SUCCESS
     */
    public boolean successfull() {
        // An unrecognised response byte maps to UNSPECIFIED_ERROR, so only a byte 1 equal to 0x01
        // counts as success.
        return (rspCode == FCP_RspCodes.SUCCESS);
    }

    /**
     * Builds the response subclass from the op code being answered in byte 0. Returns null for op
     * codes with no response type here, e.g. DATA_PACKET.
     */
    public static FCPR_Packet create(byte[] pData) {

        FCPR_Packet rs = null;

        // pData must not be empty, and every subclass created below also reads byte 1 in its super
        // constructor.
        final byte code = pData[WF_WFCP_RESPONSE_TO_OPCODE_OFFSET];

        switch (FCP_Packet.FCP_OpCode.fromCode(code)) {

        case INIT_DATA_TRANSFER:
            rs = new FCPR_InitDataTansferPacket(pData);
            break;

        case END_TRANSFER:
            rs = new FCPR_EndTransferPacket(pData);
            break;

        case ENABLE_DEBUG:
            rs = new FCPR_EnableDebugPacket(pData);
            break;

        case GET_BOOTLOAD_VERSION:
            rs = new FCPR_BootloadVersionPacket(pData);
            break;

        case READ_DEVICE_INFO:
            rs = new FCPR_ReadDeviceInfoPacket(pData);
            break;

        case SELF_TEST_COMMAND:
            rs = new FCPR_SelfTestCommandPacket(pData);
            break;

        case GOTO_NORDIC_DFU_MODE:
            rs = new FCPR_GoToNordicDfuModePacket(pData);
            break;

        case DISABLE_DEBUG:
            rs = new FCPR_DisableDebugPacket(pData);
            break;

        case ENABLE_JTAG:
            rs = new FCPR_EnableJTAGPacket(pData);
            break;

        case DISABLE_JTAG:
            rs = new FCPR_DisableJTAGPacket(pData);
            break;

        default:
            L.e("create unexpected FCPR op code", FCP_Packet.FCP_OpCode.fromCode(code));
            break;
        }
        return rs;
    }

    /**
     * Constants are listed alphabetically, not by code. fromCode searches them linearly, so their
     * order does not matter.
     */
    protected enum FCP_RspCodes {
        AUTHENTICATION_FAILED(0x8),
        DEVICE_INFO_MISMATCH(0x9),
        ENABLE_DEBUG_FAILED(0x7),
        INIT_DATA_TRANSFER_FAILED(0x3),
        NOT_READY(0x6),
        OPCODE_NOT_SUPPORTED(0x5),
        RESERVED(0x0),
        SUCCESS(0x1),
        UNSPECIFIED_ERROR(0x2),
        WRONG_STATE(0x4);

        private final byte mCode;

        FCP_RspCodes(int code) {
            mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        public static FCP_RspCodes fromCode(byte code) {
            for (FCP_RspCodes type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            // Never returns null, so rspCode is never null. RESERVED (0x0) is a match and is not
            // success.
            return UNSPECIFIED_ERROR;
        }
    }

    /**
     * construct our response
     */
    protected FCPR_Packet(final Packet.Type type, final byte[] pData) {
        super(type);

        // This runs before any subclass constructor body, so subclasses may call successfull()
        // while decoding. pData must hold at least two bytes.
        final byte code = pData[WF_WFCP_RESPONSE_CODE_OFFSET];
        this.rspCode = FCP_RspCodes.fromCode(code);
    }

}
