/*
 * Decodes the reply to a capabilities read into an unsigned 16-bit value and builds the 3-byte
 * request. That request holds the opcode and a two-byte passcode.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;

public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet {

    private final int deviceCapabilities;

    public CPMCPWR_ReadDeviceCapabilitiesPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode, byte[] pData) {
        super(Type.CPMCPWR_ReadDeviceCapabilitiesPacket, responseCode);
        
        int i = WCPMCP_RESPONSE_PARAMS_OFFSET;

        // Only a successful reply is parsed, from bytes 3–4, so an error reply needs just its
        // first 2 bytes.
        if( responseCode.success() ) {
            deviceCapabilities = Decode.uint16(pData[i++], pData[i++] );
        } else {
            // A decoded uint16 lies in 0–65535, so -1 cannot be mistaken for a real capability
            // value.
            deviceCapabilities = -1;
        }
    }

    public int getDeviceCapabilities() {
        return deviceCapabilities;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities=" + deviceCapabilities + "]";
    }

    public static byte[] encodeRequest(final int passcode) {
        byte[] data = new byte[3];
        int i = 0;
        data[i++] = CPMCPW_OpCode.READ_DEVICE_CAPABILITIES.getCode();
        // The passcode goes low byte first. Bits above 16 are dropped.
        data[i++] = (byte) passcode;
        data[i++] = (byte) (passcode >> 8);
        return data;
    }


}
