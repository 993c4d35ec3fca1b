/*
 * Computes a 16-bit CRC incrementally. The register starts at 0xFFFF, addBytes mixes each byte in
 * with shift and xor steps and returns this so calls can chain, and finish masks the register to
 * 16 bits.
 */
package com.ralrevio.common.codecs;

public class Crc16 {

    private int crc;

    public Crc16() {
        crc = 0xffff;
    }

    public Crc16 addBytes(byte[] buffer) {
        for (int j = 0; j < buffer.length; j++) {
            // Swaps the two low bytes of the register. The mask drops the bits that the left shift
            // pushes above bit 15.
            crc = (crc >>> 8 | crc << 8) & 0xFFFF;
            crc ^= (buffer[j] & 0xFF);//byte to int, trunc sign
            crc ^= ((crc & 0xFF) >> 4);
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return this;
    }

    public int finish() {
        return crc & 0xffff;
    }

}
