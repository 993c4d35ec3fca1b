/*
 * Holds the function string assigned to each of six display buttons, keyed by
 * DisplayButtonPosition, and converts it to and from JSON. fromJson accepts either an object with
 * one field per button or an array of key/action pairs, while toJson always writes the object form
 * with the same field names. getCode turns a function string into a one-byte code for the two
 * page-turn functions. Fields start null, and clearButtons sets them all to empty strings.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayButtonCfg {
    private static final Logger L = new Logger("DisplayButtonCfg");
    
    private String buttonNorthEastTouched; // north-east button
    private String buttonNorthWestTouched; // north-west button
    private String buttonSouthEastTouched; // south-east button
    private String buttonSouthWestTouched; // south-west button
    private String buttonScreenTouched; // screen button
    private String buttonFrontTouched; // front button

    /**
     * Returns the stored string unchanged, which may be null or empty; the AssertionError branch
     * is reached only by a position with no case here.
     */
    public String getButtonFunction(final DisplayButtonPosition buttonPosition) {
        String result;
        switch (buttonPosition) {
        case NORTH_WEST:
            result = buttonNorthWestTouched;
            break;
        case NORTH_EAST:
            result = buttonNorthEastTouched;
            break;
        case SOUTH_WEST:
            result = buttonSouthWestTouched;
            break;
        case SOUTH_EAST:
            result = buttonSouthEastTouched;
            break;
        case SCREEN:
            result = buttonScreenTouched;
            break;
        case FRONT:
            result = buttonFrontTouched;
            break;
        default:
            throw new AssertionError(
            		"Unexpected enum constant " + buttonPosition);
        }
        return result;
    }

    /**
     * Matching ignores case and surrounding spaces: "HardwarePageLeft" gives 1,
     * "hardwarepageright" gives 2, and null, empty or any other function gives 0.
     */
    public byte getCode(final DisplayButtonPosition buttonPosition) {
        int code = 0;
        String func = getButtonFunction(buttonPosition);
        if (func != null) {
            func = func.toLowerCase(Locale.US).trim(); // normalize for comparison, HardwarePageRight=hardwarepageright
            if (func.equals("hardwarepageleft")) {
    			code = 1;
    		}
    		else if (func.equals("hardwarepageright")) {
    			code = 2;
    		}
        }
        // Only 0, 1 and 2 are produced, so narrowing to a byte loses nothing.
        return (byte) code;
    }
    
    /**
     * Null and empty strings are stored as given, with no normalization; getCode applies its own.
     */
    public void setButtonFunction(
    		final DisplayButtonPosition buttonPosition,
    		final String buttonFunction) {
        switch (buttonPosition) {
        case NORTH_WEST:
            buttonNorthWestTouched = buttonFunction;
            break;
        case NORTH_EAST:
            buttonNorthEastTouched = buttonFunction;
            break;
        case SOUTH_WEST:
            buttonSouthWestTouched = buttonFunction;
            break;
        case SOUTH_EAST:
            buttonSouthEastTouched = buttonFunction;
            break;
        case SCREEN:
            buttonScreenTouched = buttonFunction;
            break;
        case FRONT:
            buttonFrontTouched = buttonFunction;
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + buttonPosition);
        }
    }
    
    /**
     * With org.json, put with a null value removes the key, so buttons never set are left out of
     * the object and read back as null by fromJson. Returns null only if building the object
     * throws.
     */
    public JSONObject toJson() {
    	JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("buttonNorthEastTouched", buttonNorthEastTouched);
            object.put("buttonNorthWestTouched", buttonNorthWestTouched);
            object.put("buttonSouthEastTouched", buttonSouthEastTouched);
            object.put("buttonSouthWestTouched", buttonSouthWestTouched);
            object.put("buttonFrontTouched", buttonFrontTouched);
            object.put("buttonScreenTouched", buttonScreenTouched);
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            object = null;
        }
        return object;
    }
    
    /**
     * Any JSONException, including one from getString or getJSONObject on a malformed entry, makes
     * the whole result null instead of a partially filled config.
     */
    public static DisplayButtonCfg fromJson(final Object jsonObj) {
        DisplayButtonCfg displayButtonCfg = null;
        try {
            displayButtonCfg = new DisplayButtonCfg();
            // Keys absent from the object leave the matching button null.
            if (jsonObj instanceof JSONObject) { // object with one field per button
            	final JSONObject json = (JSONObject) jsonObj;
                if(json.has("buttonNorthEastTouched")) {
                    displayButtonCfg.buttonNorthEastTouched = json.getString("buttonNorthEastTouched");
                }
                if(json.has("buttonNorthWestTouched")) {
                    displayButtonCfg.buttonNorthWestTouched = json.getString("buttonNorthWestTouched");
                }
                if(json.has("buttonSouthEastTouched")) {
                    displayButtonCfg.buttonSouthEastTouched = json.getString("buttonSouthEastTouched");
                }
                if(json.has("buttonSouthWestTouched")) {
                    displayButtonCfg.buttonSouthWestTouched = json.getString("buttonSouthWestTouched");
                }
                if(json.has("buttonFrontTouched")) {
                    displayButtonCfg.buttonFrontTouched = json.getString("buttonFrontTouched");
                }
                if(json.has("buttonScreenTouched")) {
                    displayButtonCfg.buttonScreenTouched = json.getString("buttonScreenTouched");
                }
            } 
            else if (jsonObj instanceof JSONArray) { // array of key/action pairs
                final JSONArray jarr = (JSONArray)jsonObj;
                // Entries are applied in order, so a key repeated later in the array overrides the
                // earlier action.
                for(int i=0;i<jarr.length(); i++) {
                	final JSONObject json = jarr.getJSONObject(i);
                	// Entries lacking either key or action are skipped silently, unlike an unknown
                	// key, which is logged.
                	if (json.has("key") && json.has("action")) {
                		final String key = json.getString("key");
                		final String action = json.getString("action");
                		if (key.equals("buttonNorthEastTouched")) { 
                        	displayButtonCfg.buttonNorthEastTouched = action;
                        } else if (key.equals("buttonNorthWestTouched")) {
                        	displayButtonCfg.buttonNorthWestTouched = action;
                        } else if (key.equals("buttonSouthEastTouched")) {
                        	displayButtonCfg.buttonSouthEastTouched = action;
                        } else if (key.equals("buttonSouthWestTouched")) {
                        	displayButtonCfg.buttonSouthWestTouched = action;
                        } else if (key.equals("buttonFrontTouched")) {
                        	displayButtonCfg.buttonFrontTouched = action;
                        } else if (key.equals("buttonScreenTouched")) {
                        	displayButtonCfg.buttonScreenTouched = action;
                        } else {
                        	L.e("fromJson unrecognized button key", key);
                        }
                	}
                }
            }
            else {
            	// Thrown so that any other input type takes the same null-returning path as
            	// malformed JSON.
            	throw new JSONException("Unexpected DisplayButtonCfg json data " + jsonObj.getClass().getSimpleName());
            }
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            displayButtonCfg = null;
        }
        return displayButtonCfg;
    }

	/**
	 * Sets every button to an empty string rather than null, so a later toJson writes all six keys
	 * with empty values.
	 */
	public void clearButtons() {
		L.i("clearButtons");
		buttonNorthEastTouched = "";
		buttonNorthWestTouched = "";
		buttonSouthEastTouched = "";
		buttonSouthWestTouched = "";
		buttonScreenTouched = "";
		buttonFrontTouched = "";
	}    
}
