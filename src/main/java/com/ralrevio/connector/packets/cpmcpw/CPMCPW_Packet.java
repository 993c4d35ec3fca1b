/*
 * Turns a BLE characteristic's op code into a concrete packet object. create_2 reads the
 * characteristic's command-response bytes and op code byte. It maps the byte to an enum constant
 * through a lookup table that is filled once when the enum initializes. It then hands the bytes to
 * the matching packet type's parser or constructor. Op codes without a case are logged and produce
 * null, so callers must check the result.
 */
package com.ralrevio.connector.packets.cpmcpw;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_Packet;

/**
 * Base class for CPMCPW packets.
 */
public abstract class CPMCPW_Packet extends Packet {

	private static final Logger LOG = new Logger(CPMCPW_Packet.class);

	/**
	 * Create new packet instance from the characteristic's op code.
	 * 
	 * @param characteristic
	 * @return Packet if recognized. null otherwise.
	 */
	public static Packet create(BTLECharacteristic characteristic) {
		// Widens create_2's result to the base Packet type, so an unrecognized op code still comes
		// back as null.
		return create_2(characteristic);
	}

	/**
	 * Constructor.
	 */
	protected CPMCPW_Packet(Type type) {
		super(type);
	}

	/**
	 * Create new packet instance from the characteristic's op code.
	 * 
	 * @param characteristic
	 * @return Packet if recognized. null otherwise.
	 */
	public static CPMCPW_Packet create_2(BTLECharacteristic characteristic) {
		
		byte[] pData = characteristic.getCommandResponseBytes();
		
		// fromCode maps unknown bytes to NULL rather than null, so the switch below never receives
		// a null enum and cannot throw.
		CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(characteristic.getOpCode());
		
		CPMCPW_Packet packet;
		
		switch (opCode) {
		case RESPONSE:
			// RESPONSE packets have their own factory, which parses the payload further.
			packet = CPMCPWR_Packet.create(pData);
			break;
		case TRAINER_SPINDOWN_RESULT:
			packet = new CPMCPW_SpindownResultPacket(pData);
			break;
		case TRAINER_SET_C:
			packet = new CPMCPW_SetRollingResistancePacket(pData);
			break;
		case TRAINER_SET_GRADE:
			packet = new CPMCPW_SetGradePacket(pData);
			break;
		// Covers every constant without an explicit case, including NULL and all the recognized
		// command codes this factory does not build.
		default:
			LOG.e("create unrecognized op code", opCode);
			packet = null;
		}
		return packet;
	}

	

	public static enum CPMCPW_OpCode {
		
		RESPONSE                          (0x01),
		RESERVED_02                       (0x02),

		FACTORY_CALIBRATE                 (0x03),

		SET_SLOPE                         (0x04),

		SET_TEMP_SLOPE                    (0x05),

		ENABLE_ANT_RADIO                  (0x06),

		ASSIGN_DEVICE_INFO                (0x07),

		READ_TEMPERATURE                  (0x08),
		READ_CALIBRATION                  (0x09),
		READ_DEVICE_INFO                  (0x0A),
		SET_DEVICE_CAPABILITIES           (0x0B),
		READ_DEVICE_CAPABILITIES          (0x0C),

		RESERVED_20                       (0x20),
		READ_ACCELEROMETER                (0x21),

		/*
		 * Sensor Controlled Resistance Control
		 */
		TRAINER_SET_RESISTANCE_MODE       (0x40),
		TRAINER_SET_STANDARD_MODE         (0x41),
		TRAINER_SET_ERG_MODE              (0x42),
		TRAINER_SET_SIM_MODE              (0x43),
		TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF (0x44),
		TRAINER_SET_C                     (0x45), // aka rolling_resistance coef
		TRAINER_SET_GRADE                 (0x46),
		TRAINER_SET_WIND_SPEED            (0x47),
		TRAINER_SET_WHEEL_CIRCUMFERENCE   (0x48),
		TRAINER_INIT_SPINDOWN             (0x49),
		TRAINER_READ_MODE                 (0x4A),
		TRAINER_SET_FTP_MODE              (0x4B),
		TRAINER_CONNECT_ANT_SENSOR        (0x4F),
		TRAINER_TEST_OP                   (0x50),
		TRAINER_SET_CONTROL_PASSCODE      (0x51),
		TRAINER_RESET_CONTROL_PASSCODE    (0x52),
		TRAINER_ENABLE_CONTROL            (0x53),
		TRAINER_SPINDOWN_RESULT           (0x5A),

		/*
		 * Kurt Control
		 */
		KURT_SET_DRIVE_CIRCUMFERENCE      (0x80),
		KURT_SET_SPINDOWN_PARAMS          (0x81),
		KURT_SET_DRAG_PARAMS              (0x82),
		KURT_SET_MOMENT_OF_INERTIA        (0x83),
		KURT_SPINDOWN_RESULT              (0x8A),

		NULL                              (0xff);
		
		private final byte mCode;

		private CPMCPW_OpCode(int code) {
			// Narrowing keeps only the low 8 bits, so codes above 0x7F become negative; for
			// example 0x8A is stored as -118 and 0xff as -1.
			mCode = (byte) code;
		}

		public byte getCode() {
			return mCode;
		}
		
		/**
		 * Keys are the signed byte codes widened to int. fromCode widens its argument the same
		 * way, so negative codes still match. Two constants with the same code would leave only
		 * the later one in the table.
		 */
		private static SparseArray<CPMCPW_OpCode> CODES = new SparseArray<CPMCPW_OpCode>();
		static {
			// The static block runs after all constants are constructed, so every code is present
			// before fromCode can be called.
			for (CPMCPW_OpCode type : values())
				CODES.put(type.getCode(), type);
		}

		public static CPMCPW_OpCode fromCode(byte b) {
			CPMCPW_OpCode type = CODES.get(b);
			return (type != null) ? type : NULL;
		}

	}

}
