/*
 * Lists the element type codes that lead element records, such as the global string record, and
 * stores each code as a byte.
 */
package com.ralrevio.common.display;

/** ANT Display server element types. */
enum DisplayElementType {
    
    WF_DISPLAY_ELEMENT_PAGE              (0x01),
    WF_DISPLAY_ELEMENT_RECT              (0x03),
    WF_DISPLAY_ELEMENT_STRING            (0x04),
    WF_DISPLAY_ELEMENT_BITMAP            (0x06),   
    WF_DISPLAY_ELEMENT_GLOBAL_SOUND      (0x08),
    WF_DISPLAY_ELEMENT_GLOBAL_STRING     (0x09), 
    WF_DISPLAY_ELEMENT_GLOBAL_BITMAP     (0x0A),
    
    WF_DISPLAY_ELEMENT_INVALID           (0xFF);

    private final byte code;

    private DisplayElementType(int code) {
        // The cast turns 0xFF into the byte -1, which ByteArrayOutputStream still writes as 0xFF.
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
    
}
