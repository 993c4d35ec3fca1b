/*
 * Represents a global string that is built from JSON through fromJson and encoded either as a full
 * record or as a value update. The full record is the global string type code, a 16-bit
 * little-endian length, and then a body of source, key, max-length byte, string length and string
 * bytes. The update payload is source and key followed by the same compact value encoding that
 * DisplayElementString.updateDataForString produces.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Defines an ANT Display Global String. */
public class DisplayGlobalString extends DisplayObject {

    private final static Logger L = new Logger("DisplayGlobalString");
    
    @SuppressWarnings("unused")
    private static final String TAG = "DisplayGlobalString";
    
    private boolean constant;

    private String value;
    
    private byte maxLength = 18;

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        
        ByteArrayOutputStream  binaryData = new ByteArrayOutputStream();
        
        // The body goes into its own buffer first, because its size must be known before the
        // length header is written.
        ByteArrayOutputStream elementData = new ByteArrayOutputStream();
        elementData.write(getSource().getCode());
        elementData.write(getBinaryKey());
        
        // A constant string writes 0 here instead of maxLength, the same rule as in the version 3
        // string element.
        elementData.write(constant ? 0 : maxLength);

        byte[] stringData = value.getBytes();
        elementData.write(stringData.length);
        elementData.write(stringData);
        
        binaryData.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_STRING.getCode());
        // The two little-endian bytes count only the body, not the type byte or the length bytes
        // themselves.
        binaryData.write(Encode.uint16_LE(elementData.size()));
        binaryData.write(elementData.toByteArray());

        return binaryData.toByteArray();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        
        try {
            json = super.toJson();
            
            json.put("constant", constant);
            
            json.put("value", value);

        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            json = null;
        }
        
        return json;
    }

    public ByteArrayOutputStream updateData() throws Exception {
        
        ByteArrayOutputStream binaryData = new ByteArrayOutputStream(); 
        
        binaryData.write(getSource().getCode());
        binaryData.write(getBinaryKey());

        // The value is re-encoded on each call, so a numeric value such as "200" is sent in the
        // one-byte form.
        binaryData.write(DisplayElementString.updateDataForString(value, maxLength));
        
        return binaryData;
    }

    /**
     * Only constant and value are read here, so maxLength keeps its default of 18. On a
     * JSONException, the fields read before the error are kept.
     */
    private void populateWithJson(JSONObject json) {
        super.populateFromJson(json);
        
        try {
            constant = JSONHelper.bool(json, "constant", false);
            
            value = JSONHelper.string(json, "value", "");

        } catch (JSONException e) {
            L.e("populateWithJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Static factory that creates an instance and fills it with the global string fields from the
     * JSON.
     */
    public static DisplayGlobalString fromJson(JSONObject json) {
        DisplayGlobalString cmd = new DisplayGlobalString();
        cmd.populateWithJson(json);
        return cmd;
    }

}
