// Stand-in for ML Kit's Barcode (no served package): a code found in an image.
package com.google.mlkit.vision.barcode.common;

import androidx.annotation.Nullable;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(@Nullable String rawValue) {
        this.rawValue = rawValue;
    }

    /** The code's text as encoded. */
    @Nullable
    public String getRawValue() {
        return rawValue;
    }
}
