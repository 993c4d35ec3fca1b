/*
 * Groups child display elements under one key and frame. JSON loading builds each child with
 * DisplayElement.fromJson and appends it to a list, and toJson writes the children back under
 * "elements". The group has no binary form of its own: the binary encoding and the property-update
 * data are both null, and its element type is the invalid one.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementGroup extends DisplayElement
{
    private static final String TAG = "DisplayElementGroup";
    private static final String TYPE = "group";
    private static final Logger L = new Logger(TAG);
    
    /**
     * Created empty in the constructor so that populateFromJson can append to it; loading twice
     * appends the children again.
     */
    private List<DisplayElement> elements;

    public DisplayElementGroup()
    {
        elements = new ArrayList<DisplayElement>();
    }

    /* (non-Javadoc)
     * @see
     * com.ralrevio.common.display.DisplayObject#binaryRepresentationForVersion
     * (int) */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws IOException
    {
        // A group gives no binary bytes, so callers get null here instead of an array.
        return null;
    }

    /**
     * Linear search that returns the first direct child whose key equals the argument, or null;
     * nested groups are not searched.
     */
    public DisplayElement getElement(String key)
    {
        for (DisplayElement element : elements)
        {
            if (element.getKey().equals(key))
            {
                return element;
            }
        }
        return null;
    }

    /**
     * Returns the list held by the group, so changes made by the caller change the group.
     */
    public List<DisplayElement> getElements()
    {
        return elements;
    }

    @Override
    public String getType()
    {
        return DisplayElementGroup.TYPE;
    }

    @Override
    public void populateFromJson(JSONObject json)
    {
        super.populateFromJson(json);
        try
        {
            if (json.has("elements"))
            {
                JSONArray jarr_elements = json.getJSONArray("elements");
                for (int i = 0; i < jarr_elements.length(); i++)
                {
                    JSONObject json_element = jarr_elements.getJSONObject(i);
                    // Each child is built by the same type-based factory, so a child group reads
                    // its own children in the same way.
                    elements.add(DisplayElement.fromJson(json_element));
                }
            }
        }
        catch (JSONException e)
        {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject object = null;
        try
        {
            object = super.toJson();
            JSONArray jarr_elements = new JSONArray();
            for (DisplayElement element : elements)
            {
                // Each child's own toJson output is nested, so the structure goes back out the
                // same way fromJson read it in.
                jarr_elements.put(element.toJson());
            }
            object.put("elements", jarr_elements);
        }
        catch (JSONException e)
        {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            object = null;
        }
        return object;
    }

    @Override
    public String toString()
    {
        return "DisplayElementGroup [type=" + DisplayElementGroup.TYPE + ", elements=" + elements + ", key=" + getKey()
                + ", frame=" + getFrame() + "]";
    }

    /* (non-Javadoc)
     * @see
     * com.ralrevio.common.display.DisplayElement#updateDataForProperty
     * (DisplayUpdateType) */
    @Override
    public ByteArrayOutputStream updateDataForProperty(DisplayUpdateType property)
    {
        // A group has no per-property update data, so this returns null instead of the key-only
        // stream the base class gives.
        L.w("updateDataForProperty nothing to do");
        return null;
    }

    /* (non-Javadoc)
     * @see com.ralrevio.common.display.DisplayElement#getDisplayElementType() */
    @Override
    protected DisplayElementType getDisplayElementType()
    {
        return DisplayElementType.WF_DISPLAY_ELEMENT_INVALID;
    }
}
