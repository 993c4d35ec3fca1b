/*
 * Maps text alignment between an integer code, a lowercase name and an enum constant, using two
 * lookup tables filled once when the enum class loads; both lookups fall back to INVALID rather
 * than returning null.
 */
package com.ralrevio.common.display;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DisplayAlignment {
    
    LEFT(0, "left"), 
    CENTER(1, "center"), 
    RIGHT(2, "right"), 
    INVALID(255, ""),
    ;
    
    /**
     * Keyed by code, so fromCode(1) gives CENTER, while fromCode(7) finds nothing and yields
     * INVALID.
     */
    private static final SparseArray<DisplayAlignment> CODES = new SparseArray<DisplayAlignment>();
    private static final Map<String, DisplayAlignment> STRINGS = new HashMap<String, DisplayAlignment>();
    
    static {
        for (DisplayAlignment fontAlignment : values()) {
            CODES.put(fontAlignment.getCode(), fontAlignment);
            // Keys are upper-cased with a fixed locale so "Left", "left" and "LEFT" all find LEFT;
            // INVALID registers under the empty string.
            STRINGS.put(fontAlignment.getString().toUpperCase(Locale.US), fontAlignment);
        }
    }

    private final int code;
    private final String str;

    private DisplayAlignment(int code, String str) {
        this.code = code;
        this.str = str;
    }

    public int getCode() {
        return code;
    }
    
    public String getString() {
        return str;
    }

    public static DisplayAlignment fromCode(int code) {
        DisplayAlignment displayFont = CODES.get(code);
        if (displayFont == null)
            displayFont = DisplayAlignment.INVALID;
        return displayFont;
    }
    
    /**
     * The argument must not be null, since it is upper-cased before the lookup.
     */
    public static DisplayAlignment fromString(String str) {
        DisplayAlignment displayFont = STRINGS.get(str.toUpperCase(Locale.US));
        if (displayFont == null)
            displayFont = DisplayAlignment.INVALID;
        return displayFont;
    }
}
