package com.ralrevio.common.display;

import android.content.res.Resources;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayConfiguration {
	
	private static final String TAG = "DisplayConfiguration";
	
    private static final Logger L = new Logger(TAG);

	private static final int WF_DISPLAY_INVALID_KEY = 255;

	private DisplayButtonCfg buttons = new DisplayButtonCfg();
	private String id;
	private String name;
	private Map<String, String> custom = new HashMap<String, String>();

	private List<DisplayPage> pages = new ArrayList<DisplayPage>();
	// Hidden pages are never visible
	private List<DisplayPage> visiblePages = new ArrayList<DisplayPage>();

	private List<DisplayObject> sounds = new ArrayList<DisplayObject>();
	private List<DisplayObject> strings = new ArrayList<DisplayObject>();

	public DisplayConfiguration() {
	}

	public DisplayConfiguration(String id) {
		this.id = id;
	}

	public void addPage(DisplayPage page) {
		L.d("addPage");

		// Duplicates are detected with contains, which uses equals.
		if (pages.contains(page)) {
			throw new AssertionError("Page already exists. Duplicates not permitted");
		}

		pages.add(page);
		hydrate();
	}

	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		L.i("binaryRepresentationForVersion", version);

		// Binary keys are reassigned before every encoding because the page and element encoders
		// read them. Unknown versions use the version 3 layout but still pass the requested number
		// through to the header.
		switch (version) {
		case 1:
		case 2:
			assignBinaryKeysForVersion1or2();
			return binaryRepresentationForVersion1or2(version);
		case 3:
			assignBinaryKeysForVersion3orHigher();
			return binaryRepresentationForVersion3(version);
		default:
			L.e("binaryRepresentationForVersion unrecognized version", version, "Using version3");
			assignBinaryKeysForVersion3orHigher();
			return binaryRepresentationForVersion3(version);
		}
	}

	public void clearPages() {
		L.d("clearPages");
		pages.clear();
		hydrate();
	}

	public void clearVisiblePages() {
		L.d("clearVisiblePages");
		// This loop iterates visiblePages while removing from pages. They are separate lists, and
		// hydrate rebuilds visiblePages afterwards.
		for (DisplayPage displayPage : getVisiblePages()) {
			pages.remove(displayPage);
		}

		hydrate();
	}

	public DisplayButtonCfg getButtonCfg() {
		return buttons;
	}

	public String getCustom(String key) {
		return custom.get(key);
	}
	
	/**
	 * A configured sound is preferred. Otherwise a new system sound object is built on each call.
	 * The result is null when the key matches neither.
	 */
	public DisplaySound getDisplaySound(String key) {
		for (DisplayObject displayObject : sounds) {
			if (displayObject.getKey().equals(key)) {
				return (DisplaySound) displayObject;
			}
		}

		// Check if it's a system sound
		DisplaySound displaySound = null;
		DisplaySystemSoundKey soundCode = DisplaySystemSoundKey.fromString(key);
		if (soundCode != DisplaySystemSoundKey.UNKNOWN) {
			displaySound = new DisplaySound();
			displaySound.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
			displaySound.setBinaryKey(soundCode.getCode());
		}

		return displaySound;
	}

	public List<DisplayElement> getElementsForKey(String key) {
		List<DisplayElement> elements = new ArrayList<DisplayElement>();
		for (DisplayPage page : pages) {
			elements.addAll(page.getElementsForKey(key));
		}
		return elements;
	}

	public List<DisplayPage> getHiddenPages() {
		List<DisplayPage> pages2 = new ArrayList<DisplayPage>();
		for (DisplayPage page : pages) {
			if (page.isHidden()) {
				pages2.add(page);
			}
		}
		return pages2;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * An out-of-range index is logged and gives null instead of throwing.
	 */
	public DisplayPage getPage(int index) {
		DisplayPage result = null;

		try {
			result = pages.get(index);
		} catch (IndexOutOfBoundsException ex) {
			L.e("getPage", ex.getMessage());
			ex.printStackTrace();
		}

		return result;
	}

	public DisplayPage getPage(String key) {
		for (DisplayPage displayPage : pages) {
			if (displayPage.getKey().equals(key)) {
				return displayPage;
			}
		}

		return null;
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * This returns the live list. Changing it directly skips hydrate, so page indexes and the
	 * visible list go stale.
	 */
	public List<DisplayPage> getPages() {
		return pages;
	}

	/**
	 * This returns the live list that hydrate rebuilds.
	 */
	public List<DisplayPage> getVisiblePages() {
		return visiblePages;
	}

	public void insertPage(DisplayPage page, int index) {
		L.d("insertPage", index);

		if (pages.contains(page)) {
			throw new AssertionError("Page already exists. Duplicates not permitted");
		}

		// The index refers to the list before regrouping. Hydrate can move the page, for example a
		// visible page inserted after hidden ones ends up before them.
		pages.add(index, page);
		hydrate();
	}

	public boolean movePage(DisplayPage page, int newIndex) {
		L.d("movePage", page, newIndex);

		// After the page is removed, newIndex counts positions in the list without the page.
		// Hydrate may then regroup it.
		if (pages.contains(page)) {
			pages.remove(page);
			pages.add(newIndex, page);
			hydrate();
			return true;
		} else {
			L.e("movePage page not found", page);
			return false;
		}
	}

	/**
	 * Pages, strings and sounds are appended to the current lists, which are not cleared first. On
	 * a JSONException the error is only logged. Items parsed before the failure stay in the lists,
	 * and hydrate is skipped.
	 */
	public void populateFromJson(JSONObject json) {
		try {
			buttons = JSONHelper.buttons(json);
			id = JSONHelper.string(json, "id", "");
			name = JSONHelper.string(json, "name", "");
			custom = JSONHelper.map(json, "custom");

			if (json.has("pages")) {
				JSONArray pageJsonArr = json.getJSONArray("pages");
				for (int cnt = 0; cnt < pageJsonArr.length(); cnt++) {
					DisplayPage page = DisplayPage.fromJson(pageJsonArr.getJSONObject(cnt));
					if (page != null) {
						pages.add(page);
					} else {
						// A page that fails to parse aborts the rest of the parse.
						throw new JSONException("fromJson DisplayPage.fromJson FAILED");
					}
				}
			}

			if (json.has("strings")) {
				JSONArray stringJsonArr = json.getJSONArray("strings");
				for (int cnt = 0; cnt < stringJsonArr.length(); cnt++) {
					DisplayGlobalString string = DisplayGlobalString.fromJson(stringJsonArr.getJSONObject(cnt));
					strings.add(string);
				}
			}

			if (json.has("sounds")) {
				JSONArray soundJsonArr = json.getJSONArray("sounds");
				for (int cnt = 0; cnt < soundJsonArr.length(); cnt++) {
					DisplaySound sound = DisplaySound.fromJson(soundJsonArr.getJSONObject(cnt));
					sounds.add(sound);
				}
			}

			hydrate();

		} catch (JSONException ex) {
			L.e("populateFromJson " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void removePage(DisplayPage page) {
		L.d("removePage", page.getPageIndex());

		pages.remove(page);
		hydrate();
	}

	public void removePage(int index) {
		L.d("removePage", index);

		pages.remove(index);
		hydrate();
	}

	public DisplayConfiguration setCustom(String key, String value) {
		// A null value removes the key, so toJson never writes null custom values.
		if (value != null) {
			custom.put(key, value);
		} else {
			custom.remove(key);
		}

		return this;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DisplayConfiguration setName(String name) {
		this.name = name;
		return this;
	}

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("buttons", buttons.toJson());
			json.put("id", id);
			json.put("name", name);

			JSONArray jsonArr = new JSONArray();

			for (DisplayPage displayPage : pages) {
				jsonArr.put(displayPage.toJson());
			}
			json.put("pages", jsonArr);

			jsonArr = new JSONArray();
			for (DisplayObject string : strings) {
				jsonArr.put(string.toJson());
			}
			json.put("strings", jsonArr);

			jsonArr = new JSONArray();
			for (DisplayObject sound : sounds) {
				jsonArr.put(sound.toJson());
			}
			json.put("sounds", jsonArr);

			JSONObject customJson = new JSONObject();
			for (Map.Entry<String, String> entry : custom.entrySet()) {
				customJson.put(entry.getKey(), entry.getValue());
			}
			json.put("custom", customJson);

			return json;

		} catch (JSONException ex) {
			L.e("toJson " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	public String toJsonStr() {
		return toJson().toString();
	}

	/**
	 * Global keys start at 1 and are unique within one section. Repeated names share the key given
	 * to their first occurrence. Example: non-system strings "a", "b", "a" get 1, 2, 1.
	 */
	private Map<String, Integer> assignBinaryKeysForSection(DisplaySection section) {
		List<DisplayObject> elements = null;

		switch (section) {
		case WF_DISPLAY_SECTION_SOUNDS:
			elements = sounds;
			break;
		case WF_DISPLAY_SECTION_STRINGS:
			elements = strings;
			break;
		default:
			break;
		}

		// Keep track of the keys for global resources. This allows element to find them.
		Map<String, Integer> globalKeys = new HashMap<String, Integer>();
		int binaryKey = 1; // Start counting at 1
		for (DisplayObject element : elements) {
			Integer tempBinaryKey = null;
			switch (section) {
			case WF_DISPLAY_SECTION_SOUNDS:
				DisplaySystemSoundKey displaySystemSoundKey = DisplaySystemSoundKey.fromString(element.getKey());
				tempBinaryKey = (int) displaySystemSoundKey.getCode();
				break;
			case WF_DISPLAY_SECTION_STRINGS:
				DisplaySystemStringKey displaySystemStringKey = DisplaySystemStringKey.fromString(element.getKey());
				tempBinaryKey = (int) displaySystemStringKey.getCode();
				break;
			default:
				break;
			}

			// A code above zero marks a reserved system resource. Such an entry takes no global
			// number.
			if (tempBinaryKey > 0) {
				// A reserved system field
				element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
				element.setBinaryKey(tempBinaryKey);
			} else {
				// Check to make sure we haven't already added the key
				tempBinaryKey = globalKeys.get(element.getKey());
				if (tempBinaryKey != null) {
					element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
					element.setBinaryKey(tempBinaryKey);
				} else {
					element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
					element.setBinaryKey(binaryKey);
					globalKeys.put(element.getKey(), element.getBinaryKey());
					binaryKey++; // Keep track of the number used
				}
			}
		}

		return globalKeys;
	}

	/**
	 * Binary Key mapping details.
	 * 
	 * Page key. Starts at zero for the page array.
	 * 
	 * Element key. Starts at zero for each page.
	 */
	private void assignBinaryKeysForVersion1or2() {
		byte pageBinaryKey = 0;
		for (DisplayPage page : pages) {
			page.setBinaryKey(pageBinaryKey);

			byte elementBinaryKey = 0;
			for (DisplayElement element : page.getAllElements()) {
				element.setBinaryKey(elementBinaryKey);
				elementBinaryKey++;
			}

			pageBinaryKey++;
		}
	}

	/**
	 * Strings and sounds are numbered first because the page pass looks up global keys in the maps
	 * they return. Sounds that match neither a system key nor a global key get the invalid source
	 * and key 255.
	 */
	private void assignBinaryKeysForVersion3orHigher() {
		Map<String, Integer> globalStringKeys = assignBinaryKeysForSection(DisplaySection.WF_DISPLAY_SECTION_STRINGS);
		Map<String, Integer> globalSoundKeys = assignBinaryKeysForSection(DisplaySection.WF_DISPLAY_SECTION_SOUNDS);

		int pageBinaryKey = 0;
		for (DisplayPage page : pages) {
			page.setBinaryKey(pageBinaryKey);
			pageBinaryKey++;

			Integer tempBinaryKey;

			// Sound key
			DisplaySystemSoundKey displaySystemSoundKey = DisplaySystemSoundKey.fromString(page.getSoundKey());
			if (displaySystemSoundKey != DisplaySystemSoundKey.UNKNOWN) {
				tempBinaryKey = (int) displaySystemSoundKey.getCode();
				page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
				page.setSoundBinaryKey(tempBinaryKey);
			} else {
				// Did we find it under our global keys?
				tempBinaryKey = globalSoundKeys.get(page.getSoundKey());
				if (tempBinaryKey != null) {
					page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
					page.setSoundBinaryKey(tempBinaryKey);
				} else {
					// Must be invalid since it wasn't found at all
					page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_INVALID);
					page.setSoundBinaryKey(WF_DISPLAY_INVALID_KEY);
				}
			}

			// Only elements with the default source use up a per-page number, counted from 0.
			// System and global elements keep their own codes. Example: elements [system, x, y]
			// give x=0 and y=1.
			int elementBinaryKey = 0;
			for (DisplayElement element : page.getAllElements()) {
				DisplaySystemStringKey displaySystemStringKey = DisplaySystemStringKey.fromString(element.getKey());
				if (displaySystemStringKey != DisplaySystemStringKey.UNKNOWN) {
					tempBinaryKey = (int) displaySystemStringKey.getCode();

					element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
					element.setBinaryKey(tempBinaryKey);
				} else {
					// Only string elements are looked up in the global string keys
					tempBinaryKey = null;
					if (element instanceof DisplayElementString) {
						// Did we find it under our global keys?
						tempBinaryKey = globalStringKeys.get(element.getKey());
					}

					if (tempBinaryKey != null) {
						element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
						element.setBinaryKey(tempBinaryKey);
					} else {
						element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT);
						element.setBinaryKey(elementBinaryKey);
						elementBinaryKey++;
					}
				}
			}
		}
	}

	/**
	 * Returns a binary block of data representing the contents of this section.
	 * 
	 * Resource structure:
	 * 
	 * uint8 resource type
	 * 
	 * uint16 length of the resource data
	 * 
	 * uint16 count - the count of total resources in this binary block
	 * 
	 * [binary data]
	 * 
	 * An empty section produces no data.
	 */
	private byte[] binaryRepresenstationForSection(DisplaySection section, int version) throws Exception {

		// Only strings and sounds have backing lists, so the bitmap section is always empty here
		// and writes no bytes.
		List<DisplayObject> elements = null;

		switch (section) {
		case WF_DISPLAY_SECTION_SOUNDS:
			elements = sounds;
			break;
		case WF_DISPLAY_SECTION_STRINGS:
			elements = strings;
			break;
		default:
			break;
		}

		ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
		// An empty section writes nothing at all, not even a header.
		if (elements != null && !elements.isEmpty()) {
			int count = 0;
			ByteArrayOutputStream elementsData = new ByteArrayOutputStream();
			for (DisplayObject element : elements) {
				byte[] elementData = element.binaryRepresentationForVersion(version);

				if (elementData != null) {
					count++;
					elementsData.write(elementData);
				}
			}

			// Write section header and element data
			binaryData.write(section.getCode());
			// The length covers only the element bytes, not this 5-byte header. The count includes
			// only elements whose data was not null.
			binaryData.write(Encode.uint16_LE(elementsData.size()));
			binaryData.write(Encode.uint16_LE(count)); // The count of total elements
			binaryData.write(elementsData.toByteArray());
		}

		return binaryData.toByteArray();
	}

	/**
	 * 
	 * uint8 structure version (always 1)
	 * 
	 * uint8 the length of the config id in bytes
	 * 
	 * uint8[] variable length not null terminated - config id
	 * 
	 * uint8 count of button definitions (4)
	 * 
	 * uint8 NE button code
	 * 
	 * uint8 NW button code
	 * 
	 * uint8 SE button code
	 * 
	 * uint8 SW button code
	 * 
	 * uint8 count of pages
	 * 
	 * [binary] page binary
	 */
	private byte[] binaryRepresentationForVersion1or2(int version) throws Exception {

		// The id must not be null. The default constructor leaves it null until it is set by setId
		// or by JSON.
		byte[] configIDData = id.getBytes();

		ByteArrayOutputStream binaryData = new ByteArrayOutputStream();

		// This is always 1 for both version 1 and version 2.
		binaryData.write(1); // uint8 structure version
		// write(int) keeps only the low 8 bits, so the id length and the page count must each be
		// at most 255 for the header to match the data.
		binaryData.write(configIDData.length); // uint8 the length of the config id in bytes
		binaryData.write(configIDData); // uint8[] not null terminated - config id

		int btnCount = 4;
		binaryData.write(btnCount); // uint8 count of button definitions

		binaryData.write(buttons.getCode(DisplayButtonPosition.NORTH_EAST)); // uint8 - NE button code
		binaryData.write(buttons.getCode(DisplayButtonPosition.NORTH_WEST)); // uint8 - NW button code
		binaryData.write(buttons.getCode(DisplayButtonPosition.SOUTH_EAST)); // uint8 - SE button code
		binaryData.write(buttons.getCode(DisplayButtonPosition.SOUTH_WEST)); // uint8 - SW button code

		binaryData.write(pages.size()); // uint8 - count of pages

		// page
		for (DisplayPage page : pages) {
			binaryData.write(page.binaryRepresentationForVersion(version));
		}

		return binaryData.toByteArray();
	}

	/**
	 * 
	 * uint8 structure version
	 * 
	 * uint8 length (string length of the unique id for this configuration)
	 * 
	 * uint8[] variable length not null terminated - unique id for this configuration
	 * 
	 * uint8 count of button definitions (5)
	 * 
	 * uint8 NE, NW, SE, SW and screen button codes
	 * 
	 * uint8 count of pages
	 * 
	 * [binary] pages
	 * 
	 * [binary] string, sound and bitmap sections
	 */
	private byte[] binaryRepresentationForVersion3(int version) throws Exception {
		L.d("binaryRepresentationForVersion3");

		ByteArrayOutputStream payloadData = new ByteArrayOutputStream();

		// The header carries the requested version, which can also be an unrecognised one passed
		// on from the default case.
		payloadData.write(version); // uint8 structure version

		// Configuration Unique ID
		byte[] configIDData = id.getBytes();
		payloadData.write(configIDData.length); // uint8 the length of the config id in bytes
		payloadData.write(configIDData); // uint8[] not null terminated - config id

		// Add button data, starting with the uint8 count of button definitions
		byte[] buttonData = new byte[] { (byte) 5, buttons.getCode(DisplayButtonPosition.NORTH_EAST),
				buttons.getCode(DisplayButtonPosition.NORTH_WEST), buttons.getCode(DisplayButtonPosition.SOUTH_EAST),
				buttons.getCode(DisplayButtonPosition.SOUTH_WEST), buttons.getCode(DisplayButtonPosition.SCREEN) };
		payloadData.write(buttonData);

		// Page setup info
		payloadData.write(pages.size()); // uint8 the page count
		L.i("binaryRepresentationForVersion3 PAGE#", byteToHexString((byte) pages.size()));

		// Pages
		for (DisplayPage displayPage : pages) {
			byte[] pageData = displayPage.binaryRepresentationForVersion(version);
			payloadData.write(pageData);
		}

		// Strings section
		byte[] sectionData = binaryRepresenstationForSection(DisplaySection.WF_DISPLAY_SECTION_STRINGS, version);
		payloadData.write(sectionData);

		// Sound section
		sectionData = binaryRepresenstationForSection(DisplaySection.WF_DISPLAY_SECTION_SOUNDS, version);
		payloadData.write(sectionData);

		// Bitmap section
		sectionData = binaryRepresenstationForSection(DisplaySection.WF_DISPLAY_SECTION_BITMAPS, version);
		payloadData.write(sectionData);

		byte data[] = payloadData.toByteArray();
		return data;
	}

	/**
	 * Groups visible pages together and hidden pages together, then assigns page indexes and parent pages.
	 */
	private void hydrate() {
		if (pages != null) {

			visiblePages.clear();

			List<DisplayPage> hiddenPages = new ArrayList<DisplayPage>();
			for (DisplayPage page : pages) {
				if (page.isHidden()) {
					hiddenPages.add(page);
				} else {
					visiblePages.add(page);
				}
			}

			// Add the groups to the pages, but without any overlap
			pages.clear();
			pages.addAll(visiblePages);
			pages.addAll(hiddenPages);

			for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
				final DisplayPage page = pages.get(pageIndex);
				page.setPageIndex(pageIndex);

				for (DisplayElement elementInPage : page.getElements()) {
					elementInPage.setParentPage(page);

					if (elementInPage instanceof DisplayElementGroup) {
						for (DisplayElement elementInGroup : ((DisplayElementGroup) elementInPage).getElements()) {
							elementInGroup.setParentPage(page);
						}
					}
				}
			}
		}
	}

	public static DisplayConfiguration fromFile(File file) {
		L.d("fromFile");

		try {
			InputStream is = new FileInputStream(file);
			// The stream is closed even when parsing throws, and errors on close are ignored.
			try {
				return fromStream(is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					// Just close quietly
				}
			}

		} catch (FileNotFoundException ex) {
			L.e("fromFile", ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * This never returns null. A malformed object yields a partly filled configuration.
	 */
	public static DisplayConfiguration fromJson(JSONObject json) {
		DisplayConfiguration config = new DisplayConfiguration();
		config.populateFromJson(json);
		return config;
	}

	public static DisplayConfiguration fromJson(String jsonStr) {
		L.d("fromJsonString");

		try {
			JSONObject json = new JSONObject(jsonStr);
			return fromJson(json);
		} catch (JSONException ex) {
			L.e("fromJsonString " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	public static DisplayConfiguration fromRawResource(Resources resources, int id) {
		InputStream theInputStream = resources.openRawResource(id);
		// The stream is closed after parsing, and errors on close are ignored.
		DisplayConfiguration displayConfiguration = DisplayConfiguration.fromStream(theInputStream);
		try {
			theInputStream.close();
		} catch (IOException e) {
			// Just close quetly
		}
		return displayConfiguration;
	}

	public static DisplayConfiguration fromStream(InputStream stream) {
		L.d("fromSteam");

		try {
			InputStreamReader isr = new InputStreamReader(stream);
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(isr);

			String line;
			// readLine drops line breaks and lines are joined with no separator. That is harmless
			// between JSON tokens. The result is null on a read error or a parse error.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			return fromJson(sb.toString());
		} catch (java.io.IOException ex) {
			L.e("fromStream " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	private static String bytesToHexString(byte[] b) {
		if (b != null) {
			StringBuilder sb = new StringBuilder();
			for (byte bb : b) {
				sb.append(byteToHexString(bb)).append(" ");
			}
			return sb.toString();
		}
		return "null";
	}

	private static String byteToHexString(byte b) {

		// A negative byte is formatted as its unsigned value, so the output is always two digits.
		// Example: (byte) 200 gives "C8".
		return String.format("%02X", b);
	}
}
