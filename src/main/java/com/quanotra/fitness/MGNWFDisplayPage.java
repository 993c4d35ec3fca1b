/*
 * Builds the byte image of one display page: a six-byte header, then the data of its ungrouped
 * elements, then each group's data. It also hands out numeric keys for element and group names.
 * Each new name is registered in a per-page list, and its position in that list becomes the key.
 */
package com.quanotra.fitness;

import android.util.Log;

import java.util.ArrayList;

public class MGNWFDisplayPage {
    private static final String TAG = "MGNWFDisplayPage";

    public int mKey = -1;
    public boolean mHidden = false;
    public int mSoundKey = -1;
    public ArrayList<MGNWFDisplayElement> mElements = null;
    public ArrayList<MGNWFDisplayElementGroup> mGroups = null;

    /**
     * Names are matched regardless of case, and a key is the name's index here, so removing or
     * reordering entries would change keys already handed out.
     */
    private ArrayList<String> mElementKeyStrings = new ArrayList<String>();
    private ArrayList<String> mGroupKeyStrings = new ArrayList<String>();

    public int queryElementKeyFromString(String keyStr) {
        return queryKeyFromString(keyStr, mElementKeyStrings);
    }

    public int getElementKeyFromString(String keyStr) {
        int key = -1;

        // With no groups, an element key may use 7 bits, allowing up to 128 names. Once a group
        // name exists, the key must fit the low nibble beside the group key, allowing 16. When the
        // list is full, -1 is returned and nothing is added.
        if (mGroupKeyStrings.isEmpty()) {
            if (mElementKeyStrings.size() > 0x7f) {
                Log.w(TAG, "Element key array is full: 0x7f");
                return key;
            }
        }
        else {
            if (mElementKeyStrings.size() > 0x0f) {
                Log.w(TAG, "Element key array is full: 0x0f");
                return key;
            }
        }

        return getKeyFromString(keyStr, mElementKeyStrings);
    }

    public int queryGroupKeyFromString(String keyStr) {
        int key = queryKeyFromString(keyStr, mGroupKeyStrings);

        // A group key is the list index plus one, so the first group name gets 1.
        return (key == -1) ? key : (key+1);
    }

    public int getGroupKeyFromString(String keyStr) {
        int key = -1;
        // At most seven group names fit, giving keys 1 to 7. Once the list is full, the result is
        // 0, even for a name already registered.
        if (mGroupKeyStrings.size() >= 0x7) {
            Log.w(TAG, "Element group array is full: 0x07");
            key = 0x0;
            return key;
        }

        key = getKeyFromString(keyStr, mGroupKeyStrings);
        return (key == -1) ? key : (key+1);
    }

    private int queryKeyFromString(String keyStr, ArrayList<String> keysArray) {
        int key = -1;

        int strings_count = keysArray.size();
        for (int i = 0; i < strings_count; i++) {
            if (keysArray.get(i).equalsIgnoreCase(keyStr)) {
                key = i;
                break;
            }
        }

        return key;
    }

    /**
     * Returns the index of an existing case-insensitive match, or else appends the name and
     * returns its new index; a null name gives -1 and is not stored.
     */
    private int getKeyFromString(String keyStr, ArrayList<String> keysArray) {
        int key = -1;

        if (keyStr == null)
            return key;

        int strings_count = keysArray.size();

        key = queryKeyFromString(keyStr, keysArray);

        if (key == -1) {
            keysArray.add(keyStr);
            key = strings_count;
        }

        return key;
    }

    public byte[] getData()
    {
        byte[] page_hdr = new byte[6];
        page_hdr[0] = 1;
        page_hdr[1] = (byte)mKey;
        page_hdr[2] = (byte)(mHidden ? 1 : 0);
        // Byte 4 is a flag of 1 and byte 5 the sound key; with no sound set, both bytes are 0xff.
        if (mSoundKey != -1) {
            page_hdr[4] = 1;
            page_hdr[5] = (byte)mSoundKey;
        }
        else {
            page_hdr[4] = (byte)-1;
            page_hdr[5] = (byte)-1;
        }

        int elements_count = 0;
        int groups_count = 0;
        int elements_payload_size = 0;
        int groups_payload_size = 0;
        int group_elements_count = 0;
        byte[][] element_data_array = null;
        byte[][] group_data_array = null;

        if ((mElements != null) && !mElements.isEmpty()) {
            elements_count = mElements.size();
            element_data_array = new byte[elements_count][];
            for (int i = 0; i < elements_count; i++) {
                MGNWFDisplayElement element = mElements.get(i);
                element_data_array[i] = element.getData();
                if (element_data_array[i] != null)
                    elements_payload_size += element_data_array[i].length;
            }
        }

        if ((mGroups != null) && !mGroups.isEmpty()) {
            groups_count = mGroups.size();
            group_data_array = new byte[groups_count][];
            for (int i = 0; i < groups_count; i++) {
                MGNWFDisplayElementGroup group = mGroups.get(i);
                group_data_array[i] = group.getData();
                if (group_data_array[i] != null) {
                    groups_payload_size += group_data_array[i].length;
                    group_elements_count += group.mElements.size();
                }
            }
        }

        // The count includes every ungrouped element, even one with null data, plus the members of
        // each group that produced data. For example, three elements and groups of four and two
        // give 9.
        page_hdr[3] = (byte)(elements_count + group_elements_count);

        int page_data_length = page_hdr.length + elements_payload_size + groups_payload_size;
        byte[] page_data = new byte[page_data_length];
        int offset = 0;
        System.arraycopy(page_hdr, 0, page_data, offset, page_hdr.length);
        offset += page_hdr.length;

        // Null data is skipped so the written blocks stay contiguous.
        for (int i = 0; i < elements_count; i++) {
            if (element_data_array[i] != null) {
                System.arraycopy(element_data_array[i], 0, page_data, offset, element_data_array[i].length);
                offset += element_data_array[i].length;
            }
        }

        for (int i = 0; i < groups_count; i++) {
            if (group_data_array[i] != null) {
                System.arraycopy(group_data_array[i], 0, page_data, offset, group_data_array[i].length);
                offset += group_data_array[i].length;
            }
        }

        return page_data;
    }
}
