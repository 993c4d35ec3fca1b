/*
 * Parses the PLAY_SOUND response and builds the PLAY_SOUND request. On success the binary key and
 * source are read from bytes 2 and 3; on failure both are 0. encodeRequest writes the opcode
 * followed by key, source and repeat, one byte each.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

public class DCPR_PlaySoundPacket extends DCPR_Packet {

    private final int binaryKey;
    private final int source;
    
    /**
     * DCP_OpCode.PLAY_SOUND response: Binary Key, Source
     */
    public DCPR_PlaySoundPacket(byte[] data, DCPR_RspCode rspCode) {
        super(Type.DCPR_PlaySoundPacket, rspCode);
        
        
        // 2 equals RESPONSE_PARAMS_OFFSET in DCPR_Packet, where the parameters begin after the
        // opcode and result bytes.
        final int sssBINARY_KEY_OFFSET = 2;
        
        int i = sssBINARY_KEY_OFFSET;
        
        // A successful response must therefore be at least 4 bytes long.
        if (successfull()) {
            binaryKey   = Decode.uint8(data[i++]);
            source      = Decode.uint8(data[i++]);
        } else {
            binaryKey   = 0;
            source      = 0;
        }
    }

    public int getBinaryKey() {
        return binaryKey;
    }

    public int getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "DCPR_PlaySoundPacket [binaryKey=" + binaryKey + ", source="
                + source + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * DCP_OpCode.PLAY_SOUND, Binary Key, Source, Repeat
     */
    public static byte[] encodeRequest(int binaryKey, int sourceKey, int repeat) {
        // Four bytes: opcode, binary key, source, repeat. Each int keeps only its low 8 bits.
        byte[] data = new byte[4];
        int i = 0;
        
        data[i++] = DCP_OpCode.PLAY_SOUND.getCode();
        data[i++] = (byte) binaryKey;
        data[i++] = (byte) sourceKey;
        data[i++] = (byte) repeat;
        
        return data;
    }

}
