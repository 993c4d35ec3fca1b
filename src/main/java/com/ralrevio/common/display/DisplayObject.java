/*
 * Base for displayable items. Each item holds a text key, a numeric binary key and a data source,
 * which starts as WF_DISPLAY_DATA_SOURCE_DEFAULT. Subclasses supply the binary encoding and extend
 * the JSON round trip, calling super first so the key is read and written here.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something displayable.
 */
public abstract class DisplayObject {
	
	private static final Logger L = new Logger("DisplayObject");
	
	private int binaryKey;
	
	private String key;

	/** Where the display data used for this object is coming from. */
	private DisplayDataSource source = DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT;

	/**
	 * Returns the encoded bytes of this object for the given format version; each subclass decides
	 * the layout.
	 */
	public abstract byte[] binaryRepresentationForVersion(int version) throws Exception;
	
	public final int getBinaryKey() { 
		return binaryKey;
	}
	
	public String getKey() { 
		return key; 
	}
	
	public final DisplayDataSource getSource() {
		return source;
	}
	
	public final byte getSourceCode() {
		return source.getCode();
	}
	
	/**
	 * Reads "key", with an empty string as the default; a JSONException is only logged and leaves
	 * key as it was.
	 */
	public void populateFromJson(JSONObject json) { 
		try {
			key = JSONHelper.string(json, "key", "");
		} catch (JSONException e) {
			L.e("populateFromJson " + e.getMessage());			
			e.printStackTrace();
		} 
	}
	
	public final void setBinaryKey(int binaryKey) {
		this.binaryKey = binaryKey;
	}
	
	public final void setKey(String key) {
		this.key = key;
	}
	
	public final void setSource(DisplayDataSource source) {
		this.source = source;
	}
	
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("key", key);
			return json;
		} catch (JSONException e) {
			throw new AssertionError("fromJson " + e.getMessage());
		} 		
	}
}
