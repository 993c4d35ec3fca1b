/*
 * Bitmap element whose data is the base header, then the transparent colour byte, a 16-bit
 * little-endian payload length, and finally the raw bitmap bytes.
 */
package com.quanotra.fitness;

public class MGNWFDisplayElementBitmap extends MGNWFDisplayElement
{
    public int mTransparentColor = COLOR_NONE;

    public byte[] mData = null;

    @Override
    public byte[] getData()
    {
        byte[] hdr = super.getData();

        byte[] data;
        // For example, a 10-byte mData gives 7 + 3 + 10 = 20 bytes, and a null mData gives 10
        // bytes with a length of 0.
        int data_length = hdr.length + 3 + (mData == null?0:mData.length);
        int current_offset = 0;
        int data_size = mData == null?0:mData.length;

        data = new byte[data_length];

        // copy header
        System.arraycopy(hdr, 0, data, current_offset, hdr.length);
        current_offset += hdr.length;

        // copy transparent
        data[current_offset++] = (byte)mTransparentColor;

        // copy data size
        data[current_offset++] = (byte)(data_size & 0xFF);
        // Only the low 16 bits of the length are kept. A 300-byte payload is written as 0x2C, then
        // 0x01.
        data[current_offset++] = (byte)((data_size >> 8) & 0xFF);

        // copy data
        if (mData != null)
        {
            System.arraycopy(mData, 0, data, current_offset, mData.length);
        }

        return data;
    }
}
