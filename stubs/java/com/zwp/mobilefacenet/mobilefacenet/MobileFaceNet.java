// Stand-in for the MobileFaceNet face embedding model (TensorFlow Lite, model files this project lacks; no served package): a face vector from the face's pixels.
package com.zwp.mobilefacenet.mobilefacenet;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * The vector of a face crop (the square around a face that the detector gives) is the greyscale of
 * its middle part, x 25..75 % and y 20..85 % of the crop, where the eyes, nose and mouth lie,
 * averaged into 12 x 16 cells: 192 values, with their mean removed and scaled to length 1. A crop
 * with no inner pattern (cells spread by less than 2 grey levels) gives a vector of zeros. Brightness
 * and contrast cancel out, and the cells average out noise and small shifts, so it is the layout of
 * the inner features that tells faces apart, not the skin or background colour.
 */
public class MobileFaceNet {
    private static final int EMBEDDING_SIZE = 192;
    private static final int COLUMNS = 12;
    private static final int ROWS = 16;
    private static final float LEFT = 0.25f, RIGHT = 0.75f, TOP = 0.2f, BOTTOM = 0.85f;
    private static final double MIN_SPREAD = 2;

    /**
     * The assets are not read: there is no model file behind this stand-in.
     */
    public MobileFaceNet(AssetManager assetManager) throws IOException {
    }

    public float[] extractFaceVectorFromImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return faceVector(pixels, width, height);
    }

    static float[] faceVector(int[] pixels, int width, int height) {
        double[] cells = new double[EMBEDDING_SIZE];
        for (int row = 0; row < ROWS; row++) {
            int y0 = edge(height, TOP, BOTTOM, row, ROWS);
            int y1 = Math.max(y0 + 1, edge(height, TOP, BOTTOM, row + 1, ROWS));
            for (int column = 0; column < COLUMNS; column++) {
                int x0 = edge(width, LEFT, RIGHT, column, COLUMNS);
                int x1 = Math.max(x0 + 1, edge(width, LEFT, RIGHT, column + 1, COLUMNS));
                double sum = 0;
                int count = 0;
                for (int y = y0; y < y1 && y < height; y++) {
                    for (int x = x0; x < x1 && x < width; x++) {
                        int p = pixels[y * width + x];
                        sum += 0.299 * ((p >> 16) & 255) + 0.587 * ((p >> 8) & 255) + 0.114 * (p & 255);
                        count++;
                    }
                }
                cells[row * COLUMNS + column] = count > 0 ? sum / count : 0;
            }
        }

        double mean = 0;
        for (double v : cells) mean += v;
        mean /= EMBEDDING_SIZE;
        double norm = 0;
        for (int i = 0; i < EMBEDDING_SIZE; i++) {
            cells[i] -= mean;
            norm += cells[i] * cells[i];
        }
        float[] vector = new float[EMBEDDING_SIZE];
        if (Math.sqrt(norm / EMBEDDING_SIZE) < MIN_SPREAD) {
            return vector;
        }
        norm = Math.sqrt(norm);
        for (int i = 0; i < EMBEDDING_SIZE; i++) {
            vector[i] = (float) (cells[i] / norm);
        }
        return vector;
    }

    private static int edge(int size, float from, float to, int index, int parts) {
        return (int) Math.floor(size * (from + (to - from) * index / parts));
    }

    /**
     * Cosine similarity of two face vectors: 1 for the same pattern, around 0 or below for unrelated
     * ones; 0 when either vector is all zeros or their lengths differ.
     */
    public static float compareFaceVectors(float[] lhs, float[] rhs) {
        if (lhs.length != rhs.length) return 0;
        double dot = 0, lhsNorm = 0, rhsNorm = 0;
        for (int i = 0; i < lhs.length; i++) {
            dot += lhs[i] * (double) rhs[i];
            lhsNorm += lhs[i] * (double) lhs[i];
            rhsNorm += rhs[i] * (double) rhs[i];
        }
        if (lhsNorm == 0 || rhsNorm == 0) return 0;
        return (float) (dot / Math.sqrt(lhsNorm * rhsNorm));
    }
}
