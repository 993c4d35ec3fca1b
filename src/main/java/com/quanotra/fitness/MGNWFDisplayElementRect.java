/*
 * Serializes a rectangle as the inherited element header followed by two bytes, the outline colour
 * and then the fill colour, each cut to its low 8 bits.
 */
package com.quanotra.fitness;

public class MGNWFDisplayElementRect extends MGNWFDisplayElement {
    public int mColor = 0;
    public int mFillColor = 4;

    @Override
    public byte[] getData() {
        byte[] hdr = super.getData();

        int data_length = hdr.length + 2;
        byte[] data = new byte[data_length];
        System.arraycopy(hdr, 0, data, 0, hdr.length);

        data[data_length-2] = (byte)mColor;
        data[data_length-1] = (byte)mFillColor;

        return data;
    }
}
