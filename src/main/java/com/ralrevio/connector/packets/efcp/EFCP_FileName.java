/*
 * Handles the fixed 16-byte ASCII file name field. encode copies a name's bytes into a zero-filled
 * 16-byte array and cuts anything past 16 bytes. The constructor reads 16 bytes from a decoder and
 * drops trailing zero bytes before building the string.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;

import java.io.UnsupportedEncodingException;

public class EFCP_FileName {
    private static final int LENGTH = 16;

    public static int getLength() {
        return LENGTH;
    }

    public static byte[] encode(String fileName) {
        byte[] bytes = new byte[LENGTH];
        byte[] nameBytes;
        try {
            nameBytes = fileName.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support US-ASCII, so this branch is not expected to run.
            throw new AssertionError(e);
        }
        // A name shorter than 16 bytes leaves the rest as zeros; "LOG1" gives four bytes followed
        // by twelve zeros.
        System.arraycopy(nameBytes, 0, bytes, 0, Math.min(nameBytes.length, bytes.length));
        return bytes;
    }

    private final String mFileName;

    public EFCP_FileName(Decoder decoder) {
        byte[] bytes = new byte[LENGTH];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) decoder.uint8();
        }

        // Discard zero padding at the end
        int i;
        // Walks back from the end over zero bytes; afterwards i counts the bytes kept, so "LOG1"
        // plus twelve zeros gives i = 4.
        for (i = bytes.length; i > 0 && bytes[i - 1] == 0; i--);

        try {
            mFileName = new String(bytes, 0, i, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public String getFileName() {
        return mFileName;
    }
}
