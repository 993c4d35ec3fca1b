/*
 * Base type for the replies to control-point requests, and the factory that turns raw reply bytes
 * into them. create reads byte 0, which holds the opcode being answered, and byte 1, which holds
 * the result code. It maps the opcode to a subclass. Subclasses that carry parameters decode them
 * from byte 3 onward. Each reply keeps its RspCode, and success() on the packet delegates to it.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

public abstract class CPMCPWR_Packet extends CPMCPW_Packet {

    private static final Logger LOG = new Logger(CPMCPWR_Packet.class);

    /**
     * Byte positions within a reply. These are byte 0 for the answered opcode, byte 1 for the
     * result code, byte 2 for the error byte and byte 3 as the start of the parameters.
     */
    protected final static byte WCPMCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected final static byte WCPMCP_RESPONSE_CODE_OFFSET = 1;

    protected final static byte WCPMCP_RESPONSE_ERROR_OFFSET = 2;
    protected final static byte WCPMCP_RESPONSE_PARAMS_OFFSET = 3;

    /**
     * Result codes the device reports in byte 1 of a reply. Each constant stores its numeric value
     * narrowed to a byte.
     */
    protected enum CPMCPWR_RspCode {
        RESERVED(0),


        /** The request responded to was successful */
        SUCCESS(1),


        /** The ‘to Opcode’ value is not recognized */
        OPCODE_NOT_SUPPORTED(2),


        /** There has been an unspecified error; also used for unrecognized codes */
        UNSPECIFIED_ERROR(3),


        /** The authentication code provided was incorrect */
        AUTHENTICATE_FAILED(4),


        /** A calibration error occurred */
        CALIBRATION_ERROR(5),

        /**
         * 0x40 fits in a signed byte as 64, so comparing it against a raw byte in fromCode works
         * without masking.
         */
        TRAINER_ERROR(0x40);

        private final byte mCode;

        CPMCPWR_RspCode(int code) {
            mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        /**
         * Scans the constants in a linear search for the first one whose byte matches the input. A
         * value with no match is logged and reported as UNSPECIFIED_ERROR, so this never returns
         * null. For example, code 9 becomes UNSPECIFIED_ERROR.
         */
        public static CPMCPWR_RspCode fromCode(byte code) {
            for (CPMCPWR_RspCode type : CPMCPWR_RspCode.values()) {
                if (type.getCode() == code)
                    return type;
            }

            LOG.e("Unrecognized code " + code);
            return UNSPECIFIED_ERROR;
        }
    }

    private final CPMCPWR_RspCode mResponseCode;

    protected CPMCPWR_Packet(Type type, CPMCPWR_RspCode responseCode) {
        super(type);
        this.mResponseCode = responseCode;
    }

    public CPMCPWR_RspCode getRspCode() {
        return mResponseCode;
    }

    public boolean success() {
        return mResponseCode.success();
    }

    /**
     * pData must hold at least 2 bytes, or the index reads throw. Subclasses that decode
     * parameters need more, such as 9 bytes for an accelerometer reply.
     */
    public static CPMCPWR_Packet create(final byte[] pData) {

        byte responseToOpCode = pData[WCPMCP_RESPONSE_TO_OPCODE_OFFSET];
        byte responseCode = pData[WCPMCP_RESPONSE_CODE_OFFSET];

        CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(responseToOpCode);
        CPMCPWR_RspCode resp = CPMCPWR_RspCode.fromCode(responseCode);

        CPMCPWR_Packet packet;

        // Subclasses constructed without pData carry only the response code. The others parse
        // their parameters at construction.
        switch (opCode) {

        case FACTORY_CALIBRATE:
            packet = new CPMCPWR_FactoryCalibratePacket(resp, pData);
            break;

        case SET_SLOPE:
            packet = new CPMCPWR_SetSlopePacket(resp);
            break;

        case SET_TEMP_SLOPE:
            packet = new CPMCPWR_SetTempSlopePacket(resp);
            break;

        case ENABLE_ANT_RADIO:
            packet = new CPMCPWR_EnableAntRadioPacket(resp);
            break;

        case ASSIGN_DEVICE_INFO:
            packet = new CPMCPWR_AssignDeviceInfoPacket(resp);
            break;

        case READ_TEMPERATURE:
            packet = new CPMCPWR_ReadTemperaturePacket(resp, pData);
            break;

        case READ_CALIBRATION:
            packet = new CPMCPWR_ReadCalibrationPacket(resp, pData);
            break;

        case READ_DEVICE_INFO:
            packet = new CPMCPWR_ReadDeviceInfoPacket(resp, pData);
            break;

        case READ_DEVICE_CAPABILITIES:
            packet = new CPMCPWR_ReadDeviceCapabilitiesPacket(resp, pData);
            break;

        case READ_ACCELEROMETER:
            packet = new CPMCPWR_ReadAcceleromoterPacket(resp, pData);
            break;
            
        case TRAINER_SET_RESISTANCE_MODE:
            packet = new CPMCPWR_SetResistanceModePacket(resp);
            break;

        case TRAINER_SET_STANDARD_MODE:
            packet = new CPMCPWR_SetStandardModePacket(resp);
            break;

        case TRAINER_SET_ERG_MODE:
            packet = new CPMCPWR_SetErgModePacket(resp);
            break;
            
        case TRAINER_SET_SIM_MODE:
            packet = new CPMCPWR_SetSimModePacket(resp);
            break;
            
        case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
            packet = new CPMCPWR_SetRollingResistancePacket(resp);
            break;
            
        case TRAINER_SET_C:
            packet = new CPMCPWR_SetWindResistancePacket(resp);
            break;
            
        case TRAINER_SET_GRADE:
            packet = new CPMCPWR_SetGradePacket(resp);
            break;
            
        case TRAINER_SET_WIND_SPEED:
            packet = new CPMCPWR_SetWindSpeedPacket(resp);
            break;
            
        case TRAINER_SET_WHEEL_CIRCUMFERENCE:
            packet = new CPMCPWR_SetWheelCircumferencePacket(resp);
            break;

        case TRAINER_INIT_SPINDOWN:
            packet = new CPMCPWR_InitSpindownPacket(resp);
            break;
            
        case TRAINER_READ_MODE:
            packet = new CPMCPWR_ReadModePacket(resp, pData);
            break;
            
        case TRAINER_TEST_OP:
            packet = new CPMCPWR_TestOpPacket(resp);
            break;
            
        // Opcodes with no reply type listed above give null. Callers must handle a null result.
        default:
            LOG.e("create unexpected inner op code", opCode);
            packet = null;
            break;
            
        }
        return packet;
    }
}
