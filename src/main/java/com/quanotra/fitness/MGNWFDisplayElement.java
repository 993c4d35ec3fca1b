/*
 * Base display element that serialises its common fields into a 7-byte header: type, key, hidden
 * flag, then left, top, width and height, one byte each. Subclasses append their own fields after
 * this header.
 */
package com.quanotra.fitness;

/**
 * Element parent class
 */
public class MGNWFDisplayElement
{
    public static final int ElementType_PAGE = 0x01;
    public static final int ElementType_RECT = 0x03;
    public static final int ElementType_STRING = 0x04;
    public static final int ElementType_BITMAP = 0x06;
    public static final int ElementType_SYSSTRING = 0x07;   // system string element
    public static final int ElementType_SYSBITMAP = 0x08;   // system bitmap element

    public static final int COLOR_BLACK = 0;
    public static final int COLOR_DARK_GRAY = 1;
    public static final int COLOR_LIGHT_GRAY = 2;
    public static final int COLOR_WHITE = 3;
    public static final int COLOR_NONE = 4;

    public static final int ElementKey_INVALID = 0xFF;
    public static final int ElementMaxLength_CONSTANT = 0;
    public static final int ElementMaxLength_MAX = 18;

    public static final int PROPERTY_VALUE_GENERAL = 0;
    public static final int PROPERTY_VALUE_FRAME = 1;
    public static final int PROPERTY_VALUE_HIDDEN = 9;
    public static final int PROPERTY_VALUE_UINT8 = 10;
    public static final int PROPERTY_VALUE_DECIMAL8 = 11;

    public static final int SOURCE_DEFAULT = 0x00;
    public static final int SOURCE_SYSTEM = 0x01;
    public static final int SOURCE_GLOBAL = 0x02;
    public static final int SOURCE_INVALID = 0xFF;

    public int mType;
    /**
     * -1 means no key and is written as ElementKey_INVALID (0xFF); any other value is written as
     * its low byte.
     */
    public int mKey = -1;  // 255 is invalid element

    // common element content
    public boolean mHidden = false; // default value is false
    public int mLeft = 0;
    public int mTop = 0;
    public int mWidth = 0;
    public int mHeight = 0;

    /**
     * Get element content data, the children should all override this method
     * @return The element content data
     */
    public byte[] getData()
    {
        byte[] element_hdr = new byte[7];

        element_hdr[0] = (byte)mType;
        // Both the key and the hidden flag fit in one byte; the flag is sent as 1 or 0.
        element_hdr[1] = (byte)(mKey == -1 ? ElementKey_INVALID : mKey);
        element_hdr[2] = (byte)(mHidden?1:0);

        // Each cast keeps only the low 8 bits, so values above 255 wrap. For example, an mLeft of
        // 300 is sent as 44.
        element_hdr[3] = (byte)mLeft;
        element_hdr[4] = (byte)mTop;
        element_hdr[5] = (byte)mWidth;
        element_hdr[6] = (byte)mHeight;

        return element_hdr;
    }
}
