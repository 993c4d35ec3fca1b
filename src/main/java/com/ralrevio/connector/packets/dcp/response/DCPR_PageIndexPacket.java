/*
 * Parses the answer to GET_PAGE or SET_PAGE and builds both of those requests. The constructor
 * reads one byte at the given offset when the response succeeded, and otherwise sets the index to
 * 0. Every encoder writes the opcode first, then its parameters.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

public class DCPR_PageIndexPacket extends DCPR_Packet {
    
    /**
     * A failed response also yields 0, so use getRspCode to tell a failure from a real page 0.
     */
    private final int pageIndex;
    
    /**
     * Creates a DCP response packet with page index based on data
     * @param data
     */
    public DCPR_PageIndexPacket(byte[] data, int offset, DCPR_RspCode rspCode) {
        super(Type.DCPR_PageIndexPacket, rspCode);
        
        int i = offset;
        if (successfull()) {
            // Only this one byte is read; the index after i++ is not used again.
            pageIndex = Decode.uint8(data[i++]);
        } else {
            pageIndex = 0;
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public String toString() {
        return "DCPR_PageIndexPacket [pageIndex=" + pageIndex
                + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * A get request is the opcode alone, one byte long.
     */
    public static byte[] encodeGetRequest() {
        byte[] data = new byte[1];
        
        int i = 0;
        data[i++] = DCP_OpCode.GET_PAGE.getCode();
        
        return data;
    }

    /**
     * DCP_OpCode.SET_PAGE, Page Index, Time in Seconds
     * @param pageIndex
     * @return
     */
    public static byte[] encodeSetRequest(int pageIndex) {
        // Layout is opcode, page index, time in seconds; this overload always sends time 0.
        byte[] data = new byte[3];
        
        int i = 0;
        data[i++] = DCP_OpCode.SET_PAGE.getCode();
        // Only the low 8 bits are kept, so 256 is sent as 0 and 300 as 44.
        data[i++] = (byte) pageIndex;
        data[i++] = 0; // Time in seconds
        
        return data;
    }

    /**
     * Same three-byte layout with a caller-chosen time, which is also cut to its low 8 bits.
     */
    public static byte[] encodeSetRequest(int pageIndex, int timeoutSeconds) {
        byte[] data = new byte[3];
        
        int i = 0;
        data[i++] = DCP_OpCode.SET_PAGE.getCode();
        data[i++] = (byte) pageIndex;
        data[i++] = (byte) timeoutSeconds; // Time in seconds
        
        return data;
    }

}
