// Stand-in for ML Kit's BarcodeScanning (no served package): gives a barcode scanner.
package com.google.mlkit.vision.barcode;

import androidx.annotation.NonNull;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    @NonNull
    public static BarcodeScanner getClient(@NonNull BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
