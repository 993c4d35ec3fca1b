/*
 * Encodes the two-byte request that confirms a connection id, and represents its response, which
 * carries only the response code and the connection id.
 */
package com.ralrevio.connector.packets.wccp;

public class WCCPR_ConnectionConfirmPacket extends WCCPR_Packet {

    public WCCPR_ConnectionConfirmPacket(WCCPR_RspCode responseCode, int connectionId) {
        super(Type.WCCPR_ConnectionConfirmPacket, responseCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionConfirmPacket [getRspCode()=" + getRspCode() + ", getConnectionId()="
                + getConnectionId() + "]";
    }

    /**
     * For connectionId 300 the second byte is 44, since the cast keeps only the low 8 bits.
     */
    public static byte[] encodeRequest(int connectionId) {
        byte[] cmdBytes = {
                WCCP_OpCode.CONNECTION_CONFIRM.getCode(),               // 1 byte, 0x06, the WCCP message op_code
                (byte) connectionId,                                    // 1 byte, the id of initial connection received, for confirmation
        };
        return cmdBytes;
    }

}
