/*
 * Wraps a byte array with a read cursor. Each numeric read takes the next bytes from mPosition,
 * moves the cursor past them and passes them to Decode, so successive calls walk a packet field by
 * field in little-endian order, and a read past the end throws ArrayIndexOutOfBoundsException.
 * reset rewinds the cursor, and assertPosition checks that a run of reads consumed exactly the
 * expected number of bytes. first and the copy methods except copyRemaining index the array
 * directly and leave the cursor alone.
 */
package com.ralrevio.common.codecs;

import java.util.Arrays;

public class Decoder {

    /**
     * The array is kept as passed in, so data() hands back this same array.
     */
    private final byte[] mData;
    private int mPosition = 0;

    public Decoder(byte[] data) {
        this.mData = data;
    }

    public void assertPosition(int expected) {
        if (expected != mPosition) {
            // Thrown as an Error, not an Exception, so handlers that catch only Exception do not
            // intercept it.
            throw new AssertionError("Unexpected Decoder position. " + "Expected=" + expected + ", actual=" + mPosition);
        }
    }

    public byte[] copyCmdRsp() {
        return Arrays.copyOfRange(mData, 1, mData.length);
    }

    public byte[] copyRange(int startIndex, int length) {
        return Arrays.copyOfRange(mData, startIndex, startIndex + length);
    }

    public byte[] copyRemaining() {
        return Arrays.copyOfRange(mData, mPosition, mData.length);
    }

    public byte[] data() {
        return mData;
    }

    public byte first() {
        return mData[0];
    }

    public float float4() {
        // Java evaluates arguments left to right, so the four post-increments pass the bytes at p,
        // p+1, p+2 and p+3 in that order.
        return Decode.float4(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
    }

    public int position() {
        return mPosition;
    }

    public int remaining() {
        return mData.length - mPosition;
    }

    public void reset() {
        mPosition = 0;
    }

    public int sint16() {
        return Decode.sint16(mData[mPosition++], mData[mPosition++]);
    }

    public int sint24() {
        return Decode.sint24(mData[mPosition++], mData[mPosition++], mData[mPosition++]);
    }

    public long sint32() {
        return Decode.sint32(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
    }

    public int sint8() {
        return Decode.sint8(mData[mPosition++]);
    }

    public int uint16() {
        return Decode.uint16(mData[mPosition++], mData[mPosition++]);
    }

    public int uint24() {
        return Decode.uint24(mData[mPosition++], mData[mPosition++], mData[mPosition++]);
    }

    public long uint32() {
        return Decode.uint32(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
    }

    public int uint8() {
        return Decode.uint8(mData[mPosition++]);
    }

    public String utf8() {
        // Decodes the whole array whatever the cursor position, using the platform default
        // charset.
        return new String(mData);
    }

}
