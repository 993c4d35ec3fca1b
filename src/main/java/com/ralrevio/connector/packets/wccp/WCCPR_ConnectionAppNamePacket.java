package com.ralrevio.connector.packets.wccp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WCCPR_ConnectionAppNamePacket extends WCCPR_Packet {

    public WCCPR_ConnectionAppNamePacket(WCCPR_RspCode responseCode, int connectionId) {
        super(Type.WCCPR_ConnectionAppNamePacket, responseCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()="
                + getConnectionId() + "]";
    }

    /**
     * Layout is op code, connection id, then the name bytes with no length prefix or terminator. A
     * null appName throws at length().
     */
    public static byte[] encodeRequest(int connectionId, String appName) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(WCCP_OpCode.CONNECTION_APP_NAME.getCode());  // op code = 'connection app name' = 0x05

        baos.write((byte) connectionId);                        // 1 byte, the id of the connection

        // send at most 18 characters of the name
        String tmp_app_name = (appName.length() > 18) ? appName.substring(0, 18) : appName;

        // write(byte[]) is declared to throw IOException, but an in-memory stream does not. The
        // catch only turns that checked exception into an error.
        try {
            // TODO send UTF-8 encoded text
            baos.write(tmp_app_name.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

}
