// Stand-in for ML Kit's InputImage (no served package): the image handed to a detector, a Bitmap or a camera frame's android.media.Image (its rotation is not needed: text comes upright, QR codes read at any angle).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class InputImage {
    private final Bitmap bitmap;
    private final Image mediaImage;

    private InputImage(Bitmap bitmap, Image mediaImage) {
        this.bitmap = bitmap;
        this.mediaImage = mediaImage;
    }

    @NonNull
    public static InputImage fromBitmap(@NonNull Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null);
    }

    /** The image must stay open until the detector's task completes. */
    @NonNull
    public static InputImage fromMediaImage(@NonNull Image image, int rotationDegrees) {
        return new InputImage(null, image);
    }

    @Nullable
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    @Nullable
    public Image getMediaImage() {
        return mediaImage;
    }
}
