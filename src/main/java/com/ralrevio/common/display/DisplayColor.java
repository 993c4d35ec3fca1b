/*
 * Maps display colours between an integer code, a name and an Android colour value, using lookup
 * tables filled once when the enum loads.
 */
package com.ralrevio.common.display;

import android.graphics.Color;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DisplayColor {

    BLACK(0, "Black", Color.BLACK), 
    DARK_GREY(1, "DarkGray", Color.DKGRAY), 
    LIGHT_GREY(2, "LightGray", Color.LTGRAY), 
    WHITE(3, "White", Color.WHITE),  
    /**
     * NONE and INVALID both map to fully transparent zero, so getAndroidColorCode cannot tell them
     * apart.
     */
    NONE(4, "None", 0x00000000),
    INVALID(255, "Invalid", 0x00000000)
    ;

    private static SparseArray<DisplayColor> CODES = new SparseArray<DisplayColor>();
    private static Map<String, DisplayColor> STRINGS = new HashMap<String, DisplayColor>();
    
    static {
        for (DisplayColor color : values()) {
            CODES.put(color.getCode(), color);
            STRINGS.put(color.getString().toUpperCase(Locale.US), color);
        }
    }

    private final int code;
    private final String string;
    private final int androidColorCode;

    private DisplayColor(int code, String string, int androidColorCode) {
        this.code = code;
        this.string = string;
        this.androidColorCode = androidColorCode;
    }

    public int getCode() {
        return code;
    }

    public int getAndroidColorCode() {
		return androidColorCode;
	}
    
    /**
     * SparseArray.get returns null for codes not registered, so an unknown code such as 5 yields
     * null, not INVALID.
     */
    public static DisplayColor fromCode(int code) {
        return CODES.get(code);
    }

    /**
     * Null or unmatched names fall back to NONE; matching ignores case, so "darkgray" gives
     * DARK_GREY while "DarkGrey" gives NONE.
     */
    public static DisplayColor fromString(String string) {
        DisplayColor displayColor = null;
        if(string != null) {
            displayColor = STRINGS.get(string.toUpperCase(Locale.US));
        }
        if (displayColor == null) {
            displayColor = DisplayColor.NONE;
        }
        return displayColor;
    }

    public String getString() {
        return string;
    }
}
