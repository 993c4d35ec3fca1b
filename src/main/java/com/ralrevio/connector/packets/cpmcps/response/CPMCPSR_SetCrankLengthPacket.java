/*
 * Represents the reply to a set crank length command, which carries only a result code. It also
 * encodes that command as three bytes: the SET_CRANK_LENGTH op code, then the length in tenths of
 * a millimetre.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;
import com.ralrevio.connector.util.WFUtility;

public class CPMCPSR_SetCrankLengthPacket extends CPMCPSR_Packet
{
  public CPMCPSR_SetCrankLengthPacket(CPMCPSR_RspCode rspCode)
  {
    super(Packet.Type.CPMCPSR_SetCrankLengthPacket, rspCode);
  }

  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("CPMCPSR_SetCrankLengthPacket");
    builder.append(" [getRspCode()=");
    builder.append(getRspCode());
    builder.append("]");
    return builder.toString();
  }

  public static byte[] encodeRequest(int crankLengthMm) {
	int pos = 0;
	// crank length is sent in tenths of a millimetre, little endian
	int crankLengthFixed = WFUtility.USHORT(crankLengthMm * 10);
	byte[] data = new byte[3];
	data[pos++] = CPMCPS_Packet.CPMCPS_OpCode.SET_CRANK_LENGTH.getCode();
	// For 172 mm the fixed value is 1720 (0x06B8), so the request is 0x04, 0xB8, 0x06.
	data[pos++] = (byte)(crankLengthFixed);
	data[pos++] = (byte)(crankLengthFixed>>8);
	
	return data;
  }
}
