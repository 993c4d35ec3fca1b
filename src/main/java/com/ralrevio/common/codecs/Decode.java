/*
 * Static helpers that read numbers stored as little-endian bytes, where the first argument is
 * always the least significant byte. The signed forms reverse the bytes into a big-endian
 * two's-complement BigInteger. The unsigned forms mask each byte with uint8 and shift it into
 * place. opCode and cmdRsp split a packet into its first byte and the rest, and crc16 runs a fresh
 * Crc16 over a whole buffer.
 */
package com.ralrevio.common.codecs;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Decode {
    public static byte[] cmdRsp(byte[] data) {
        // An empty array throws, because the start index 1 is greater than the length 0.
        return Arrays.copyOfRange(data, 1, data.length);
    }

    public static int crc16(byte[] buffer) {
        return new Crc16().addBytes(buffer).finish();
    }

    public static float float4(byte val1, byte val2, byte val3, byte val4) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[]{val1, val2, val3, val4});
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.asFloatBuffer().get();
    }

    public static byte opCode(byte[] data) {
        return data[0];
    }

    public static int sint16(byte val1, byte val2) {
        // BigInteger reads its array big-endian, so val2 must go first. For example, val1=0xFE and
        // val2=0xFF give the bytes FF FE, which is -2.
        BigInteger bi = new BigInteger(new byte[]{val2, val1});
        return bi.intValue();
    }

    public static int sint24(byte val1, byte val2, byte val3) {
        BigInteger bi = new BigInteger(new byte[]{val3, val2, val1});
        return bi.intValue();
    }

    public static long sint32(byte val1, byte val2, byte val3, byte val4) {
        BigInteger bi = new BigInteger(new byte[]{val4, val3, val2, val1});
        return bi.longValue();
    }

    public static int sint8(byte val1) {
        BigInteger bi = new BigInteger(new byte[]{val1});
        return bi.intValue();
    }

    public static int uint16(byte val1, byte val2) {
        int uuint8 = uint8(val1) | (uint8(val2) << 8);
        return uuint8;
    }

    public static int uint24(byte val1, byte val2, byte val3) {
        int uuint8 = uint8(val1) | (uint8(val2) << 8) | (uint8(val3) << 16);
        return uuint8;
    }

    public static long uint32(byte val1, byte val2, byte val3, byte val4) {
        // Each shifted byte is widened to long before the shift, because an int shifted left by 24
        // goes negative once the byte is 0x80 or more. For example, bytes 00 00 00 80 give
        // 2147483648.
        long uuint8 = uint8(val1) | ((long) uint8(val2) << 8) | ((long) uint8(val3) << 16) | ((long) uint8(val4) << 24);
        return uuint8;
    }

    public static int uint8(byte val1) {
        int uuint8 = (int) val1 & 0xFF;
        return uuint8;
    }
}
