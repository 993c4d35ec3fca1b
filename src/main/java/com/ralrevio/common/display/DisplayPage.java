/*
 * Holds one display page: its top-level elements, button configuration, custom string map, hidden
 * flag, index, comment and sound reference. toJson writes these fields and populateFromJson reads
 * them back, and copy uses that pair to duplicate a page. binaryRepresentationForVersion flattens
 * groups instead and writes a short header followed by each element's own encoding.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of DisplayElement
 */
public class DisplayPage extends DisplayObject {

	private static final Logger L = new Logger("DisplayPage");

	/** Top-level elements of the page; groups are stored as single entries. */
	private List<DisplayElement> elements = new ArrayList<DisplayElement>();

	/**
	 * soundSource and soundBinaryKey are set only through their setters and used only in the
	 * binary encoding, while soundKey is carried only through JSON.
	 */
	private DisplayDataSource soundSource;
	private int soundBinaryKey;
	private String soundKey;


	/**
	 * setCustom with a null value removes the entry rather than storing null.
	 */
	private Map<String, String> custom = new HashMap<String, String>();

	private Bitmap bitmap;
	private DisplayButtonCfg buttons = new DisplayButtonCfg();
	private boolean hidden;
	private int pageIndex = 0;
	private String comment;

	public DisplayPage() {
	}

	/**
	 * Anything toJson does not write, such as the bitmap, the sound source and the binary key, is
	 * not carried into the copy.
	 */
	public DisplayPage copy() {
		return fromJson(toJson());
	}

	/**
	 * Flattens one level, keeping order: elements [a, g{b, c}, d] give [a, b, c, d].
	 */
	public List<DisplayElement> getAllElements() {
		List<DisplayElement> allElements = new ArrayList<DisplayElement>();

		for (DisplayElement element : elements) {
			if (element instanceof DisplayElementGroup) {
				allElements.addAll(((DisplayElementGroup) element).getElements());
			}
			else {
				allElements.add(element);
			}
		}

		return allElements;
	}

	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream binaryData = new ByteArrayOutputStream();

		List<DisplayElement> allElements = getAllElements();

		// The header is four single bytes: type, binary key, hidden flag and element count.
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each value must fit in
		// 0..255; for example, a count of 300 is written as 44.
		binaryData.write(DisplayElementType.WF_DISPLAY_ELEMENT_PAGE.getCode()); // [1] Enum
		binaryData.write(getBinaryKey()); // [1] Id
		binaryData.write(hidden ? 1 : 0); // [1] Hidden

		binaryData.write(allElements.size()); // Elements [1] - For Canvas the count is ALL elements, not just those with changed values
	
		// Version 3 and later add the sound source code and the sound binary key; setSoundSource
		// must be called first, since soundSource has no default.
		if (version >= 3) {
			binaryData.write(soundSource.getCode()); 			// [1]
			binaryData.write(soundBinaryKey); 					// [1]
		}				

		// Element encodings follow one another with no separators, in flattened order.
		for (DisplayElement element : allElements) {
			byte[] elementBinary = element.binaryRepresentationForVersion(version);
			binaryData.write(elementBinary);
		}

		return binaryData.toByteArray();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public DisplayButtonCfg getButtonCfg() {
		return buttons;
	}

	public String getComment() {
		return comment;
	}

	public String getCustom(String key) {
		return custom.get(key);
	}

	public List<DisplayElement> getElements() {
		return new ArrayList<DisplayElement>(elements);
	}

	/**
	 * A top-level element matches when its key equals the argument. A grouped element matches when
	 * the argument ends with the group key, a dot and the element key, so "main.clock.time"
	 * matches element "time" in group "clock". A group inside a group is logged and skipped.
	 */
	public List<DisplayElement> getElementsForKey(String key) {
		List<DisplayElement> elementsWithKey = new ArrayList<DisplayElement>();

		for (DisplayElement element : elements) {
			if (element instanceof DisplayElementGroup) {
				DisplayElementGroup group = (DisplayElementGroup) element;
				for (DisplayElement groupElement : group.getElements()) {
					if (groupElement instanceof DisplayElementGroup) {
						L.e("getElementsForKey group found within group");
					} else {
						String qualifiedKey = group.getKey() + "." + groupElement.getKey();
						if (key.endsWith(qualifiedKey)) elementsWithKey.add(groupElement);
					}
				}
			} else {
				if (key.equals(element.getKey())) elementsWithKey.add(element);
			}
		}

		return elementsWithKey;
	}

	/**
	 * Returns only the top-level groups, not their members.
	 */
	public List<DisplayElementGroup> getGroups() {
		List<DisplayElementGroup> groups = new ArrayList<>();
		for (DisplayElement element : elements) {
			if (element instanceof DisplayElementGroup) {
				groups.add((DisplayElementGroup) element);
			}
		}
		return groups;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void populateFromJson(JSONObject json) {
		super.populateFromJson(json);

		try {
			buttons = JSONHelper.buttons(json);
			custom = JSONHelper.map(json, "custom");

			hidden = JSONHelper.bool(json, "hidden", false);
			comment = JSONHelper.string(json, "comment", "");
			pageIndex = JSONHelper.integer(json, "pageIndex", 0);
			soundKey = JSONHelper.string(json, "soundKey", "");

			if (json.has("elements")) {
				JSONArray jarr_elements = json.getJSONArray("elements");

				for (int i = 0; i < jarr_elements.length(); i++) {
					JSONObject json_element = jarr_elements.getJSONObject(i);

					DisplayElement element = DisplayElement.fromJson(json_element);
					if (element == null) {
						throw new JSONException("DisplayElement.fromJson FAILED");
					}

					elements.add(element);
				}
			}
		} catch (JSONException e) {
			L.e("populateFromJson " + e.getMessage());			
			e.printStackTrace();
		}
	}

	public DisplayPage setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		return this;
	}

	public DisplayPage setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public DisplayPage setCustom(String key, String value) {
		if (value != null)
			custom.put(key, value);
		else
			custom.remove(key);
		return this;
	}

	public DisplayPage setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public DisplayPage setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
		return this;
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject json = super.toJson();
			json.put("buttons", buttons.toJson());

			JSONObject json_custom = new JSONObject();

			for (Map.Entry<String, String> entry : custom.entrySet()) {
				json_custom.put(entry.getKey(), entry.getValue());
			}
			json.put("custom", json_custom);

			JSONArray jarr_elements = new JSONArray();

			for (DisplayElement e : elements) {
				JSONObject json_element = e.toJson();
				jarr_elements.put(json_element);
			}

			json.put("elements", jarr_elements);
			json.put("hidden", hidden);
			json.put("comment", comment);
			json.put("pageIndex", pageIndex);
			json.put("soundKey", soundKey);

			return json;
		} catch (JSONException e) {
			L.e("toJson " + e.getMessage());			
			e.printStackTrace();
		}
		
		return null;
	}

	public static DisplayPage fromJson(JSONObject json) {
		DisplayPage page = new DisplayPage();
		page.populateFromJson(json);
		return page;
	}

	/**
	 * Returns null when the string is not valid JSON.
	 */
	public static DisplayPage fromJson(String jsonStr) {
		DisplayPage page = null;
		try {
			JSONObject json = new JSONObject(jsonStr);
			page = DisplayPage.fromJson(json);
		} catch (JSONException e) {
			L.e("fromJson (string) " + e.getMessage());			
			e.printStackTrace();
		}		
		return page;
	}

	public DisplayPage setSoundSource(DisplayDataSource source) {
		this.soundSource = source;
		return this;
	}

	public DisplayPage setSoundBinaryKey(int code) {
		soundBinaryKey = code;
		return this;
	}
	
	public String getSoundKey() {
		return soundKey;
	}
}
