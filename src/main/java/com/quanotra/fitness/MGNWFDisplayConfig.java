/*
 * Parses a JSON display description (an id, button mappings, global strings, sounds and pages of
 * drawable elements) into an object model, then serializes that model into one compact byte array,
 * with 16-bit values written low byte first. buildFromJSON creates the config and can first seed
 * its string and sound key tables from a previous config. It then fills buttons, a string section,
 * a sound section and pages, in that order, so pages can look up strings and sounds defined
 * earlier. Keys named by strings in the JSON become small integer indexes: a key's position in a
 * per-config list is its number, so numbers depend on the order in which keys first appear.
 * getData later concatenates a name header, buttons, pages and sections.
 */
package com.quanotra.fitness;

import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instances come from the static buildFromFile and buildFromJSON factories. The key lists live on
 * each instance, which is why the section element classes below are inner classes created with
 * config.new.
 */
public class MGNWFDisplayConfig 
{
    private static final String TAG = "MGNWFDisplayConfig";

    /**
     * Serves both as the element type code for groups and as the first value of the pair that
     * queryKey returns for a global string match.
     */
    private static final int ELEMENT_TYPE_GROUP = 0xFF;

    private static final int ELEMENT_TYPE_RECT = 0x03;
    private static final int ELEMENT_TYPE_STRING = 0x04;
    private static final int ELEMENT_TYPE_BITMAP = 0x06;

    /**
     * Matched case-insensitively. These two names map to the fixed ids below instead of to a
     * position in the string key list.
     */
    private static final String SECTION_STRING_SYSTEM_DATE = "systemStringSystemDate";
    private static final String SECTION_STRING_SYSTEM_TIME = "systemStringSystemTime";

    /**
     * Both fixed ids are below 0x80, so they never clash with user string keys, which always carry
     * the 0x80 bit.
     */
    private static final int SYSTEM_DATE_ID = 47;
    private static final int SYSTEM_TIME_ID = 46;
    
    /**
     * The index in this array is the slot in mBtnFuncs and the order in which button codes are
     * serialized.
     */
    private static final String BUTTON_NAMES[] = {
    		"buttonSouthWestTouched",
            "buttonSouthEastTouched", 
    		"buttonNorthWestTouched",
            "buttonNorthEastTouched", 
    		"buttonScreenTouched"
    	};
    public static final int BUTTONS_COUNT = BUTTON_NAMES.length;

    /**
     * The index is the function code stored per button. The empty entry at index 0 is the code
     * given to buttons left out of the JSON.
     */
    private static final String BUTTON_FUNCTIONS[] = {
    		"",
    		"hardwarePageLeft",
    		"hardwarePageRight",
    		"hardwareYes",
    		"hardwareNo"
    	};
    private static final int BUTTON_FUNCTIONS_COUNT = BUTTON_FUNCTIONS.length;

    /**
     * The index is the colour code written out. Outline colours default to 0 and fill or
     * transparent colours default to 4, as chosen by the callers of parseElementColor.
     */
    private static final String COLOR_NAMES[] = {"Black", "DarkGray", "LightGray", "White", "None"};
    private static final int COLOR_COUNT = COLOR_NAMES.length;

    private static final String ALIGN_NAMES[] = {"Left", "Center", "Right"};
    private static final int ALIGN_COUNT = ALIGN_NAMES.length;

    /**
     * The index is the font code, so the order of this array must stay fixed. Appending new names
     * is the only change that keeps existing codes valid.
     */
    private static final String FONT_NAMES[] = {"System10", "System19", "System26", "System33",
                                                    "System48", "System12", "System14", "System16",
                                                    "System12B", "System16B", "System24", "System24B", "System27"};
    private static final int FONT_COUNT = FONT_NAMES.length;

    /**
     * Written as the very first byte of getData.
     */
    public int mVersion = 3;
    /**
     * Taken from the required JSON "id". getData writes its byte length as one byte followed by
     * the bytes.
     */
    public String mName = null;

    /**
     * Holds one function code per entry of BUTTON_NAMES. getButtonsData writes the array length as
     * a count byte.
     */
    public int mBtnFuncs[] = new int[5];

    /**
     * These lists stay null unless the JSON has the matching blocks; getPagesData and getData both
     * handle null.
     */
    public ArrayList<MGNWFDisplayPage> mPages = null;
    public ArrayList<MGNWFDisplaySection> mSections = null;

    /**
     * A page key is its index here. Pages are appended to mPages in step with this list, so the
     * same index finds the page when a later entry repeats the key.
     */
    private ArrayList<String> mPageKeyStrings = new ArrayList<String>();
    /**
     * Both lists are copied from prev_config, so keys numbered by an earlier load keep their
     * numbers. String keys are capped at 127 so the 0x80 flag never produces 0xFF.
     */
    private ArrayList<String> mSectionSoundKeyStrings = new ArrayList<String>();
    private ArrayList<String> mSectionStringKeyStrings = new ArrayList<String>();

    /**
     * Lookup only; it never adds the key.
     */
    private int queryPageKeyFromString(String keyStr)
    {
        return queryKeyFromString(keyStr, mPageKeyStrings);
    }

    /**
     * Returns -1 once the list holds 255 entries. Otherwise it returns the existing index or
     * appends the key, so every key fits in the single byte used for page keys.
     */
    private int getPageKeyFromString(String keyStr)
    {
        if (mPageKeyStrings.size() >= 255)
        {
            Log.w(TAG, "Page key array is full");
            return -1;
        }

        return getKeyFromString(keyStr, mPageKeyStrings);
    }

    private int querySectionSoundKeyFromString(String keyStr)
    {
        return queryKeyFromString(keyStr, mSectionSoundKeyStrings);
    }

    /**
     * Same scheme as page keys, with the same limit of 255 entries.
     */
    private int getSectionSoundKeyFromString(String keyStr)
    {
        if (mSectionSoundKeyStrings.size() >= 255)
        {
            Log.w(TAG, "Section sound key array is full");
            return -1;
        }

        return getKeyFromString(keyStr, mSectionSoundKeyStrings);
    }

    /**
     * Fixed names resolve to 47 or 46. Other names resolve to their list index with the 0x80 bit
     * set; for example, the third user string (index 2) gives 0x82 = 130. An unknown name gives -1
     * and is not registered.
     */
    private int querySectionStringKeyFromString(String keyStr)
    {
        int key = -1;
        if (keyStr.equalsIgnoreCase(SECTION_STRING_SYSTEM_DATE))
        {
            key = SYSTEM_DATE_ID;
        }
        else if (keyStr.equalsIgnoreCase(SECTION_STRING_SYSTEM_TIME))
        {
            key = SYSTEM_TIME_ID;
        }
        else
        {
            key = queryKeyFromString(keyStr, mSectionStringKeyStrings);
            if (key != -1)
            {
                // User-defined string keys are flagged with the high bit
                key |= 0x80;
            }
        }

        return key;
    }

    /**
     * Registering form of the lookup above. The limit of 127 keeps indexes in 0..126, so flagged
     * keys span 128..254 and never equal 0xFF, the byte written for "no key". For example, index
     * 126 becomes 254.
     */
    private int getSectionStringKeyFromString(String keyStr)
    {
        int key = -1;
        if (keyStr.equalsIgnoreCase(SECTION_STRING_SYSTEM_DATE))
        {
            key = SYSTEM_DATE_ID;
        }
        else if (keyStr.equalsIgnoreCase(SECTION_STRING_SYSTEM_TIME))
        {
            key = SYSTEM_TIME_ID;
        }
        else
        {
            if (mSectionStringKeyStrings.size() >= 127)
            {
                Log.w(TAG, "Section string key array is full");
            }
            else
            {
                key = getKeyFromString(keyStr, mSectionStringKeyStrings);
                if (key != -1)
                {
                    // User-defined string keys are flagged with the high bit
                    key |= 0x80;
                }
            }
        }

        return key;
    }

    /**
     * Linear, case-insensitive scan that returns the first match. An empty list or a null keyStr
     * gives -1, because equalsIgnoreCase(null) is false.
     */
    private int queryKeyFromString(String keyStr, ArrayList<String> keysArray)
    {
        int key = -1;
        int strings_count = keysArray.size();
        for (int i = 0; i < strings_count; i++)
        {
            if (keysArray.get(i).equalsIgnoreCase(keyStr))
            {
                key = i;
                break;
            }
        }

        return key;
    }

    /**
     * A new key gets the next index. For example, with three keys stored, a fourth distinct key
     * becomes 3, while a repeat of any stored key returns its old index.
     */
    private int getKeyFromString(String keyStr, ArrayList<String> keysArray)
    {
        int key = -1;
        if (keyStr == null)
        {
            return key;
        }

        key = queryKeyFromString(keyStr, keysArray);
        if (key == -1)
        {
            keysArray.add(keyStr);
            key = keysArray.size() - 1;
        }

        return key;
    }

    /**
     * Same as the two-argument form, with no previous key tables to inherit.
     */
    public static MGNWFDisplayConfig buildFromFile(String file_path)
    {
        return buildFromFile(file_path, null);
    }

    /**
     * Reads the file into a buffer sized by available(), decodes it as UTF-8 and hands it to
     * buildFromJSON. File errors are printed and give null, and JSON errors give null from
     * buildFromJSON.
     */
    public static MGNWFDisplayConfig buildFromFile(String file_path, MGNWFDisplayConfig prev_config)
    {
        try 
        {
            FileInputStream fin = new FileInputStream(file_path);
            int file_size = fin.available();
            byte file_data[] = new byte[file_size];
            fin.read(file_data);
            // The bytes are decoded as UTF-8 before the stream is closed.
            String json_data = EncodingUtils.getString(file_data, "UTF-8");
            fin.close();

            return buildFromJSON(json_data, prev_config);
        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }

        return null;
    }

    public static MGNWFDisplayConfig buildFromJSON(String json_data)
    {
        return buildFromJSON(json_data, null);
    }

    /**
     * Any JSONException aborts the whole parse and returns null instead of a partly filled config.
     * Page keys are not inherited from prev_config; only the string and sound key lists are.
     */
    public static MGNWFDisplayConfig buildFromJSON(String json_data, MGNWFDisplayConfig prev_config)
    {
        MGNWFDisplayConfig config = new MGNWFDisplayConfig();

        if (prev_config != null)
        {
            // The lists must be copied before any parsing, so inherited keys keep their indexes
            // and new keys are appended after them.
            config.mSectionStringKeyStrings.addAll(prev_config.mSectionStringKeyStrings);
            config.mSectionSoundKeyStrings.addAll(prev_config.mSectionSoundKeyStrings);
        }

        try 
        {
            JSONObject config_obj = new JSONObject(new JSONTokener(json_data));

            // Required; a missing "id" throws and makes the result null.
            config.mName = config_obj.getString("id");
            if (config_obj.has("buttons"))
            {
            	JSONObject buttons_obj = config_obj.getJSONObject("buttons");
            	config.parseButtons(buttons_obj);
            }

            if (config_obj.has("strings"))
            {
    	        // All global strings go into this single String section, in JSON order. Null array
    	        // entries are skipped.
    	        MGNWFDisplaySection strings_section = config.new MGNWFDisplaySection();
    	        strings_section.mType = MGNWFDisplaySection.SectionType_String;
    	        JSONArray global_strings_array = config_obj.getJSONArray("strings");
    	        int global_strings_count = global_strings_array.length();
    	        for (int i = 0; i < global_strings_count; i++)
    	        {
    	            if (global_strings_array.isNull(i))
    	            {
    	                continue;
    	            }

    	            JSONObject global_string_obj = global_strings_array.getJSONObject(i);
    	            MGNWFDisplaySectionStringElement section_string = config.new MGNWFDisplaySectionStringElement();
    	            String keyStr = global_string_obj.getString("key");
    	            // Registers the key. A repeated key reuses its index, so two entries with the
    	            // same key produce two elements that share one key number.
    	            section_string.mKey = config.getSectionStringKeyFromString(keyStr);
    	            // Element type code written as the first header byte. Sound elements use 8.
    	            section_string.mType = 7;
    	            // 18 is the default max-length byte. An entry with "constant": 1 writes 0
    	            // instead.
    	            section_string.mMaxLength = 18;
    	            if (global_string_obj.has("constant") && (global_string_obj.getInt("constant") == 1))
    	            {
    	                section_string.mMaxLength = 0;
    	            }
    	            section_string.mValue = global_string_obj.getString("value");

    	            strings_section.mElements.add(section_string);
    	        }

    	        // Created on first use by whichever of the strings or sounds blocks comes first.
    	        if (config.mSections == null)
    	        {
    	            config.mSections = new ArrayList<MGNWFDisplaySection>();
    	        }
    	        config.mSections.add(strings_section);
            }

    		if (config_obj.has("sounds"))
    		{
    	        // Sounds are parsed before pages, so parsePage can resolve a page's "sound" name
    	        // to a key.
    	        MGNWFDisplaySection sound_section = config.new MGNWFDisplaySection();
    	        sound_section.mType = MGNWFDisplaySection.SectionType_Sound;
    	        JSONArray sounds_array = config_obj.getJSONArray("sounds");
    	        int sounds_count = sounds_array.length();
    	        for (int i = 0; i < sounds_count; i++)
    	        {
    	            if (sounds_array.isNull(i))
    	            {
    	                continue;
    	            }

    	            JSONObject sound_obj = sounds_array.getJSONObject(i);
    	            MGNWFDisplaySectionSoundElement section_sound = config.new MGNWFDisplaySectionSoundElement();
    	            String keyStr = sound_obj.getString("key");
    	            section_sound.mKey = config.getSectionSoundKeyFromString(keyStr);
    	            section_sound.mType = 8;
    	            // Value is a space-separated list of "frequency duration" pairs
    	            String valueStr = sound_obj.getString("value");
    	            // Example: "440 100 880 50" splits into 4 parts, giving the pairs (440,100)
    	            // and (880,50). With "440 100 880" the count drops from 3 to 2, so only
    	            // (440,100) is kept.
    	            String[] value_segments = valueStr.split(" ");
    	            int value_segments_count = value_segments.length;
    	            if (value_segments_count % 2 != 0)
    	            {
    	                value_segments_count--;
    	            }
    	            for (int j = 0; j < value_segments_count; j += 2)
    	            {
    	            	section_sound.mFrequency.add(Integer.parseInt(value_segments[j]));
    	            	section_sound.mDuration.add(Integer.parseInt(value_segments[j + 1]));
    	            }

    	            sound_section.mElements.add(section_sound);
    	        }

    	        if (config.mSections == null)
    	        {
    	            config.mSections = new ArrayList<MGNWFDisplaySection>();
    	        }
    	        config.mSections.add(sound_section);
    		}

	        // The pages list is replaced on each call, unlike the key lists, which were seeded
	        // from prev_config.
	        if (config_obj.has("pages"))
	        {
	        	JSONArray pages_array = config_obj.getJSONArray("pages");
		        config.mPages = new ArrayList<MGNWFDisplayPage>();
		        int pages_count = pages_array.length();
		        for (int i = 0; i < pages_count; i++)
		        {
		            if (pages_array.isNull(i))
		            {
		                continue;
		            }
		
		            JSONObject page_obj = pages_array.getJSONObject(i);
		            String keyStr = page_obj.getString("key");
		            // The lookup runs first, so a second JSON page with the same key merges its
		            // elements into the first page instead of adding a new page.
		            int key = config.queryPageKeyFromString(keyStr);
		            if (key == -1)
		            {
		                // The key is registered only after parsePage succeeds, which keeps
		                // mPageKeyStrings and mPages aligned on the same index.
		                MGNWFDisplayPage page = config.parsePage(page_obj);
		                page.mKey = config.getPageKeyFromString(keyStr);
		                config.mPages.add(page);
		            }
		            else
		            {
		                // Page with the same key already exists: merge into it
		                config.parsePage(config.mPages.get(key), page_obj);
		            }
		         }
        	}
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();

            // Discards the partly built object so callers only ever get a complete config or null.
            config = null;
        }

        return config;
    }

    /**
     * Layout: [version][name length][name bytes][buttons][pages][sections...]. Example: name "run"
     * gives the header 3, 3, 'r', 'u', 'n'; five buttons add 6 bytes; no pages adds one 0 byte;
     * each non-empty section follows with its own 5-byte header.
     */
    public byte[] getData()
    {
        // Uses the platform default charset. mName must be set, which buildFromJSON always does
        // for a non-null result.
        byte[] name_chars = mName.getBytes();
        int config_hdr_length = name_chars.length + 2;
        byte[] config_hdr = new byte[config_hdr_length];
        config_hdr[0] = (byte) mVersion;
        config_hdr[1] = (byte) name_chars.length;
        System.arraycopy(name_chars, 0, config_hdr, 2, name_chars.length);

        byte[] buttons_data = getButtonsData();

        byte[] pages_data = getPagesData();

        byte[][] sections_array = null;
        int sections_count = 0;
        int sections_payload = 0;
        // Each section's size is collected first so the output array is allocated once. Empty
        // sections return null and add nothing.
        if ((mSections != null) && !mSections.isEmpty())
        {
            sections_count = mSections.size();
            sections_array = new byte[sections_count][];
            for (int i = 0; i < sections_count; i++)
            {
            	MGNWFDisplaySection section = mSections.get(i);
                sections_array[i] = section.getData();
                if (sections_array[i] != null)
                {
                    sections_payload += sections_array[i].length;
                }
            }
        }

        // No section count is written; sections simply follow the pages until the end of the
        // array.
        int data_length = config_hdr_length + buttons_data.length + pages_data.length + sections_payload;
        byte[] data = new byte[data_length];
        int offset = 0;
        System.arraycopy(config_hdr, 0, data, offset, config_hdr_length);
        offset += config_hdr_length;
        System.arraycopy(buttons_data, 0, data, offset, buttons_data.length);
        offset += buttons_data.length;
        System.arraycopy(pages_data, 0, data, offset, pages_data.length);
        offset += pages_data.length;
        for (int i = 0; i < sections_count; i++)
        {
            if (sections_array[i] != null)
            {
                System.arraycopy(sections_array[i], 0, data, offset, sections_array[i].length);
                offset += sections_array[i].length;
            }
        }

        return data;
    }

    /**
     * Returns a flat list of (page key, element key) pairs. A global string match gives [0xFF,
     * key]; for example, user string index 2 gives [255, 130]. Otherwise each page holding the
     * element key adds a pair, followed by one pair for each of its groups that report a match.
     * The result is null only when there is no string match and no pages, and empty when nothing
     * matches.
     */
    public ArrayList<Integer> queryKey(String keyStr)
    {
        ArrayList<Integer> ret_values = new ArrayList<Integer>();

        int key = querySectionStringKeyFromString(keyStr);
        if (key != -1)
        {
            ret_values.add(Integer.valueOf(ELEMENT_TYPE_GROUP));
            ret_values.add(Integer.valueOf(key));
        }
        else
        {
            if (mPages == null)
            {
                return null;
            }

            // Every page is scanned, so a key name used on several pages gives several pairs.
            for (MGNWFDisplayPage page : mPages)
            {
                key = page.queryElementKeyFromString(keyStr);
                if (key != -1)
                {
                    ret_values.add(Integer.valueOf(page.mKey));
                    ret_values.add(Integer.valueOf(key));

                    if (page.mGroups != null)
                    {
                        // Each group reporting a key for the matched element adds another pair
                        // with the same page key, after the page's own pair.
                        for (MGNWFDisplayElementGroup group : page.mGroups)
                        {
                            int grp_element_key = group.queryElementKeyFromKey(key);
                            if (grp_element_key != -1)
                            {
                                ret_values.add(Integer.valueOf(page.mKey));
                                ret_values.add(Integer.valueOf(grp_element_key));
                            }
                        }
                    }
                }
            }
        }

        return ret_values;
    }

    /**
     * Reverse of page key numbering. Negative or out-of-range keys give null.
     */
    public String queryPageKeyStr(int page_key)
    {
        if ((page_key >= 0) && (page_key < mPageKeyStrings.size()))
        {
            return mPageKeyStrings.get(page_key);
        }

        return null;
    }

    /**
     * Returns -1 for unknown names and never registers a key.
     */
    public int queryPageKey(String page_key_str)
    {
        return queryPageKeyFromString(page_key_str);
    }

    public int querySoundKey(String sound_key_str)
    {
        return querySectionSoundKeyFromString(sound_key_str);
    }

    /**
     * For each button name present, its value is compared case-sensitively with BUTTON_FUNCTIONS
     * and the matching index is stored. For example, "buttonNorthWestTouched": "hardwareYes" sets
     * mBtnFuncs[2] = 3. Absent buttons get 0. A present but unknown value leaves the slot
     * unchanged, which is 0 on a new config.
     */
    private void parseButtons(JSONObject buttons_obj) throws JSONException
    {
        for (int i = 0; i < MGNWFDisplayConfig.BUTTONS_COUNT; i++)
        {
        	if (buttons_obj.has(BUTTON_NAMES[i]))
        	{
	            String func = buttons_obj.getString(BUTTON_NAMES[i]);
	            for (int j = 0; j < BUTTON_FUNCTIONS_COUNT; j++)
	            {
	                if (BUTTON_FUNCTIONS[j].equals(func))
	                {
	                	mBtnFuncs[i] = j;
	                	break;
	                }
	            }
        	}
	        else
	        {
	        	mBtnFuncs[i] = 0;
	        }
        }
    }

    /**
     * Writes a count byte followed by one byte per button. With five buttons this gives 6 bytes:
     * [5, f0, f1, f2, f3, f4].
     */
    private byte[] getButtonsData()
    {
        byte[] buttons_data = new byte[mBtnFuncs.length + 1];
        buttons_data[0] = (byte)mBtnFuncs.length;
        for (int i = 0; i < mBtnFuncs.length; i++)
        {
        	buttons_data[i + 1] = (byte)mBtnFuncs[i];
        }

        return buttons_data;
    }

    /**
     * Builds a fresh page; the two-argument form does the filling.
     */
    private MGNWFDisplayPage parsePage(JSONObject page_obj) throws JSONException
    {
        MGNWFDisplayPage page = new MGNWFDisplayPage();
        parsePage(page, page_obj);
        return page;
    }

    /**
     * Also used to merge a repeated page key. "hidden" and "sound" overwrite values only when
     * present, and elements are appended to the existing lists, so earlier elements are kept.
     * "elements" is required. The sound lookup does not register, so the name must come from
     * "sounds" or from prev_config, otherwise the key is -1.
     */
    private void parsePage(MGNWFDisplayPage page, JSONObject page_obj) throws JSONException
    {
        if (page_obj.has("hidden"))
        {
            page.mHidden = (page_obj.getInt("hidden") == 1);
        }

        if (page_obj.has("sound"))
        {
            page.mSoundKey = querySectionSoundKeyFromString(page_obj.getString("sound"));
        }

        JSONArray elements_array = page_obj.getJSONArray("elements");
        if (page.mElements == null)
        {
            page.mElements = new ArrayList<MGNWFDisplayElement>();
        }
        int elements_count = elements_array.length();
        for (int i = 0; i < elements_count; i++)
        {
            if (elements_array.isNull(i))
            {
                continue;
            }

            JSONObject element_obj = elements_array.getJSONObject(i);
            MGNWFDisplayElement element = parseElement(element_obj, page);
            // Groups are kept apart in mGroups, while every other element type goes to mElements.
            if (element instanceof MGNWFDisplayElementGroup)
            {
                if (page.mGroups == null)
                {
                    page.mGroups = new ArrayList<MGNWFDisplayElementGroup>();
                }

                page.mGroups.add((MGNWFDisplayElementGroup)element);
            }
            else
            {
                // Only elements still at -1 get a page-local key from their own "key". String
                // elements already bound to a global string, or marked 0xFF, keep the value
                // parseElement gave them.
                if ((element.mKey == -1) && element_obj.has("key"))
                {
                    element.mKey = page.getElementKeyFromString(element_obj.getString("key"));
                }

                page.mElements.add(element);
            }
        }
    }

    /**
     * Layout: one page count byte, then each page's bytes back to back. With no pages the result
     * is the single byte 0. All page data is gathered first so the total size is known before
     * copying.
     */
    private byte[] getPagesData()
    {
    	byte[] pages_data;
        if ((mPages == null) || (mPages.size() == 0))
        {
            pages_data = new byte[1];
            pages_data[0] = 0x00;
            return pages_data;
        }

        int page_count = mPages.size();
        byte[][] page_data_array = new byte[page_count][];
        int pages_data_payload = 0;
        int i;
        for (i = 0; i < page_count; i++)
        {
            page_data_array[i] = mPages.get(i).getData();
            if (page_data_array[i] != null)
            {
                pages_data_payload += page_data_array[i].length;
            }
        }

        pages_data = new byte[1 + pages_data_payload];
        pages_data[0] = (byte) page_count;
        int offset = 1;
        for (i = 0; i < page_count; i++)
        {
            if (page_data_array[i] != null)
            {
                System.arraycopy(page_data_array[i], 0, pages_data, offset, page_data_array[i].length);
                offset += page_data_array[i].length;
            }
        }

        return pages_data;
    }

    /**
     * Dispatches on the case-sensitive "type". An unknown type throws JSONException, which makes
     * buildFromJSON return null. After the type-specific part, the optional shared fields "hidden"
     * and "frame" are applied to every element type.
     */
    private MGNWFDisplayElement parseElement(JSONObject element_obj, MGNWFDisplayPage page) throws JSONException
    {
        MGNWFDisplayElement element = null;

        String type = element_obj.getString("type");
        if (type.equals("rect"))
        {
        	MGNWFDisplayElementRect rect_element = new MGNWFDisplayElementRect();
            // Defaults: outline 0 and fill 4, both taken from the COLOR_NAMES indexes.
            rect_element.mColor = parseElementColor(element_obj, "color", 0);
            rect_element.mFillColor = parseElementColor(element_obj, "fillColor", 4);
            element = rect_element;
            element.mType = ELEMENT_TYPE_RECT;
        }
        else if (type.equals("string"))
        {
        	MGNWFDisplayElementString string_element = new MGNWFDisplayElementString();
            string_element.mAlign = parseElementAlign(element_obj);
            if (element_obj.has("bold"))
            {
                string_element.mBold = (element_obj.getInt("bold") == 1? true:false);
            }
            string_element.mFont = parseElementFont(element_obj);
            string_element.mColor = parseElementColor(element_obj, "color", 0);
            if (element_obj.has("maxLength"))
            {
                string_element.mMaxLength = element_obj.getInt("maxLength");
            }

            // Three outcomes. A key found in the global string table binds the element to it with
            // source 1. Otherwise, a "value" is used as literal text. Without a "value", the key
            // 0xFF, source 1 and the key text (null if there was no key) are stored, and a warning
            // is logged.
            int key = -1;
            String keyStr = null;
            if (element_obj.has("key"))
            {
                keyStr = element_obj.getString("key");
                // Lookup only, so the key must be defined in the top-level "strings" block, parsed
                // earlier, or inherited from prev_config.
                key = querySectionStringKeyFromString(keyStr);
            }

            if (key == -1)
            {
                if (element_obj.has("value"))
                {
                    string_element.mValue = element_obj.getString("value");
                }
                else
                {
                    Log.w(TAG, "Reference string key not found");

                    string_element.mKey = 0xFF;
                    string_element.mValue = keyStr;
                    string_element.mSource = 1;
                }
            }
            else
            {
                string_element.mKey = key;
                string_element.mSource = 1;
            }

            element = string_element;
            element.mType = ELEMENT_TYPE_STRING;
        }
        else if (type.equals("bitmap"))
        {
        	MGNWFDisplayElementBitmap bitmap_element = new MGNWFDisplayElementBitmap();
            if (element_obj.has("transparentColor"))
            {
                bitmap_element.mTransparentColor = parseElementColor(element_obj, "transparentColor", 4);
            }
            // "value" is required and holds base64 decoded with Base64.DEFAULT. Decoding errors
            // are not JSONExceptions.
            String bitmap_base64_data = element_obj.getString("value");
            bitmap_element.mData = Base64.decode(bitmap_base64_data, Base64.DEFAULT);
            element = bitmap_element;
            element.mType = ELEMENT_TYPE_BITMAP;
        }
        else if (type.equals("group"))
        {
            // The group key comes from the page's own group table, and -1 becomes 0. Sub-elements
            // are parsed recursively against the same page, so groups can nest. Unkeyed members
            // take keys from the same element table as top-level elements, so equal key names
            // share one number.
            MGNWFDisplayElementGroup group_element = new MGNWFDisplayElementGroup();
            String group_keyStr = element_obj.getString("key");
            int group_key = page.getGroupKeyFromString(group_keyStr);
            if (group_key == -1)
            {
                group_key = 0;
            }
            group_element.mKey = group_key;
            JSONArray sub_elements_array = element_obj.getJSONArray("elements");
            group_element.mElements = new ArrayList<MGNWFDisplayElement>();
            int sub_elements_count = sub_elements_array.length();
            for (int i = 0; i < sub_elements_count; i++)
            {
                if (sub_elements_array.isNull(i))
                {
                    continue;
                }

                JSONObject sub_element_obj = sub_elements_array.getJSONObject(i);
                MGNWFDisplayElement sub_element = parseElement(sub_element_obj, page);
                if ((sub_element.mKey == -1) && sub_element_obj.has("key"))
                {
                    sub_element.mKey = page.getElementKeyFromString(sub_element_obj.getString("key"));
                }
                group_element.mElements.add(sub_element);
            }
            element = group_element;
            element.mType = ELEMENT_TYPE_GROUP;
        }
        else
        {
            // Aborts the whole parse, not just this element.
            throw new JSONException("Unknown element type: " + type);
        }

        if (element_obj.has("hidden"))
        {
            element.mHidden = (element_obj.getInt("hidden") == 1);
        }
        if (element_obj.has("frame"))
        {
            // The frame is read as [left, top, width, height]. Fewer than four entries, or
            // non-integer entries, throw.
            JSONArray frame_array = element_obj.getJSONArray("frame");
            element.mLeft = frame_array.getInt(0);
            element.mTop = frame_array.getInt(1);
            element.mWidth = frame_array.getInt(2);
            element.mHeight = frame_array.getInt(3);
        }

        return element;
    }

    /**
     * The caller picks the default, because outline and fill colours differ.
     */
    private int parseElementColor(JSONObject element_obj, String keyword, int default_value) throws JSONException
    {
        return parseElementFeature(element_obj, keyword, COLOR_NAMES, COLOR_COUNT, default_value);
    }

    private int parseElementAlign(JSONObject element_obj) throws JSONException
    {
        return parseElementFeature(element_obj, "align", ALIGN_NAMES, ALIGN_COUNT, 0);
    }

    private int parseElementFont(JSONObject element_obj) throws JSONException
    {
        return parseElementFeature(element_obj, "font", FONT_NAMES, FONT_COUNT, 0);
    }

    // Accepts either a feature name (case-insensitive) or its index; falls back to default_value
    private int parseElementFeature(JSONObject element_obj, String feature_keyword, String[] feature_names, int feature_names_count, int default_value) throws JSONException
    {
        // Example: "align": "center" gives 1. "font": 20 gives the default, because only 13 fonts
        // exist. Values that are neither String nor Integer (a Double such as 1.0, a Long, or JSON
        // null) also keep the default.
        int feature_value = default_value;

        if (element_obj.has(feature_keyword))
        {
            Object value = element_obj.get(feature_keyword);
            if (value != null)
            {
                if (value instanceof String)
                {
                    for (int i = 0; i < feature_names_count; i++)
                    {
                        if (feature_names[i].equalsIgnoreCase((String)value))
                        {
                            feature_value = i;
                            break;
                        }
                    }
                }
                else if (value instanceof Integer)
                {
                    int int_val = ((Integer)value).intValue();
                    if (int_val >= 0 && int_val < feature_names_count)
                    {
                        feature_value = int_val;
                    }
                }
            }
        }

        return feature_value;
    }

    /**
     * Layout: the 5-byte base header, a 16-bit segment count, then 4 bytes per segment (frequency
     * low/high, duration low/high). The header length field covers every byte after it. Example: 2
     * segments give a payload of 2 + 8 = 10, a length of 12 and 15 bytes in total.
     */
    private class MGNWFDisplaySectionSoundElement extends MGNWFDisplaySectionElement
    {
        public ArrayList<Integer> mFrequency = new ArrayList<Integer>();
        public ArrayList<Integer> mDuration = new ArrayList<Integer>();

        public byte[] getData()
        {
            byte[] hdr = super.getData();
            int sound_segments_count = mFrequency.size();
            int payload = 2 + (4 * sound_segments_count);
            // The extra 2 counts the source and key bytes that follow the length field in the
            // header.
            hdr[1] = (byte)((payload + 2) & 0x00FF);
            hdr[2] = (byte)(((payload + 2) >> 8) & 0x00FF);
            byte[] data = new byte[hdr.length + payload];
            int offset = 0;
            System.arraycopy(hdr, 0, data, offset, hdr.length);
            offset += hdr.length;
            data[offset++] = (byte)(sound_segments_count & 0x00FF);
            data[offset++] = (byte)((sound_segments_count >> 8) & 0x00FF);
            // mFrequency and mDuration are filled in pairs by buildFromJSON, so the two lists have
            // the same size. Each value keeps only its low 16 bits.
            for (int i = 0; i < mFrequency.size(); i++)
            {
                int frequency = mFrequency.get(i).intValue();
                data[offset++] = (byte)(frequency & 0x00FF);
                data[offset++] = (byte)((frequency >> 8) & 0x00FF);
                int duration = mDuration.get(i).intValue();
                data[offset++] = (byte)(duration & 0x00FF);
                data[offset++] = (byte)((duration >> 8) & 0x00FF);
            }

            return data;
        }
    }

    /**
     * Layout: the 5-byte base header, a max-length byte, a string byte length, then the string
     * bytes in the platform default charset. Example: "Hi" gives a payload of 4, a length field of
     * 6 and 9 bytes in total. A null or empty value writes length 0 and no bytes.
     */
    private class MGNWFDisplaySectionStringElement extends MGNWFDisplaySectionElement
    {
        /**
         * Written as a single byte. buildFromJSON sets 0 for constant strings.
         */
        public int mMaxLength = 18;
        public String mValue = null;

        public byte[] getData()
        {
            byte[] hdr = super.getData();
            byte[] string_data = null;
            int string_data_length = 0;
            int payload = 2;
            if ((mValue != null) && !mValue.isEmpty())
            {
                string_data = mValue.getBytes();
                string_data_length = string_data.length;
                payload += string_data_length;
            }
            hdr[1] = (byte)((payload + 2) & 0x00FF);
            hdr[2] = (byte)(((payload + 2) >> 8) & 0x00FF);
            byte[] data = new byte[hdr.length + payload];
            int offset = 0;
            System.arraycopy(hdr, 0, data, offset, hdr.length);
            offset += hdr.length;
            data[offset++] = (byte)mMaxLength;
            // Only the low byte of the string's byte length is written.
            data[offset++] = (byte)string_data_length;
            if (string_data != null)
            {
                System.arraycopy(string_data, 0, data, offset, string_data.length);
            }

            return data;
        }
    }

    /**
     * Layout: type byte, 16-bit payload size, 16-bit element count, then the elements. Here the
     * size excludes this 5-byte header. Example: one 9-byte "Hi" string element gives [2, 9, 0, 1,
     * 0] followed by 9 bytes. An empty section returns null, and the config's getData leaves it
     * out.
     */
    private class MGNWFDisplaySection
    {
        /**
         * Written as the section's first byte.
         */
        public static final int SectionType_Sound = 0x01;
        public static final int SectionType_String = 0x02;

        public int mType;
        public ArrayList<MGNWFDisplaySectionElement> mElements = new ArrayList<MGNWFDisplaySectionElement>();

        public byte[] getData()
        {
            if (!mElements.isEmpty())
            {
                byte[] hdr = new byte[5];
                hdr[0] = (byte)mType;
                int elements_count = mElements.size();
                int payload = 0;
                hdr[3] = (byte)(elements_count & 0x00FF);
                hdr[4] = (byte)((elements_count >> 8) & 0x00FF);
                byte[][] elements_array = new byte[elements_count][];
                for (int i = 0; i < elements_count; i++)
                {
                    MGNWFDisplaySectionElement element = mElements.get(i);
                    elements_array[i] = element.getData();
                    if (elements_array[i] != null)
                    {
                        payload += elements_array[i].length;
                    }
                }
                hdr[1] = (byte)(payload & 0x00FF);
                hdr[2] = (byte)((payload >> 8) & 0x00FF);

                byte[] data = new byte[hdr.length + payload];
                int offset = 0;
                System.arraycopy(hdr, 0, data, offset, hdr.length);
                offset += hdr.length;
                for (int i = 0; i < elements_count; i++)
                {
                    if (elements_array[i] != null)
                    {
                        System.arraycopy(elements_array[i], 0, data, offset, elements_array[i].length);
                        offset += elements_array[i].length;
                    }
                }

                return data;
            }

            return null;
        }
    }

    /**
     * Shared 5-byte header: type, two length bytes that subclasses fill, source and key. A key of
     * -1 is written as 0xFF; other keys are cast to a byte, so 130 becomes 0x82.
     */
    private class MGNWFDisplaySectionElement 
    {
        public int mType;
        public int mSource = 1;
        public int mKey = -1;

        public byte[] getData()
        {
            // Header: type, length (2 bytes, filled by subclasses), source, key
            byte[] hdr = new byte[5];
            hdr[0] = (byte)mType;
            hdr[3] = (byte)mSource;
            hdr[4] = (byte)((mKey == -1)? 0xFF:mKey);

            return hdr;
        }
    }
 
}
