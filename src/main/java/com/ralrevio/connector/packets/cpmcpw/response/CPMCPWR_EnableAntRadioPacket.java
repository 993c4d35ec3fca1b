/*
 * Represents the reply to an enable-ANT-radio request, which carries only a response code, and
 * builds the 2-byte request that turns the radio on or off.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_EnableAntRadioPacket extends CPMCPWR_Packet {

    public CPMCPWR_EnableAntRadioPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_EnableAntRadioPacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_EnableAntRadioPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(boolean enable) {
        byte[] data = new byte[2];
        int i = 0;
        data[i++] = CPMCPW_OpCode.ENABLE_ANT_RADIO.getCode();
        // A true flag is sent as 1 and a false flag as 0, in the byte after the opcode.
        data[i++] = (byte) (enable ? 1 : 0);
        return data;
    }

}
