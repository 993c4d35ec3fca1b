/*
 * Provides a fixed set of small icons as Base64 strings and turns them into Android bitmaps.
 * encode returns the packed data for a constant. toBitmap decodes that data into an 18 by 12 grid
 * of display colors and copies each non-WHITE pixel into an ARGB_8888 bitmap. The two-argument
 * toBitmap scales that result through DisplayBitmapHelper.resize. Pixels are packed two bits each,
 * row by row, starting from the least significant bits of each byte.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.util.Base64;

public enum DisplayIcon {

    BATTERY, CLOCK, HEART, HILL, LAP, LIGHTNING, MAP_ARROW, MOUNTAIN, //
    MUSIC, PEDAL, QUESTION_MARK, SPEEDO, THERMOSTAT, UP_ARROW, WORKOUT, NONE;

    /**
     * Width and height fix the decoded data size at 18 × 12 pixels × 2 bits = 432 bits, or 54
     * bytes.
     */
    public static final int ICON_WIDTH = 18;

    public static final int ICON_HEIGHT = 12;

    public String encode() {

        // The icon bitmap, stored in Base 64: a series of little-endian bytes
        // holding 2 bits per pixel, row by row.

        String ret;

        // Every constant has its own case, so the default branch is reached only by a constant
        // that has no case.
        switch (this) {

        case BATTERY:
            ret = "////////////AwAAwD/////A8///zzz////M8///zzz////M8///D" +
                    "zwAAAD8////////////";
            break;
        case CLOCK:
            ret = "/w8A//8PAAD/P8A/wP/ADz/wA//wDzz8D//Dw/8APzzw/8DAD/z/A/8D/AP8/wAA8P//APD/";
            break;
        case HEART:
            ret = "P8AP8P8AMAD8AwAAAD8AAADwAwAAAP8AAAD8PwAA8P8PAMD//wMA////APz//z/w////z///";
            break;
        case HILL:
            ret = "//////////8/////P/D//z8A////8PD//8AP///A//D/wP8P/8P///AD//8PA////wAAAAAA";
            break;
        case LAP:
            ret = "/z//////w///DwDw/z8AAAzwAwDwADz8w//Dwz//Pzz8///Dw///PzwAAADADwAAAP//////";
            break;
        case LIGHTNING:
            ret = "//8P////P/z////w////A////w/8//8/APz//z8A/P//P/D////A////D////z/8////8P//";
            break;
        case MAP_ARROW:
            ret = "////8P///wD///8A/P//AMD//wMA//8DAPD/DwDA////A/z////w////D//////8////////";
            break;
        case MOUNTAIN:
            ret = "/////////w////8/wP///zD8/8MPD/8DAPzwD//wP/zw///Dw////wD///8PAAAAAPD/////";
            break;
        case MUSIC:
            ret = "////////AADw/w8AAP//8P/w/w//D///8P/w/w//D///8A/w/wAPAP8A8AP/P/D/////////";
            break;
        case PEDAL:
            ret = "//8A////8A///8P/8/8///z8//PDz/8/D/z8/zPw8///ww///w8D/////P//PwD8////////";
            break;
        case QUESTION_MARK:
            ret = "VVVVVVVV/19VVX/VX1X1V/1VVVXVX1VV1V9VVVV/VVVV9VVVVVVVVVVV/VdVVdV/VVVVVVVV";
            break;
        case SPEEDO:
            ret = "////////A/z//wD/8//D/w//D/8/PD/8/8DD8P8D/wD/D/wP8D/A/wD/D/8P////////////";
            break;
        case THERMOSTAT:
            ret = "/w/8////DPz//8/8////wP///w/A////wP///w/8////wP///wPw//8PAPz//wDA//8/AP//";
            break;
        case UP_ARROW:
            ret = "/z/A//8/AMD//8Aw8P8DDw/8D//wD///D//////w////D//////w////D//////w////D///";
            break;
        case WORKOUT:
            ret = "//////8/APD/P/z/8P/wADz8wwMADz8PAMDz8wAAPD88APDwDw/Aw//D/w///wMA////////";
            break;
        case NONE:
            ret = "////////////////////////////////////////////////////////////////////////";
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + this);
        }

        return ret;
    }

    /** Convert predefined decoded DisplayIcon to bitmap. */
    public Bitmap toBitmap() {
        // If decoding gives no bytes, the method returns null instead of a bitmap.
        byte[] data = Base64.decode(encode(), Base64.DEFAULT);
        if (data == null || data.length == 0)
            return null;

        int width = ICON_WIDTH;
        int height = ICON_HEIGHT;

        DisplayColor[][] bmpDiColors = new DisplayColor[width][height];
        // read the data in a 2-dimensional bitmap
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                // 8 bits per byte, 2 bits per pixel
                int pixelPos = h * width * 2 + w * 2;
                // pixelPos >> 3 picks the byte and pixelPos & 7 the shift inside it. Offsets are
                // always even, so a pixel's two bits never cross a byte boundary. For bit 42 this
                // gives byte 5, shift 2 and mask 0x0C, and the result is 0 to 3.
                int ind = (data[pixelPos >> 3] & (3 << (pixelPos & 7))) >> (pixelPos & 7);

                // The two-bit value, from 0 to 3, is used as a DisplayColor code.
                bmpDiColors[w][h] = DisplayColor.fromCode(ind);
            }
        }

        // data decoded, create a Bitmap
        Bitmap decodedBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Copy the colors, leaving WHITE pixels as the transparent background
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {

                DisplayColor diColor = bmpDiColors[x][y];

                // A newly created ARGB_8888 bitmap starts fully transparent, so skipping WHITE
                // leaves those pixels transparent.
                if (diColor != DisplayColor.WHITE) {
                    // inject color only if not WHITE (transparent background)

                    int androidColor = diColor.getAndroidColorCode();
                    decodedBmp.setPixel(x, y, androidColor);
                }
            }
        }

        return decodedBmp;
    }

    /**
     * Gets the decoded bitmap of the DisplayIcon predefined size {18px W * 12px H} AND resize bitmap at desired
     * dimensions.
     * 
     * @param width
     * @param height
     * @return
     */
    public Bitmap toBitmap(int width, int height) {
        // Decodes at the native 18 by 12 size and then resizes. A null from toBitmap is returned
        // as is.
        Bitmap decodedBmp = toBitmap();
        if (decodedBmp != null) {
            decodedBmp = DisplayBitmapHelper.resize(decodedBmp, width, height);
        }
        return decodedBmp;
    }

}
