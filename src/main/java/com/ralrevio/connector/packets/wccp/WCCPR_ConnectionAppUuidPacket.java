/*
 * Builds the request that announces an app UUID on a connection and represents the matching
 * response, which WCCPR_Packet.create builds from the decoded response code and connection id.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.common.codecs.Encode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class WCCPR_ConnectionAppUuidPacket extends WCCPR_Packet {

    public WCCPR_ConnectionAppUuidPacket(WCCPR_RspCode responseCode, int connectionId) {
        super(Type.WCCPR_ConnectionAppUuidPacket, responseCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppUuidPacket [getRspCode()=" + getRspCode() + ", getConnectionId()="
                + getConnectionId() + "]";
    }

    /**
     * The result is the op code byte, then the connection id byte, then the bytes Encode.uuid
     * returns for appUuid; the (byte) cast keeps only the low 8 bits of connectionId.
     */
    public static byte[] encodeRequest(int connectionId, UUID appUuid) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(WCCP_OpCode.CONNECTION_APP_UUID.getCode()); // 1 byte, 0x03 op code = 'establish app uuid'

        baos.write((byte) connectionId);                        // 1 byte, the id of the connection

        try {
            // 16 bytes
            byte[] uuid_bytes = Encode.uuid(appUuid);
            baos.write(uuid_bytes);

        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

}
