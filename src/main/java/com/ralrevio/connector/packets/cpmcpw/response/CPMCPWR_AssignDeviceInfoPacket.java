/*
 * Represents the device's reply to an assign-device-info request, which carries only a response
 * code, and builds that request's bytes. The request puts every multi-byte field low byte first.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_AssignDeviceInfoPacket extends CPMCPWR_Packet {

    public CPMCPWR_AssignDeviceInfoPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_AssignDeviceInfoPacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_AssignDeviceInfoPacket [" + getRspCode() + "]";
    }

    /**
     * Builds a 9-byte request: the opcode, then the passcode in two bytes, deviceId in two bytes
     * and serialNo in four bytes. For example, deviceId 0x1234 is written as 0x34 then 0x12. Bits
     * above 16 for passcode and deviceId, and above 32 for serialNo, are dropped.
     */
    public static byte[] encodeRequest(final int passcode, int deviceId, long serialNo) {
        byte[] data = new byte[9];
        int i = 0;
        data[i++] = CPMCPW_OpCode.ASSIGN_DEVICE_INFO.getCode();
        data[i++] = (byte) passcode;
        data[i++] = (byte) (passcode >> 8);
        data[i++] = (byte) deviceId;
        data[i++] = (byte) (deviceId >> 8);
        data[i++] = (byte) serialNo;
        data[i++] = (byte) (serialNo >> 8);
        data[i++] = (byte) (serialNo >> 16);
        data[i++] = (byte) (serialNo >> 24);
        return data;
    }

}
