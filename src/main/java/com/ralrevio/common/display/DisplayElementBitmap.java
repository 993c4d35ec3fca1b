/*
 * Represents an image element whose pixels are held as a Base64 string, with an optional
 * transparent colour. JSON loading and saving add "value" and "transparentColor" to the base
 * element keys. The binary form adds a colour code, a length and the decoded image bytes after the
 * base element bytes. When there is no image, the element's hidden flag is forced to true for the
 * encoding only, so the base bytes mark it hidden.
 */
package com.ralrevio.common.display;

import android.util.Base64;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementBitmap extends DisplayElement
{
    private static final String TAG = "DisplayElementBitmap";
    private static final String TYPE = "bitmap";
    private static final Logger L = new Logger(TAG);
    
    private String imageBase64;
    private String transparentColor;

    /**
     * Returns null when the string length is not a multiple of 4; otherwise it decodes with
     * standard Base64, so "QUJD" (length 4) gives 3 bytes.
     */
    public byte[] encodeBitmapString()
    {
        if (imageBase64.length() % 4 != 0)
            return null;
        byte[] bitmapBytes = android.util.Base64.decode(imageBase64, android.util.Base64.DEFAULT);
        
        return bitmapBytes;
    }
    
    /**
     * @return The binary data for this element. An element without an image is sent hidden.
     */
    @SuppressWarnings("boxin")
	@Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception
    {
        // The caller's hidden value is saved so that forcing hidden for an empty image changes
        // only the encoded byte; it is put back after writing.
        boolean wasHidden = isHidden();
        if ((imageBase64 == null) || (imageBase64.isEmpty()))
            setHidden(true);
        
        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        binaryData.write(super.binaryRepresentationForVersion(version));       // Super
        
        // The data stays empty when the image is null or its length is not a multiple of 4, so a
        // length of 0 is sent with no image bytes.
        byte[] data = new byte[0];
        if (this.hasValidBitsPerPixel() && imageBase64 != null)
        {
            byte[] decoded = encodeBitmapString();
            if (decoded != null)
                data = decoded;
        }
        
        binaryData.write(DisplayColor.fromString(this.getTransparentColor()).getCode());
        // Sends the byte count through Encode.uint16_LE ahead of the image bytes, so the reader
        // knows how much image data follows.
        binaryData.write(Encode.uint16_LE(data.length));
        binaryData.write(data);
        setHidden(wasHidden);
        
        return binaryData.toByteArray();
    }

    /**
     * Only null maps to "none"; any other string is returned unchanged.
     */
    public String getTransparentColor()
    {
        return transparentColor == null ? "none" : transparentColor;
    }

    /**
     * Unlike getTransparentColor, passes the raw field, which may be null, to
     * DisplayColor.fromString.
     */
    public DisplayColor getTransparentDisplayColor()
    {
        return DisplayColor.fromString(transparentColor);
    }

    @Override
    public String getType()
    {
        return DisplayElementBitmap.TYPE;
    }

    public String getValue()
    {
        return imageBase64;
    }

    @Override
    public void populateFromJson(JSONObject json)
    {
        super.populateFromJson(json);
        try
        {
            // Both fields are replaced on every load, with "" passed to JSONHelper.string as the
            // default when a key is absent.
            transparentColor = JSONHelper.string(json, "transparentColor", "");
            imageBase64 = JSONHelper.string(json, "value", "");
        }
        catch (JSONException e)
        {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setValue(String value)
    {
        imageBase64 = value;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject object = null;
        try
        {
            object = super.toJson();
            // org.json's put removes the key when the value is null, so unset fields do not appear
            // in the output.
            object.put("transparentColor", transparentColor);
            object.put("value", imageBase64);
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
        return "DisplayElementBitmap [type=" + DisplayElementBitmap.TYPE + ", key=" + getKey() + ", value="
                + imageBase64 + ", transparentColor=" + transparentColor + "]";
    }

    private int bitsPerPixel()
    {
        int bitsPerPixel = 0;
        byte[] data = imageData();
        DisplayFrame frame = getDisplayFrame();
        
        long numberOfPixels = frame.getWidth() * frame.getHeight();
        numberOfPixels += (numberOfPixels % 8);
        long inBits = (data.length * 8L);
        if (inBits > 0)
        {
            long remainder = inBits % numberOfPixels;
            if (remainder == 0)
                bitsPerPixel = (int) (inBits / numberOfPixels);
        }
        
        return bitsPerPixel;
    }

    private byte[] imageData()
    {
        byte[] data = wf_dataWithBase64Encoding(imageBase64);
        return data;
    }
    
    private static byte[] wf_dataWithBase64Encoding(String base64Encoding)
    {
        if (base64Encoding.length() % 4 != 0)
            return null;
        String plist = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<plist version=\"1.0\">" +
                "<data>%s</data>" +
                "</plist>", base64Encoding);
        byte[] bitmapBytes = android.util.Base64.decode(plist, android.util.Base64.DEFAULT);
        
        return bitmapBytes;
    }

    private boolean hasValidBitsPerPixel()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.ralrevio.common.display.DisplayElement#getDisplayElementType() */
    @Override
    protected DisplayElementType getDisplayElementType()
    {
        return DisplayElementType.WF_DISPLAY_ELEMENT_BITMAP;
    }
}
