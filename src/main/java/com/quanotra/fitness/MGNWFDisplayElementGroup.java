/*
 * Serializes a group of display elements as the back-to-back data of its members, stamping the
 * group's key into each member's key byte, and maps a member's key to that combined key.
 */
package com.quanotra.fitness;

import java.util.ArrayList;

public class MGNWFDisplayElementGroup extends MGNWFDisplayElement {
    public ArrayList<MGNWFDisplayElement> mElements = null;

    @Override
    public byte[] getData() {
        if ((mElements == null) || mElements.isEmpty())
            return null;

        int elements_count = mElements.size();
        int elements_payload = 0;
        byte[][] elements_array = new byte[elements_count][];

        // The first pass collects each member's bytes and totals their length; a member whose
        // getData returns null is left out of both the sum and the output.
        for (int i = 0; i < elements_count; i++) {
            MGNWFDisplayElement element = mElements.get(i);
            elements_array[i] = element.getData();
            if (elements_array[i] != null) {
                // The group key goes into the upper nibble of the element key byte
                if (elements_array[i][1] < 0x80)
                    elements_array[i][1] |= ((mKey << 4) & 0xff);
                elements_payload += elements_array[i].length;
            }
        }

        byte[] data = new byte[elements_payload];

        int offset = 0;
        for (int i = 0; i < elements_count; i++) {
            if (elements_array[i] != null) {
                System.arraycopy(elements_array[i], 0, data, offset,
                        elements_array[i].length);
                offset += elements_array[i].length;
            }
        }

        return data;
    }

    public int queryElementKeyFromKey(int orig_key) {
        int key = -1;

        if ((mElements == null) || mElements.isEmpty() || (orig_key == -1))
            return key;

        for (MGNWFDisplayElement element : mElements) {
            if (element.mKey == orig_key) {
                // Keys are combined the same way getData stamps them: group key 2 and member key 3
                // give 3 | 0x20 = 0x23. A key no member has gives -1.
                key = orig_key | ((mKey << 4) & 0xff);
                break;
            }
        }

        return key;
    }

}
