// Stand-in for the face anti-spoofing model and its sharpness check (TensorFlow Lite, model files this project lacks; no served package): both scores from the pixels.
package com.zwp.mobilefacenet.faceantispoofing;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;

public class FaceAntiSpoofing {
    // A pixel whose channels lie closer together than this has no colour.
    private static final int MIN_CHROMA = 12;

    /**
     * The assets are not read: there is no model file behind this stand-in.
     */
    public FaceAntiSpoofing(AssetManager assetManager) throws IOException {
    }

    /**
     * Sharpness: the variance of the Laplacian (4-neighbour kernel) of the greyscale image (0..255),
     * rounded. Sharp edges score high, a blurred image low.
     */
    public int laplacian(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return laplacian(pixels, width, height);
    }

    static int laplacian(int[] pixels, int width, int height) {
        if (width < 3 || height < 3) return 0;
        double[] grey = new double[width * height];
        for (int i = 0; i < grey.length; i++) {
            int p = pixels[i];
            grey[i] = 0.299 * ((p >> 16) & 255) + 0.587 * ((p >> 8) & 255) + 0.114 * (p & 255);
        }
        double sum = 0, sumSquares = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                double l = grey[i - 1] + grey[i + 1] + grey[i - width] + grey[i + width] - 4 * grey[i];
                sum += l;
                sumSquares += l * l;
            }
        }
        int n = (width - 2) * (height - 2);
        double mean = sum / n;
        return (int) Math.round(sumSquares / n - mean * mean);
    }

    /**
     * Spoofing score, 0..1, higher meaning more likely a replayed face: the share of colourless
     * pixels (grey, black or blown-out white; channels within 12 of each other) in the middle half of
     * the image (x and y 25..75 %), where a live face shows skin colour and a face shown back from a
     * grey print or a washed-out screen does not.
     */
    public float antiSpoofing(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return antiSpoofing(pixels, width, height);
    }

    static float antiSpoofing(int[] pixels, int width, int height) {
        int colourless = 0, count = 0;
        for (int y = height / 4; y < Math.max(height / 4 + 1, height * 3 / 4); y++) {
            for (int x = width / 4; x < Math.max(width / 4 + 1, width * 3 / 4); x++) {
                int p = pixels[y * width + x];
                int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < MIN_CHROMA) colourless++;
                count++;
            }
        }
        return colourless / (float) count;
    }
}
