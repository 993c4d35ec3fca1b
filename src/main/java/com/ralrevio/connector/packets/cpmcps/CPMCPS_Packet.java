/*
 * Decodes cycling power control point messages. create reads the op code and the command response
 * bytes from a characteristic and maps the op code through CPMCPS_OpCode. Only RESPONSE is
 * handled: its bytes go to CPMCPSR_Packet.create, which picks a response subclass. Every other op
 * code is logged and gives null. The enum also supplies the op code byte that the request encoders
 * in the response subclasses write first, and the offset constants mark fields inside response
 * payloads for those subclasses.
 */
package com.ralrevio.connector.packets.cpmcps;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_Packet;

public abstract class CPMCPS_Packet extends Packet {
	private static final Logger L = new Logger(CPMCPS_Packet.class);

    public static enum CPMCPS_OpCode {
        NULL(0),
        SET_CUMMULATIVE_VALUE(1),
        UPDATE_SENSOR_LOCATION(2),
        REQUEST_SUPPORTED_SENSOR_LOCATIONS(3),
        SET_CRANK_LENGTH(4),
        REQUEST_CRANK_LENGTH(5),
        SET_CHAIN_LENGTH(6),
        REQUEST_CHAIN_LENGTH(7),
        SET_CHAIN_WEIGHT(8),
        REQUEST_CHAIN_WEIGHT(9),
        SET_SPAN_LENGTH(10),
        REQUEST_SPAN_LENGTH(11),
        START_SENSOR_OFFSET_COMPENSATION(12),
        MASK_CPM_PM_CHARACTERISTIC_CONTENT(13),
        REQUEST_SENSOR_SAMPLING_RATE(14),
        REQUEST_FACTORY_CALIBRATION_DATE(15),
        RESPONSE(32);

        /**
         * The static block below fills this map. It must stay after this declaration, because
         * static initializers run in textual order and the map would still be null otherwise.
         */
        private static final SparseArray<CPMCPS_OpCode> CODES = new SparseArray<CPMCPS_OpCode>();
        private final byte code;

        private CPMCPS_OpCode(int code) {
            this.code = ((byte)code);
        }

        public byte getCode() {
            return this.code;
        }

        /**
         * Looks the code up in CODES and falls back to NULL. For example, 32 gives RESPONSE, while
         * 99 or a sign-extended negative byte gives NULL.
         */
        public static CPMCPS_OpCode fromCode(int code) {
            CPMCPS_OpCode type = CODES.get(code);
            if (type == null)
                type = NULL;
            return type;
        }

        static {
            CPMCPS_OpCode[] types = values();
            int count = types.length;
            for (int j = 0; j < count; j++) {
                CPMCPS_OpCode type = types[j];
                CODES.put(type.getCode(), type);
            }
        }
    }
    public CPMCPS_Packet(Packet.Type type) {
        super(type);
    }

    /**
     * Same result as create_2, widened to Packet for callers that work with the base type.
     */
    public static Packet create(BTLECharacteristic characteristic) {
		return create_2(characteristic);
    }

    public static CPMCPS_Packet create_2(BTLECharacteristic characteristic) {
        byte[] pData = characteristic.getCommandResponseBytes();
        byte opCodeByte  = characteristic.getOpCode();
        CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(opCodeByte);
        CPMCPS_Packet packet;
        switch(opCode) {
            case RESPONSE:
                packet = CPMCPSR_Packet.create(pData);
                break;
            default:
            	// This branch also takes NULL, so any unknown op code byte ends here and the
            	// caller receives null.
            	L.e("create unrecognized op code", opCode, opCodeByte);
            packet = null;
        }
        return packet;
    }

   /**
    * A response starts with the op code it answers at byte 0 and the result code at byte 1. Byte 2
    * serves as both the error and the parameter offset, and subclass parameters are read from byte
    * 3.
    */
   protected static final byte CPMCP_RESPONSE_TO_OPCODE_OFFSET = 0;
   protected static final byte CPMCP_RESPONSE_CODE_OFFSET = 1;
   protected static final byte CPMCP_RESPONSE_WF_ERROR_OFFSET = 2;
   protected static final byte CPMCP_RESPONSE_PARAMETER_OFFSET = 2;
   protected static final byte CPMCP_RESPONSE_WF_PARAMS_OFFSET = 3;

}
