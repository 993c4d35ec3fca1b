/*
 * Defines the common base for display elements: a frame, a hidden flag, an optional parent page
 * and the element's type. It moves each element between JSON and a binary form, and subclasses
 * extend every step. fromJson reads the "type" key, creates the matching subclass and calls
 * populateFromJson on it, and each subclass calls the superclass version before reading its own
 * keys. The binary form starts with a type code, the key, the hidden byte and the frame bytes;
 * subclasses add their own bytes after these. updateDataForProperty encodes one changed property
 * as the key, a property code and its value.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayElement extends DisplayObject
{
    private static final String TAG = "DisplayElement";
    private static final Logger L = new Logger(TAG);
    
    private DisplayFrame frame;
    private boolean hidden;
    private DisplayPage parentPage = null;
    
    /**
     * Each constant carries a one-byte code; the value 255 passed for INVALID is cast to byte and
     * reads back as -1.
     */
    public enum Type {
        BITMAP((byte) 6),
        INVALID((byte) 255),
        PAGE((byte) 1),
        RECT((byte) 3),
        STRING((byte) 4),
        TIMER((byte) 5);
        private final byte mCode;
        private Type(int wfCode) { mCode = (byte) wfCode; }
        public byte getCode() { return mCode; }
        /**
         * Matches ignoring case, but only "rect", "string" and "bitmap" map to constants; null,
         * "page", "timer" and any other text all give INVALID.
         */
        public static Type fromString(String type)
        {
            if (type == null)
                return INVALID;
            if (type.equalsIgnoreCase("rect"))
                return RECT;
            else if (type.equalsIgnoreCase("string"))
                return STRING;
            else if (type.equalsIgnoreCase("bitmap"))
                return BITMAP;
            else
                return INVALID;
        }
    }

    /**
     * Tests the point against a new DisplayFrame built from the stored frame, and gives false when
     * the element has no frame.
     */
    public boolean contains(int x, int y)
    {
        DisplayFrame displayFrame = getDisplayFrame();
        return displayFrame != null && displayFrame.contains(x, y);
    }

    /* (non-Javadoc)
     * @see
     * com.ralrevio.common.display.DisplayObject#binaryRepresentationForVersion
     * (int) */
    @SuppressWarnings("boxin")
	@Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception
    {
        // Layout is one type-code byte, then the binary key, then 1 or 0 for hidden, then one byte
        // per frame value.
        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        
        DisplayElementType type = getDisplayElementType();
        
        binaryData.write(type.getCode());   // Display Element Type
        binaryData.write(this.getBinaryKey());   // Key
        binaryData.write(hidden ? (byte) 1 : (byte) 0);                                    // Hidden
        // Each frame int is cast to a single byte, so only its low 8 bits are kept; for example
        // 300 is written as 44.
        for (int i : this.frame.asList())                                                  // Frame
            binaryData.write((byte) i);
        return binaryData.toByteArray(); 
    }

    /**
     * Each call builds a new DisplayFrame from the frame list, so callers never get the stored
     * field itself.
     */
    public DisplayFrame getDisplayFrame()
    {
        List<Integer> frame = this.getFrame();
        return frame != null ? new DisplayFrame(frame) : null;
    }

    public List<Integer> getFrame()
    {
        return frame != null ? frame.asList() : null;
    }

    public DisplayPage getParentPage()
    {
        return parentPage;
    }

    public boolean isHidden()
    {
        return hidden;
    }
    
    @Override
    public void populateFromJson(JSONObject json)
    {
        super.populateFromJson(json);
        try
        {
            // Without a "frame" key the current frame is kept; "hidden" is always reassigned, with
            // false passed to JSONHelper.bool as its default.
            if (json.has("frame"))
            frame = DisplayFrame.fromJson(json.getJSONArray("frame"));
            hidden = JSONHelper.bool(json, "hidden", false);
        }
        catch (JSONException e)
        {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setFrame(List<Integer> newFrame)
    {
        frame = new DisplayFrame(newFrame);
    }

    public void setHidden(boolean newHidden)
    {
        hidden = newHidden;
    }

    @Override
    public JSONObject toJson()
    {
        // Returns the superclass JSON plus "frame" (only when set), "hidden" and "type"; the
        // result is null if any put fails.
        JSONObject object = null;
        try
        {
            object = super.toJson();
            if (frame != null)
                object.put("frame", frame.toJson());
            object.put("hidden", hidden);
            object.put("type", getType());
        }
        catch (JSONException e)
        {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            object = null;
        }
        return object;
    }
    
    public abstract String getType();

    protected abstract DisplayElementType getDisplayElementType();
    
    protected void setParentPage(DisplayPage page)
    {
        parentPage = page;
    }

    /**
     * The key is written first. FRAME and HIDDEN then add their property code and value. Any other
     * property gives only the key, so a subclass that adds its own cases can reuse this stream.
     */
    public ByteArrayOutputStream updateDataForProperty(DisplayUpdateType property) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        bos.write(this.getBinaryKey());
        switch (property)
        {
            case FRAME:
                L.e("updateDataForPropertySuper writing",property);
                bos.write(property.getCode());
                
                // Frame values are cut to one byte each here, as in
                // binaryRepresentationForVersion.
                for (int i : frame.asList())
                    bos.write((byte) i);
                
                break;
                
            case HIDDEN:
                L.e("updateDataForPropertySuper writing",property);
                bos.write(property.getCode());

                bos.write((byte) (hidden ? 1 : 0));
                
                break;
                
            default:
                break;
            
        }
        
        return bos;
    }
    
    /**
     * The type match is exact and case-sensitive, unlike Type.fromString. An unknown or missing
     * "type" is caught here, logged and gives null.
     */
    public static DisplayElement fromJson(JSONObject json)
    {
        DisplayElement element = null;
        try
        {
            String type = json.getString("type");
            if (type.equals("bitmap"))
                element = new DisplayElementBitmap();
            else if (type.equals("group"))
                element = new DisplayElementGroup();
            else if (type.equals("rect"))
                element = new DisplayElementRect();
            else if (type.equals("string"))
                element = new DisplayElementString();
            else
                throw new JSONException("fromJson unexpected class " + type);                
            element.populateFromJson(json);
        }
        catch (JSONException e)
        {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
        }
        return element;
    }
}
