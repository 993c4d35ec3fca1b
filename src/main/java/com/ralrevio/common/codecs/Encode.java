/*
 * Builds little-endian byte arrays from Java values for writing to devices. Both methods are
 * static and stateless, and each call returns a new array.
 */
package com.ralrevio.common.codecs;

import java.util.UUID;

/**
 * The counterpart of {@link Decode}: values turned into the bytes the devices read.
 */
public final class Encode {

    private Encode() {
    }

    /**
     * Two bytes, low byte first: 0x1234 gives (0x34, 0x12). Bits above the low 16 are dropped.
     */
    public static byte[] uint16_LE(int value) {
        // Masking and the byte cast drop every higher bit, so 70000 (0x11170) gives (0x70, 0x11)
        // and -1 gives (0xFF, 0xFF).
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }

    /**
     * Sixteen bytes: the most significant 64 bits, then the least significant 64 bits, each
     * written least significant byte first.
     */
    public static byte[] uuid(UUID uuid) {
        byte[] result = new byte[16];
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            // Shifting by 8*i and casting keeps bits 8i to 8i+7, so byte 0 is the lowest byte of
            // each half and byte 7 its highest. The cast drops the sign-extended bits.
            result[i] = (byte) (msb >> (8 * i));
            result[8 + i] = (byte) (lsb >> (8 * i));
        }
        return result;
    }
}
