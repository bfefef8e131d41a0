// Stand-in for ML Kit's BarcodeScannerOptions (no served package): which barcode formats to look for.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    /** Barcode.FORMAT_* flags. */
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) {
                formats |= more;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
