// Stand-in for ML Kit's InputImage (no served package): the image handed to a detector, a Bitmap or a camera frame's android.media.Image, with its rotation.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class InputImage {
    private final Bitmap bitmap;
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, Image mediaImage, int rotationDegrees) {
        this.bitmap = bitmap;
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    @NonNull
    public static InputImage fromBitmap(@NonNull Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, rotationDegrees);
    }

    /** The image must stay open until the detector's task completes. */
    @NonNull
    public static InputImage fromMediaImage(@NonNull Image image, int rotationDegrees) {
        return new InputImage(null, image, rotationDegrees);
    }

    @Nullable
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    @Nullable
    public Image getMediaImage() {
        return mediaImage;
    }

    /** Clockwise degrees that turn the image upright. */
    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
