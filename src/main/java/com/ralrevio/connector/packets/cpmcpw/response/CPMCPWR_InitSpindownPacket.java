/*
 * Pairs the trainer spindown request with its reply. encodeRequest builds the outgoing one-byte
 * command, and the constructor wraps the response code the device sent back.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_InitSpindownPacket extends CPMCPWR_Packet {

    public CPMCPWR_InitSpindownPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_InitSpindownPacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_InitSpindownPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * The request is one byte: the opcode, with no parameters.
     */
    public static byte[] encodeRequest() {
        byte[] data = new byte[1];
        data[0] = CPMCPW_OpCode.TRAINER_INIT_SPINDOWN.getCode();
        return data;
    }

}
