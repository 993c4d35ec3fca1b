/*
 * Pairs the trainer test-op request with its reply. encodeRequest builds the outgoing one-byte
 * command, and the constructor wraps the returned response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_TestOpPacket extends CPMCPWR_Packet {

    public CPMCPWR_TestOpPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_TestOpPacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_TestOpPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * The request is one byte: the opcode, with no parameters.
     */
    public static byte[] encodeRequest() {
        byte[] data = new byte[1];
        data[0] = CPMCPW_OpCode.TRAINER_TEST_OP.getCode();
        return data;
    }

}
