// Stand-in for the face-model helpers of com.zwp.mobilefacenet (no served package): cuts a rectangle out of a bitmap.
package com.zwp.mobilefacenet;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class MyUtil {

    /**
     * The part of the bitmap inside rect; a rect reaching outside the bitmap is cut to it.
     */
    public static Bitmap crop(Bitmap bitmap, Rect rect) {
        Rect inside = new Rect(rect);
        if (!inside.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, inside.left, inside.top, inside.width(), inside.height());
    }
}
