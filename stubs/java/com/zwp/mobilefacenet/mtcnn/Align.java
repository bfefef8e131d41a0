// Stand-in for the MTCNN face aligner (no served package): rotates the image so the eyes lie level.
package com.zwp.mobilefacenet.mtcnn;

import android.graphics.Bitmap;
import android.graphics.Point;

public class Align {
    // Below this tilt (one degree) the image is returned as it is, unresampled.
    private static final double MIN_ANGLE = Math.toRadians(1);

    /**
     * Rotates the bitmap about the point between the eyes (landmark[0] and landmark[1]) so the
     * eyes lie on one row. The result has the same size; places that come from outside the image
     * take the colour of the nearest edge pixel.
     */
    public static Bitmap face_align(Bitmap bitmap, Point[] landmarks) {
        double angle = Math.atan2(landmarks[1].y - landmarks[0].y, landmarks[1].x - landmarks[0].x);
        if (Math.abs(angle) < MIN_ANGLE) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] rotated = rotate(pixels, width, height, angle,
                (landmarks[0].x + landmarks[1].x) / 2.0, (landmarks[0].y + landmarks[1].y) / 2.0);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(rotated, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Each output pixel p takes the bilinear sample at c + R(angle)(p - c), which turns a line at
     * the given angle into a level one.
     */
    static int[] rotate(int[] pixels, int width, int height, double angle, double cx, double cy) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double sx = cx + cos * (x - cx) - sin * (y - cy);
                double sy = cy + sin * (x - cx) + cos * (y - cy);
                sx = Math.max(0, Math.min(width - 1, sx));
                sy = Math.max(0, Math.min(height - 1, sy));
                int x0 = (int) sx;
                int y0 = (int) sy;
                int x1 = Math.min(width - 1, x0 + 1);
                int y1 = Math.min(height - 1, y0 + 1);
                double fx = sx - x0;
                double fy = sy - y0;
                int p00 = pixels[y0 * width + x0];
                int p10 = pixels[y0 * width + x1];
                int p01 = pixels[y1 * width + x0];
                int p11 = pixels[y1 * width + x1];
                int argb = 0;
                for (int shift = 0; shift <= 24; shift += 8) {
                    double top = ((p00 >> shift) & 255) * (1 - fx) + ((p10 >> shift) & 255) * fx;
                    double bottom = ((p01 >> shift) & 255) * (1 - fx) + ((p11 >> shift) & 255) * fx;
                    argb |= ((int) Math.round(top * (1 - fy) + bottom * fy)) << shift;
                }
                out[y * width + x] = argb;
            }
        }
        return out;
    }
}
