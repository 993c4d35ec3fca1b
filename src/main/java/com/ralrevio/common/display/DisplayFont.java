/*
 * Maps font constants to a numeric code and a display name in both directions, using two lookup
 * tables that a static block fills once. fromString matches names without regard to case and
 * otherwise reads the text as a decimal code. Every lookup miss returns INVALID rather than null.
 * getHeight takes the pixel size from the digits in the font name.
 */
package com.ralrevio.common.display;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** 
 * Defines ANT Display string fonts. 
 */
public enum DisplayFont {

    SYSTEM10(0x00, "System10"),
    SYSTEM19(0x01, "System19"),
    SYSTEM26(0x02, "System26"),
    SYSTEM33(0x03, "System33"),
    SYSTEM48(0x04, "System48"),
    
    SYSTEM12(0x05, "System12"),
    SYSTEM14(0x06, "System14"),
    SYSTEM16(0x07, "System16"),
    
    SYSTEM18(0x13, "System18"),
    SYSTEM24(0x14, "System24"),
    SYSTEM30(0x15, "System30"),
    SYSTEM36(0x16, "System36"),
    SYSTEM42(0x17, "System42"),
    SYSTEM52(0x18, "System52"),
    SYSTEM62(0x19, "System62"),
    SYSTEM76(0x1A, "System76"),
    SYSTEM94(0x1B, "System94"),
    
    INVALID (0xFF, "");

    private static final SparseArray<DisplayFont> CODES = new SparseArray<DisplayFont>();

    private static final Map<String, DisplayFont> STRINGS = new HashMap<String, DisplayFont>();

    static {
        for (DisplayFont e : DisplayFont.values()) {
            CODES.put(e.getCode(), e);
            // Names are upper-cased with Locale.US, so lookups give the same result on any device
            // locale.
            STRINGS.put(e.getString().toUpperCase(Locale.US), e);
        }
    }

    private final int code;

    private final String str;
    
    private DisplayFont(int code, String str) {
        this.code = code;
        this.str = str;
    }

    public int getCode() {
        return code;
    }

    public String getString() {
        return str;
    }

    public static DisplayFont fromCode(int code) {
        DisplayFont e = CODES.get(code);
        if (e == null) {
            e = INVALID;
        }
        return e;
    }

    public static DisplayFont fromString(String str) {
        // For example, "system26" finds SYSTEM26 directly. "20" misses the name table, parses as
        // code 20 (0x14) and returns SYSTEM24. Non-numeric text is caught and gives INVALID.
        DisplayFont e = STRINGS.get(str.toUpperCase(Locale.US));

        if (e == null) {
            try {
                int code = Integer.parseInt(str);
                e = DisplayFont.fromCode(code);
            } catch (Exception ee) {
                e = INVALID;
            }
        }

        return e;
    }
    
    
    /**
     * @return The height of this font, taken from the number in its name.
     */
    public int getHeight() {
        // For example, "System26" becomes "26" and then 26.
        String str = this.str.toUpperCase(Locale.US).replace("SYSTEM", "");
        return Integer.parseInt(str);
    }
    
}
