/*
 * Reads typed values out of an org.json JSONObject, falling back to a caller-given default, an
 * empty map or a default DisplayButtonCfg when the key is absent, so optional fields can be parsed
 * in one call each. A present key is read strictly: a value of the wrong type raises JSONException
 * instead of yielding the default.
 */
package com.ralrevio.common.display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JSONHelper {
    
    public static DisplayButtonCfg buttons(JSONObject jo) throws JSONException {
    	 DisplayButtonCfg buttons;
        if (jo.has("buttons")) {
        	buttons = DisplayButtonCfg.fromJson(jo.get("buttons"));
        	// A "buttons" entry that is present but for which fromJson gives null counts as a
        	// parse failure, unlike a missing entry, which gets a fresh default config.
        	if (buttons == null) {
        		throw new JSONException("buttons FAILED");
        	}
        } else {
        	buttons = new DisplayButtonCfg();
        }
        return buttons;
    }
    
    public static String string(JSONObject jo, String key, String def) throws JSONException {
        String val = def;
        if (jo.has(key)) {
            final String str = jo.getString(key);
            if (str != null) val = str;
        }
        return val;
    }
    
    public static Map<String, String> map(JSONObject jo, String key) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        if (jo.has(key)) {
            JSONObject json_map = jo.getJSONObject(key);
            Iterator<?> keys = json_map.keys();
            while( keys.hasNext() ) {
                String mapKey = (String)keys.next();
                // Each value is read with getString, so the result maps every key of the nested
                // object to its value as a string.
                map.put(mapKey, json_map.getString(mapKey));
            }
        }
        return map;
    }

    public static boolean bool(JSONObject jo, String key, boolean def) throws JSONException {
        boolean val = def;
        if (jo.has(key)) {
            Object obj = jo.get(key);
            if (obj instanceof Boolean) {
            	val = (Boolean) obj;
            } else if (obj instanceof Integer){
            	// Integers count as true only when positive, so 1 gives true while 0 and -3 give
            	// false; a number parsed as Double, such as 1.0, reaches the throw below.
            	val = ((Integer) obj > 0);
            } else {
            	throw new JSONException("Unexpected type for " + key + " " + obj.getClass().getSimpleName()); 
            }
        }
        return val;
    }
    
    public static int integer(JSONObject jo, String key, int def) throws JSONException {
        int val = def;
        if (jo.has(key)) {
            // A present key goes straight to getInt, so a value that is not numeric throws rather
            // than returning def.
            val = jo.getInt(key);
        }
        return val;
    }

}
