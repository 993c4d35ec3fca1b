/*
 * Models a display string element that can be read from and written to JSON, serialized into a
 * binary layout that depends on the protocol version, and encoded into short update payloads when
 * its value changes. populateFromJson and the fluent setters fill the fields.
 * binaryRepresentationForVersion sends versions 1 and 2 to one writer and everything else to the
 * version 3 writer, and each writer appends its fields after the bytes the superclass produces.
 * updateDataForProperty and the static updateDataForString choose the most compact encoding for a
 * value: one unsigned byte, an integer/decimal byte pair, or a length-prefixed string.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Defines an ANT Display String Element. */
public class DisplayElementString extends DisplayElement {

    private static final Logger L = new Logger("DisplayElementString");

    private static final String TAG = "DisplayElementString";

    private static final String TYPE = "string";

    // Binary format values
    private static final short WF_DISPLAY_NORMAL_FONT = 0x0000;

    private static final short WF_DISPLAY_BOLD_FONT = 0x0080;

    private static final short WF_DISPLAY_STRING_DELAY = 0x0000;

    private static final short WF_DISPLAY_STRING_SCROLL = 0x0069;

    private boolean mBold;

    private boolean mConstant;

    private DisplayAlignment mAlign;

    private DisplayFont mFont;

    private DisplayColor mColor;

    private String mValue;
    
    /**
     * Written into the version 3 layout for non-constant elements and passed along with value
     * updates; it stays 18 unless the JSON supplies maxLength.
     */
    private byte maxLength = 18;

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        final byte[] ret;
        
        // Versions 1 and 2 share one layout. Any other version, including 0 or a negative number,
        // is logged and falls back to the version 3 layout.
        switch (version) {
        
        case 1:
        case 2:
            ret = binaryRepresentationForVersion1or2(version);
            break;
            
        case 3:
            ret = binaryRepresentationForVersion3(version);
            break;
            
        default: // unexpected
            L.e("binaryRepresentationForVersion unexpected version", version, "using v3");
            ret = binaryRepresentationForVersion3(version);
            break;
        }

        return ret;
    }

    public DisplayAlignment getAlignment() {
        return mAlign;
    }

    public DisplayColor getColor() {
        return mColor;
    }

    public DisplayFont getFont() {
        return mFont;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public String getValue() {
        return mValue;
    }

    public boolean isBold() {
        return mBold;
    }
    
    public boolean isConstant() {
        return mConstant;
    }
    
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);

        // Each key is read with a default, so a missing key gives an empty string to the
        // fromString parsers or false to a flag. A JSONException stops reading, and the fields
        // after it keep their previous values.
        try {
            final String alignStr = JSONHelper.string(json, "align", "");
            mAlign = DisplayAlignment.fromString(alignStr);

            mBold = JSONHelper.bool(json, "bold", false);

            final String colorStr = JSONHelper.string(json, "color", "");
            mColor = DisplayColor.fromString(colorStr);

            mConstant = JSONHelper.bool(json, "constant", false);
            
            final String fontStr = JSONHelper.string(json, "font", "");
            mFont = DisplayFont.fromString(fontStr);

            mValue = JSONHelper.string(json, "value", "");

            // The JSON integer is narrowed to a byte for storage, and toJson widens it back with
            // an int cast.
            maxLength = (byte) JSONHelper.integer(json, "maxLength", 18);

        } catch (JSONException e) {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public DisplayElementString setAlign(DisplayAlignment align) {
        mAlign = align;
        return this;
    }

    public DisplayElementString setBold(boolean bold) {
        this.mBold = bold;
        return this;
    }

    public DisplayElementString setConstant(boolean constant) {
        this.mConstant = constant;
        return this;
    }

    public DisplayElementString setFont(DisplayFont font) {
        this.mFont = font;
        return this;
    }

    public DisplayElementString setValue(String value) {
        this.mValue = value;
        return this;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        // On a JSONException the method returns null instead of a partly filled object, so callers
        // must check for null.
        try {
            json = super.toJson();
            json.put("align", mAlign.getString());
            json.put("bold", mBold);
            json.put("color", mColor.getString());
            json.put("constant", mConstant);
            json.put("font", mFont.getString());
            json.put("value", mValue);
            json.put("maxLength", (int) maxLength);

        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    @Override
    public String toString() {
        return "DisplayElementString [type=" + TYPE + ", key=" + getKey() + ", bold=" + mBold + ", constant="
                + mConstant + ", align=" + mAlign + ", font=" + mFont + ", color=" + mColor + ", value=" + mValue + "]";
    }

    @Override
    public ByteArrayOutputStream updateDataForProperty(DisplayUpdateType property)
            throws Exception {
        // The superclass supplies the leading bytes for the property. Only VALUE is handled here,
        // and any other property ends in an AssertionError.
        ByteArrayOutputStream data = super.updateDataForProperty(property);
        switch (property) {
        case VALUE:
            data.write(updateDataForString(mValue, maxLength));
            L.v("updateDataForProperty data=", Arrays.toString(data.toByteArray()));
            return data;

        default:
            throw new AssertionError("Unexpected enum constant " + property);
        }
    }

    
    /** Version 1 and 2 */
    private byte[] binaryRepresentationForVersion1or2(int version) throws Exception {
        final String key = getKey();
        // In versions 1 and 2, an element with no key or with the constant flag set is given
        // binary key -1 before the superclass writes its bytes.
        if (key == null || key.isEmpty() || mConstant) {
            // No key  -> Const
            setBinaryKey(-1);
        }
        
        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        
        binaryData.write(super.binaryRepresentationForVersion(version));
        
        final byte[] stringData = mValue.getBytes();
        
        binaryData.write(getAlignment().getCode());
        
        final int code = getFont().getCode();
        // The font code and the bold flag share one byte, with bold ORing in bit 0x80. For
        // example, SYSTEM26 (0x02) in bold gives 0x82.
        final int b = code | (isBold() ? WF_DISPLAY_BOLD_FONT : WF_DISPLAY_NORMAL_FONT);
        binaryData.write(b);
        binaryData.write(getColor().getCode());
        
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each of these short
        // constants takes one byte.
        binaryData.write(WF_DISPLAY_STRING_SCROLL);
        
        binaryData.write(WF_DISPLAY_STRING_DELAY);
        
        // The length prefix is a single byte holding the low 8 bits of the byte count. The string
        // bytes that follow come from the platform default charset.
        binaryData.write(stringData.length);
        binaryData.write(stringData);

        return binaryData.toByteArray();
    }

    /** Version 3 */
    private byte[] binaryRepresentationForVersion3(int version) throws Exception {
        final String key = getKey();
        // Version 3 marks a keyless element as constant and writes key 255. Because setConstant
        // changes this object, the flag stays set for later calls and for toJson.
        if (key == null || key.isEmpty() || mConstant) {
            // No key -> element becomes constant
            setConstant(true);
            setBinaryKey(255);
        } 
        
        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        
        binaryData.write(super.binaryRepresentationForVersion(version));
        
        final byte[] stringData = mValue.getBytes();
        
        binaryData.write(getAlignment().getCode());
        
        final int code = getFont().getCode();
        final int b = code | (isBold() ? WF_DISPLAY_BOLD_FONT : WF_DISPLAY_NORMAL_FONT);
        binaryData.write(b);
        
        binaryData.write(getColor().getCode());
        
        // Constant elements write 0 in place of maxLength.
        binaryData.write( ! isConstant() ? maxLength : (byte) 0);
        
        // Where versions 1 and 2 wrote separate scroll and delay bytes, version 3 writes the
        // maxLength byte and the source code.
        binaryData.write(getSource().getCode());
        
        binaryData.write(stringData.length);
        binaryData.write(stringData);

        return binaryData.toByteArray();
    }

    @Override
    protected DisplayElementType getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_STRING;
    }

    
    /**
     * Tries an integer parse first and a float parse second. On success it replaces value with the
     * parsed number's string form, so "007" becomes "7" and "2.50" becomes "2.5" before any bytes
     * are written.
     */
    public static byte[] updateDataForString(String value, byte maxLength) throws Exception {
        
        final byte[] data;
        
        Float floatRepresentation = null;
        Integer intRepresentation = null   ;
        try {
            intRepresentation = Integer.parseInt(value);
            // could be parsed by int
            value = "" + intRepresentation;
            
        } catch (NumberFormatException e ) {
            try {
                floatRepresentation = Float.parseFloat(value);
                // could be parsed by float
                value = "" + floatRepresentation;
            } catch (NumberFormatException ee) {
                // cannot be parsed by float
            }
        }
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        // An integer from 0 to 255 becomes the VALUE_UINT8 code plus one byte, so "42" gives the
        // code followed by 42. An integer outside that range goes to the string branch, because a
        // successful integer parse leaves floatRepresentation null.
        if (intRepresentation != null && intRepresentation >= 0 && intRepresentation <= 255) {
            bos.write(DisplayUpdateType.VALUE_UINT8.getCode());
            bos.write(intRepresentation);
            L.v("updateDataForString WHOLE", value, intRepresentation);
        } else if (floatRepresentation != null) {
            // A float whose printed form splits into two parts, each from 0 to 255, becomes
            // VALUE_DECIMAL8; for example "12.5" gives parts {12, 5}. If getDecimal8Parts returns
            // null, nothing is written here and the string branch takes over.
            int[] parts = getDecimal8Parts(floatRepresentation);
            if (parts != null) {
                bos.write(DisplayUpdateType.VALUE_DECIMAL8.getCode());
                bos.write((byte) parts[0]); // integer part
                bos.write((byte) parts[1]); // decimal part
                L.v("updateDataForString FRACTIONAL", value, Arrays.toString(parts));
            }
        }


        // In the fallback, the VALUE code is followed by one length byte and the bytes of the
        // normalized string. For example, "-5" is sent as its two characters, and "abc" is sent
        // unchanged.
        if (bos.size() == 0) {
            // everything else
            bos.write(DisplayUpdateType.VALUE.getCode());
            final byte[] v = value.getBytes();
            bos.write(v.length);
            bos.write(v);
            
            L.v("updateDataForString STRING", value, Arrays.toString(v));
        }
        
        data = bos.toByteArray();
        
        return data;
        
    }

    
    /**
     * Explode a float to 2 parts, each in the range [0 - 255]:
     *  - integer part
     *  - decimal part
     *  
     * @param value
     * @return the two parts, or null if the value cannot be represented this way
     */
    private static int[] getDecimal8Parts(float value) {
        
        int[] decimalParts = null;
        // Splits the Float's decimal text, so the fractional part holds its shortest printed
        // digits; for example 12.25f gives "12" and "25". If the text has no single dot,
        // decimalParts stays null.
        final String[] els = ("" + value).split("\\."); // split by "." dot 
        
        if (els.length == 2) {
            
            // decimal parts with a leading zero (00-09) are rejected
            if (els[1].length() > 1 && els[1].startsWith("0")) {
                // For example, 1.05 gives "05" and returns null, because the parts {1, 5} would be
                // the same as for 1.5.
                return null;
            }
            
            try {
                // Each part must fit one unsigned byte. A negative value fails the first check, so
                // -1.5 gives {-1, 5} and then null. Text such as exponent notation fails to parse
                // and also returns null.
                decimalParts = new int[] {
                    Integer.parseInt(els[0]), 
                    Integer.parseInt(els[1])};
                
                // range checks
                if (decimalParts[0] < 0 || decimalParts[0] > 255) {
                    return null;
                }
                if (decimalParts[1] < 0 || decimalParts[1] > 255) {
                    return null;
                }
                
            } catch (NumberFormatException e) {
                return null;
            }
        }
        
        return decimalParts;
        
    }

}
