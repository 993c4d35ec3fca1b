/*
 * Builds the request that sends a device name for a connection, and represents its response as
 * built by WCCPR_Packet.create from the response code and connection id.
 */
package com.ralrevio.connector.packets.wccp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WCCPR_ConnectionDeviceNamePacket extends WCCPR_Packet {

    public WCCPR_ConnectionDeviceNamePacket(WCCPR_RspCode responseCode, int connectionId) {
        super(Type.WCCPR_ConnectionDeviceNamePacket, responseCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionDeviceNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()="
                + getConnectionId() + "]";
    }

    /**
     * Layout is op code, connection id byte, then the name's bytes with no length prefix or
     * terminator, so the name runs to the end of the array; a null deviceName throws
     * NullPointerException at the length check.
     */
    public static byte[] encodeRequest(int connectionId, String deviceName) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(WCCP_OpCode.CONNECTION_DEVICE_NAME.getCode());   // op code = 'send device name' = 0x04

        baos.write((byte) connectionId);                            // 1 byte, the id of the connection

        // send at most 18 characters of the name
        String tmp_device_name = (deviceName.length() > 18) ? deviceName.substring(0, 18) : deviceName;

        try {
            // TODO send UTF-8 encoded text
            baos.write(tmp_device_name.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

}
