/*
 * Encodes the two-byte request that opens a WCCP connection in a given role, and represents its
 * response, whose connection id is set only when the response code is SUCCESS.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.capabilities.ConfirmConnection;

public class WCCPR_ConnectionInitPacket extends WCCPR_Packet {

    public WCCPR_ConnectionInitPacket(WCCPR_RspCode responseCode, int connectionId) {
        super(Type.WCCPR_ConnectionInitPacket, responseCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionInitPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() +
                "]";
    }

    /**
     * No connection id goes out here; WCCPR_Packet.create reads one from a successful response.
     */
    public static byte[] encodeRequest(ConfirmConnection.Role role) {
        byte[] cmdBytes = {
                WCCP_OpCode.CONNECTION_INIT.getCode(),          // op code = 0x02
                role.getCode(),                                 // the role of the connector
        };
        return cmdBytes;
    }

}
