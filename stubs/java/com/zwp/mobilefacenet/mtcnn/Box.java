// Stand-in for the face box of the MTCNN face detector (TensorFlow Lite model, no served package): a detected face's box and its five landmarks.
package com.zwp.mobilefacenet.mtcnn;

import android.graphics.Point;
import android.graphics.Rect;

public class Box {
    /**
     * Left eye, right eye, nose, left mouth corner, right mouth corner, in image pixels ("left"
     * means the smaller x).
     */
    public Point[] landmark;

    // right and bottom are exclusive.
    private int left;
    private int top;
    private int right;
    private int bottom;

    Box(int left, int top, int right, int bottom, Point[] landmark) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.landmark = landmark;
    }

    int area() {
        return (right - left) * (bottom - top);
    }

    /**
     * Grows the shorter side so the box becomes a square around the same centre.
     */
    public void toSquareShape() {
        int side = Math.max(right - left, bottom - top);
        left = (left + right - side) / 2;
        top = (top + bottom - side) / 2;
        right = left + side;
        bottom = top + side;
    }

    /**
     * Moves the square inside a width x height image, shrinking it about its centre first if it
     * is larger than the image allows.
     */
    public void limitSquare(int width, int height) {
        int side = Math.min(Math.min(right - left, bottom - top), Math.min(width, height));
        int newLeft = (left + right - side) / 2;
        int newTop = (top + bottom - side) / 2;
        left = Math.max(0, Math.min(newLeft, width - side));
        top = Math.max(0, Math.min(newTop, height - side));
        right = left + side;
        bottom = top + side;
    }

    public Rect transform2Rect() {
        return new Rect(left, top, right, bottom);
    }
}
