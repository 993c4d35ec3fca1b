/*
 * Represents a rectangle element with an outline colour and a fill colour, kept as strings. JSON
 * loading and saving add "color" and "fillColor" to the base element keys. The binary form appends
 * two colour codes, outline then fill, after the base element bytes.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementRect extends DisplayElement {
	private static final String TAG = "DisplayElementRect";
	private static final String TYPE = "rect";
	private static final Logger L = new Logger(TAG);

	private String color;
	private String fillColor;

	/* (non-Javadoc)
	 * @see
	 * com.ralrevio.common.display.DisplayObject#binaryRepresentationForVersion
	 * (int) */
	@SuppressWarnings("boxin")
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		// Layout is the base element bytes, then the outline colour code, then the fill colour
		// code, each produced by DisplayColor.fromString.
		ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
		binaryData.write(super.binaryRepresentationForVersion(version)); // Super
		binaryData.write(DisplayColor.fromString(this.getColor()).getCode());
		binaryData.write(DisplayColor.fromString(this.getFillColor()).getCode());
		return binaryData.toByteArray();
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.common.display.DisplayElement#getDisplayElementType() */
	@Override
	protected DisplayElementType getDisplayElementType() {
		return DisplayElementType.WF_DISPLAY_ELEMENT_RECT;
	}

	/**
	 * Only null maps to "black"; a value loaded from JSON is returned as it is.
	 */
	public String getColor() {
		return color == null ? "black" : color;
	}

	public DisplayColor getDisplayColor() {
		return DisplayColor.fromString(color);
	}

	/**
	 * Always builds a DisplayFrame, even when getFrame() is null. Because of this, the base
	 * contains method never sees null for a rectangle.
	 */
	@Override
	public DisplayFrame getDisplayFrame() {
		return new DisplayFrame(getFrame());
	}

	/**
	 * Only null maps to "none", matching the default used when the fill colour is encoded.
	 */
	public String getFillColor() {
		return fillColor == null ? "none" : fillColor;
	}

	public DisplayColor getFillDisplayColor() {
		return DisplayColor.fromString(fillColor);
	}

	@Override
	public String getType() {
		return DisplayElementRect.TYPE;
	}

	@Override
	public void populateFromJson(JSONObject json) {
		super.populateFromJson(json);
		try {
			// Both colours are replaced on every load, with "" passed to JSONHelper.string as the
			// default when a key is absent.
			color = JSONHelper.string(json, "color", "");
			fillColor = JSONHelper.string(json, "fillColor", "");
		} catch (JSONException e) {
			L.e("populateFromJson " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject object = null;
		try {
			object = super.toJson();
			// A null colour is dropped from the output by org.json's put, so getColor's default is
			// not written.
			object.put("color", color);
			object.put("fillColor", fillColor);
		} catch (JSONException e) {
			L.e("toJson " + e.getMessage());
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	@Override
	public String toString() {
		return "DisplayElementRect [type=" + DisplayElementRect.TYPE + ", key=" + getKey() + ", color=" + color
				+ ", fillColor=" + fillColor + "]";
	}
}
