/*
 * Holds a power-meter calibration message as an id plus seven short fields, alongside constants
 * for calibration types and ids. Two accessors give meaning to specific fields: reserved1 as an
 * auto-zero flag, and reserved6/reserved7 as a low-byte-first 16-bit value.
 */
package com.ralrevio.connector.data;

@Deprecated
public	class BikePowerCalibrationData
{
	public static final byte BPS_CALIBRATION_TYPE_CTF = 0x10;
	public static final byte BPS_CALIBRATION_TYPE_AUTO_ZERO = (byte)0xAB;
	public static final byte BPS_CALIBRATION_TYPE_MANUAL = (byte)0xAA;
	
	public static final byte BPS_CALIBRATION_CTF_SLOPE_ID = 0x02;
	public static final byte BPS_CALIBRATION_CTF_SERIAL_ID = 0x03;
	public static final int BPS_CALIBRATION_SERIAL = 67890;
	public static final short BPS_CALIBRATION_SLOPE = 200;
	public static final byte BPS_CALIBRATION_RESERVE_BYTE = (byte)0xFF;
	
	public enum BPCalAutoZeroStatus
	{
		BP_CAL_AUTO_ZERO_NOT_SUPPORTED,
		BP_CAL_AUTO_ZERO_OFF,
		BP_CAL_AUTO_ZERO_ON
	};
	
	public short calibrationId;
	public short reserved1;
	public short reserved2;
	public short reserved3;
	public short reserved4;
	public short reserved5;
	public short reserved6;
	public short reserved7;

	public BikePowerCalibrationData(BikePowerCalibrationData nRHS)
	{
		calibrationId = nRHS.calibrationId;
		reserved1 = nRHS.reserved1;
		reserved2 = nRHS.reserved2;
		reserved3 = nRHS.reserved3;
		reserved4 = nRHS.reserved4;
		reserved5 = nRHS.reserved5;
		reserved6 = nRHS.reserved6;
		reserved7 = nRHS.reserved7;
	}
	
	public BikePowerCalibrationData()
	{
		calibrationId = 0;
		// The (byte)0xFF constant widens to short -1, so each reserved field starts at -1;
		// getAutoZeroStatus then reports NOT_SUPPORTED and getCalibrationData returns 0xFFFF.
		reserved1 = BPS_CALIBRATION_RESERVE_BYTE;
		reserved2 = BPS_CALIBRATION_RESERVE_BYTE;
		reserved3 = BPS_CALIBRATION_RESERVE_BYTE;
		reserved4 = BPS_CALIBRATION_RESERVE_BYTE;
		reserved5 = BPS_CALIBRATION_RESERVE_BYTE;
		reserved6 = BPS_CALIBRATION_RESERVE_BYTE;
		reserved7 = BPS_CALIBRATION_RESERVE_BYTE;
	}
	
	public BPCalAutoZeroStatus getAutoZeroStatus()
	{
		final BPCalAutoZeroStatus retVal;
		
		// Only 0 and 1 are recognized; any other value, including the default -1, maps to
		// BP_CAL_AUTO_ZERO_NOT_SUPPORTED.
		switch (reserved1)
		{
		case 0x0:
			retVal = BPCalAutoZeroStatus.BP_CAL_AUTO_ZERO_OFF;
			break;
		case 0x1:
			retVal = BPCalAutoZeroStatus.BP_CAL_AUTO_ZERO_ON;
			break;
		default:
			retVal = BPCalAutoZeroStatus.BP_CAL_AUTO_ZERO_NOT_SUPPORTED;
		}
		
		return retVal;
	}
	
	public int getCalibrationData()
	{
		// The low byte of reserved6 forms bits 0-7 and the low byte of reserved7 bits 8-15; for
		// 0x34 and 0x12 the result is 0x1234 (4660), and the masks keep it within 0 to 65535.
		return (reserved6 & 0xFF) | ((reserved7 << 8) & 0xFF00);
	}
	
}
