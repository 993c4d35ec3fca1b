/*
 * Decodes the list of configuration version numbers from a device reply and builds the one-byte
 * request that asks for them.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

import java.util.Arrays;

/**
 * DCPR_ConfigVersionsPacket.
 */
public class DCPR_ConfigVersionsPacket extends DCPR_Packet {
    
    private final int[] versions;
    
    public DCPR_ConfigVersionsPacket(byte[] pData, DCPR_RspCode rspCode) {
        super(Type.DCPR_ConfigVersionsPacket, rspCode);
        // From index 2, the payload is a count byte followed by that many one-byte versions, so
        // pData needs at least 3 plus count bytes. Bytes 2, 5, 7 at indices 2–4 give versions {5,
        // 7}.
        if (successfull()) {
            int ucOffset = 2;
            int versionsCount = Decode.uint8(pData[ucOffset++]);
            versions = new int[versionsCount];
            for (int i = 0; i < versionsCount; i++) {
                int version = Decode.uint8(pData[ucOffset++]);
                versions[i] = version;
            }
        } else {
            // A failed reply gives an empty array, so getVersionsCount returns 0.
            versions = new int[0];
        }
    }

    public int getVersionsCount() {
        return versions.length;
    }
    
    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to getVersionsCount() - 1.
     */
    public int getVersion(int index) {
        return versions[index];
    }
    
    public int[] getVersions() {
        // Returns a copy, so changes to the returned array do not reach this packet.
        return Arrays.copyOf(versions, versions.length);
    }

    @Override
    public String toString() {
        return "DCPR_ConfigVersionsPacket [versions=" + Arrays.toString(versions) + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest() {
        byte[] data = new byte[1];
        int i = 0;
        data[i++] = DCP_OpCode.GET_CONFIG_VERSIONS.getCode();
        return data;
    }
    
}
