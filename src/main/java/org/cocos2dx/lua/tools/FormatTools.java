/*
 * Decodes the whole byte array as an encoded image into a Bitmap, or null when BitmapFactory
 * cannot decode it.
 */
package org.cocos2dx.lua.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FormatTools {

    public static Bitmap bytes2Bitmap(byte[] b) {
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
