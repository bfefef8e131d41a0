// Stand-in for the MTCNN face detector (a TensorFlow Lite model whose model files this project lacks; no served package): finds face-like blobs from the pixels.
package com.zwp.mobilefacenet.mtcnn;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * What this stand-in takes for a face (so test images can be drawn for it):
 * <ul>
 * <li>The image is reduced by the smallest whole factor f that brings its longer side to at most
 * 320 px, averaging f x f blocks into cells.</li>
 * <li>It is split into regions of one colour. A region starts at a cell whose four neighbours all
 * lie within 30 of it and takes in every connected cell within 60 of that starting cell, where the
 * distance of two colours is |dR| + |dG| + |dB| (channels 0..255).</li>
 * <li>A region is a face when it does not touch the image border, its box is 0.7 to 1.8 times as
 * tall as wide, the cells between its leftmost and rightmost cell of each row fill 60..90 % of its
 * box (an ellipse fills 79 %, a rectangle 100 %), its own cells make at least 60 % of those, and
 * the longer side of its box is at least minFaceSize and at least 24 px.</li>
 * <li>Landmarks come from the holes in the region: connected cells of other colours lying inside
 * the region's span in both their row and their column (features drawn inside the face). Eyes: the
 * largest hole on each side of the box's centre whose centre is in the upper 60 % of the box.
 * Mouth corners: the two ends of the largest hole whose centre is below 60 %. Nose: the largest
 * other hole between the eye line and the mouth. Without two eyes, the eyes sit at 30 % and 70 %
 * across, 40 % down; without a mouth, its corners sit at 35 % and 65 % across, 78 % down; without a
 * nose, it sits halfway between the eyes' and the mouth's centres.</li>
 * <li>Faces come largest box first.</li>
 * </ul>
 * So a filled ellipse (for example 300 x 400 px, skin colour) whose colour lies at least 100 from
 * its surroundings, with darker eyes and mouth inside it, is a face; a flat image is not.
 */
public class MTCNN {
    private static final int MAX_SIDE = 320;
    private static final int SEED_TOLERANCE = 30;
    private static final int TOLERANCE = 60;
    private static final int MIN_FACE_SIZE = 24;

    /**
     * The assets are not read: there is no model file behind this stand-in.
     */
    public MTCNN(AssetManager assetManager) throws IOException {
    }

    public Vector<Box> detectFaces(Bitmap bitmap, int minFaceSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return detect(pixels, width, height, minFaceSize);
    }

    static Vector<Box> detect(int[] pixels, int width, int height, int minFaceSize) {
        int f = Math.max(1, (Math.max(width, height) + MAX_SIDE - 1) / MAX_SIDE);
        int sw = (width + f - 1) / f;
        int sh = (height + f - 1) / f;
        int n = sw * sh;

        int[] r = new int[n];
        int[] g = new int[n];
        int[] b = new int[n];
        int[] count = new int[n];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int i = (y / f) * sw + x / f;
                r[i] += (p >> 16) & 255;
                g[i] += (p >> 8) & 255;
                b[i] += p & 255;
                count[i]++;
            }
        }
        for (int i = 0; i < n; i++) {
            r[i] /= count[i];
            g[i] /= count[i];
            b[i] /= count[i];
        }

        Vector<Box> boxes = new Vector<>();
        int[] label = new int[n];
        Arrays.fill(label, -1);
        int[] queue = new int[n];
        int regions = 0;
        for (int s = 0; s < n; s++) {
            if (label[s] >= 0 || !isSmooth(s, r, g, b, sw, sh)) continue;

            int id = regions++;
            int minX = sw, minY = sh, maxX = -1, maxY = -1, cells = 0;
            int head = 0, tail = 0;
            queue[tail++] = s;
            label[s] = id;
            while (head < tail) {
                int c = queue[head++];
                int cx = c % sw;
                int cy = c / sw;
                cells++;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy);
                maxY = Math.max(maxY, cy);
                for (int k = 0; k < 4; k++) {
                    int nx = cx + (k == 0 ? -1 : k == 1 ? 1 : 0);
                    int ny = cy + (k == 2 ? -1 : k == 3 ? 1 : 0);
                    if (nx < 0 || ny < 0 || nx >= sw || ny >= sh) continue;
                    int nb = ny * sw + nx;
                    if (label[nb] < 0 && distance(nb, r[s], g[s], b[s], r, g, b) <= TOLERANCE) {
                        label[nb] = id;
                        queue[tail++] = nb;
                    }
                }
            }

            if (minX == 0 || minY == 0 || maxX == sw - 1 || maxY == sh - 1) continue;
            int left = minX * f;
            int top = minY * f;
            int right = Math.min(width, (maxX + 1) * f);
            int bottom = Math.min(height, (maxY + 1) * f);
            if (Math.max(right - left, bottom - top) < Math.max(minFaceSize, MIN_FACE_SIZE)) continue;

            Point[] landmark = faceLandmarks(label, id, sw, minX, minY, maxX, maxY, cells, f);
            if (landmark != null) {
                boxes.add(new Box(left, top, right, bottom, landmark));
            }
        }

        Collections.sort(boxes, (lhs, rhs) -> Integer.compare(rhs.area(), lhs.area()));
        return boxes;
    }

    private static boolean isSmooth(int i, int[] r, int[] g, int[] b, int sw, int sh) {
        int x = i % sw;
        int y = i / sw;
        return (x == 0 || distance(i - 1, r[i], g[i], b[i], r, g, b) <= SEED_TOLERANCE)
                && (x == sw - 1 || distance(i + 1, r[i], g[i], b[i], r, g, b) <= SEED_TOLERANCE)
                && (y == 0 || distance(i - sw, r[i], g[i], b[i], r, g, b) <= SEED_TOLERANCE)
                && (y == sh - 1 || distance(i + sw, r[i], g[i], b[i], r, g, b) <= SEED_TOLERANCE);
    }

    private static int distance(int i, int red, int green, int blue, int[] r, int[] g, int[] b) {
        return Math.abs(r[i] - red) + Math.abs(g[i] - green) + Math.abs(b[i] - blue);
    }

    /**
     * Checks the region's shape and places its landmarks, or gives null when it is no face.
     */
    private static Point[] faceLandmarks(int[] label, int id, int sw, int minX, int minY, int maxX, int maxY, int cells, int f) {
        int bw = maxX - minX + 1;
        int bh = maxY - minY + 1;
        if (bh < 0.7 * bw || bh > 1.8 * bw) return null;

        int[] rowLeft = new int[bh];
        int[] rowRight = new int[bh];
        int[] colTop = new int[bw];
        int[] colBottom = new int[bw];
        Arrays.fill(rowLeft, Integer.MAX_VALUE);
        Arrays.fill(rowRight, -1);
        Arrays.fill(colTop, Integer.MAX_VALUE);
        Arrays.fill(colBottom, -1);
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                if (label[(minY + y) * sw + minX + x] != id) continue;
                rowLeft[y] = Math.min(rowLeft[y], x);
                rowRight[y] = Math.max(rowRight[y], x);
                colTop[x] = Math.min(colTop[x], y);
                colBottom[x] = Math.max(colBottom[x], y);
            }
        }
        int spanArea = 0;
        for (int y = 0; y < bh; y++) {
            spanArea += rowRight[y] - rowLeft[y] + 1;
        }
        double fill = spanArea / (double) (bw * bh);
        if (fill < 0.6 || fill > 0.9 || cells < 0.6 * spanArea) return null;

        // Holes: connected cells of the box, not in the region, inside its row and column spans.
        int[] hole = new int[bw * bh];
        Arrays.fill(hole, -1);
        int[] queue = new int[bw * bh];
        int holes = 0;
        int[] area = new int[bw * bh];
        double[] sumX = new double[bw * bh];
        double[] sumY = new double[bw * bh];
        int[] holeMinX = new int[bw * bh];
        int[] holeMaxX = new int[bw * bh];
        for (int s = 0; s < bw * bh; s++) {
            if (hole[s] >= 0 || !isHole(s, label, id, sw, minX, minY, bw, rowLeft, rowRight, colTop, colBottom)) continue;
            int h = holes++;
            holeMinX[h] = bw;
            holeMaxX[h] = -1;
            int head = 0, tail = 0;
            queue[tail++] = s;
            hole[s] = h;
            while (head < tail) {
                int c = queue[head++];
                int cx = c % bw;
                int cy = c / bw;
                area[h]++;
                sumX[h] += cx;
                sumY[h] += cy;
                holeMinX[h] = Math.min(holeMinX[h], cx);
                holeMaxX[h] = Math.max(holeMaxX[h], cx);
                for (int k = 0; k < 4; k++) {
                    int nx = cx + (k == 0 ? -1 : k == 1 ? 1 : 0);
                    int ny = cy + (k == 2 ? -1 : k == 3 ? 1 : 0);
                    if (nx < 0 || ny < 0 || nx >= bw || ny >= bh) continue;
                    int nb = ny * bw + nx;
                    if (hole[nb] < 0 && isHole(nb, label, id, sw, minX, minY, bw, rowLeft, rowRight, colTop, colBottom)) {
                        hole[nb] = h;
                        queue[tail++] = nb;
                    }
                }
            }
        }

        // Everything below is in box cells; a cell's centre is at +0.5.
        double centreX = bw / 2.0;
        int leftEye = -1, rightEye = -1, mouth = -1;
        for (int h = 0; h < holes; h++) {
            if (area[h] < 2) continue;
            double hx = sumX[h] / area[h] + 0.5;
            double hy = sumY[h] / area[h] + 0.5;
            if (hy < 0.6 * bh) {
                if (hx < centreX) {
                    if (leftEye < 0 || area[h] > area[leftEye]) leftEye = h;
                } else {
                    if (rightEye < 0 || area[h] > area[rightEye]) rightEye = h;
                }
            } else if (mouth < 0 || area[h] > area[mouth]) {
                mouth = h;
            }
        }

        double[] eyes;
        if (leftEye >= 0 && rightEye >= 0) {
            eyes = new double[]{
                    sumX[leftEye] / area[leftEye] + 0.5, sumY[leftEye] / area[leftEye] + 0.5,
                    sumX[rightEye] / area[rightEye] + 0.5, sumY[rightEye] / area[rightEye] + 0.5};
        } else {
            leftEye = -1;
            rightEye = -1;
            eyes = new double[]{0.3 * bw, 0.4 * bh, 0.7 * bw, 0.4 * bh};
        }
        double[] mouthCorners;
        if (mouth >= 0) {
            double my = sumY[mouth] / area[mouth] + 0.5;
            mouthCorners = new double[]{holeMinX[mouth] + 0.5, my, holeMaxX[mouth] + 0.5, my};
        } else {
            mouthCorners = new double[]{0.35 * bw, 0.78 * bh, 0.65 * bw, 0.78 * bh};
        }
        double eyeY = (eyes[1] + eyes[3]) / 2;
        double mouthY = mouthCorners[1];
        double[] nose = {(eyes[0] + eyes[2] + mouthCorners[0] + mouthCorners[2]) / 4, (eyeY + mouthY) / 2};
        int noseHole = -1;
        for (int h = 0; h < holes; h++) {
            if (area[h] < 2 || h == leftEye || h == rightEye || h == mouth) continue;
            double hy = sumY[h] / area[h] + 0.5;
            if (hy > eyeY && hy < mouthY && (noseHole < 0 || area[h] > area[noseHole])) noseHole = h;
        }
        if (noseHole >= 0) {
            nose = new double[]{sumX[noseHole] / area[noseHole] + 0.5, sumY[noseHole] / area[noseHole] + 0.5};
        }

        return new Point[]{
                toImage(eyes[0], eyes[1], minX, minY, f),
                toImage(eyes[2], eyes[3], minX, minY, f),
                toImage(nose[0], nose[1], minX, minY, f),
                toImage(mouthCorners[0], mouthCorners[1], minX, minY, f),
                toImage(mouthCorners[2], mouthCorners[3], minX, minY, f)};
    }

    private static boolean isHole(int i, int[] label, int id, int sw, int minX, int minY, int bw,
                                  int[] rowLeft, int[] rowRight, int[] colTop, int[] colBottom) {
        int x = i % bw;
        int y = i / bw;
        return label[(minY + y) * sw + minX + x] != id
                && x > rowLeft[y] && x < rowRight[y]
                && y > colTop[x] && y < colBottom[x];
    }

    private static Point toImage(double cellX, double cellY, int minX, int minY, int f) {
        return new Point((int) Math.round((minX + cellX) * f), (int) Math.round((minY + cellY) * f));
    }
}
