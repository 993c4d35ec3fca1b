/*
 * Serializes a text element as the inherited header, then six setting bytes, then the text bytes;
 * the font constants are the values its font byte can take.
 */
package com.quanotra.fitness;

public class MGNWFDisplayElementString extends MGNWFDisplayElement {
    public int mAlign = ALIGN_LEFT;
    public int mFont = FONT_SYSTEM10;
    public boolean mBold = false;
    public int mColor = 0;
    public int mMaxLength = 18;
    public int mSource = 0;
    public String mValue = null;

    public final static int ALIGN_LEFT              = 0;
    public final static int ALIGN_CENTER            = 1;
    public final static int ALIGN_RIGHT             = 2;

    public final static int FONT_SYSTEM10       = 0;
    public final static int FONT_SYSTEM19       = 1;
    public final static int FONT_SYSTEM26       = 2;
    public final static int FONT_SYSTEM33        = 3;
    public final static int FONT_SYSTEM48        = 4;
    public final static int FONT_SYSTEM12        = 5;
    public final static int FONT_SYSTEM14        = 6;
    public final static int FONT_SYSTEM16        = 7;
    public final static int FONT_SYSTEM12B       = 8;
    public final static int FONT_SYSTEM16B       = 9;
    public final static int FONT_SYSTEM24        = 10;
    public final static int FONT_SYSTEM24B       = 11;
    public final static int FONT_SYSTEM27        = 12;
    @Override
    public byte[] getData() {
        byte[] hdr = super.getData();

        // The length counts the bytes encoded in the platform's default charset, not the
        // characters, so a multi-byte character adds more than one.
        int strings_data_length = (mValue == null) ? 0 : mValue.getBytes().length;

        int data_length = hdr.length + 6 + strings_data_length;
        byte[] data = new byte[data_length];
        int offset = 0;
        System.arraycopy(hdr, 0, data, offset, hdr.length);

        offset += hdr.length;
        data[offset++] = (byte)mAlign;
        // Bold sets bit 7 above the font number, so FONT_SYSTEM16 (7) in bold is written as 0x87.
        data[offset++] = (byte)(mFont | ((mBold) ? 0x80 : 0x00));
        data[offset++] = (byte)mColor;
        data[offset++] = (byte)mMaxLength;
        data[offset++] = (byte)mSource;
        // Only the low 8 bits of the byte count fit here: a 300-byte text records 44, while all
        // 300 bytes are still copied after it.
        data[offset++] = (byte)strings_data_length;

        if (mValue != null) {
            byte [] strings_data = mValue.getBytes();

            System.arraycopy(strings_data, 0, data, offset, strings_data.length);
        }

        return data;
    }
}
