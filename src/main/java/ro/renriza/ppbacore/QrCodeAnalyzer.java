/*
 * Scans camera frames for QR codes and reports the raw text of the first code found to a listener.
 * Each CameraX frame is converted for ML Kit, processed asynchronously, and closed only when that
 * processing completes. After stop(), new frames are closed without scanning and late results are
 * dropped. The listener is held weakly, so it is not kept alive by the analyzer, and results stop
 * once it is gone.
 */
package ro.renriza.ppbacore;

import android.annotation.SuppressLint;
import android.media.Image;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.lang.ref.WeakReference;

public class QrCodeAnalyzer implements ImageAnalysis.Analyzer {
    private static final String TAG = "QrCodeAnalyzer";
    private final BarcodeScanner barcodeScanner;
    private final WeakReference<QrCodeListener> qrCodeListener;
    private boolean running = true;

    public QrCodeAnalyzer(QrCodeListener qrCodeListener) {
        Log.d(TAG, "Initialized");
        this.qrCodeListener = new WeakReference<>(qrCodeListener);

        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        barcodeScanner = BarcodeScanning.getClient(options);
    }

    public void stop() {
        running = false;
    }

    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        // Once stop() is called, new frames are closed unread.
        if (!running) {
            imageProxy.close();
            return;
        }
        @SuppressLint("UnsafeOptInUsageError") Image mediaImage = imageProxy.getImage();
        if (mediaImage != null) {
            InputImage input = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
            barcodeScanner.process(input)
                    .addOnSuccessListener(barcodes -> {
                        // A result that arrives after stop() is dropped.
                        if (!running) return;
                        if (barcodes.isEmpty()) {
                            return;
                        }
                        Log.d(TAG, "Scanned " + barcodes.size() + " barcodes");
                        QrCodeListener listener = qrCodeListener.get();
                        if (listener != null) {
                            // When one frame holds several codes, only the first is reported.
                            listener.onQrCodeScanned(barcodes.get(0).getRawValue());
                        }
                    })
                    .addOnFailureListener(e -> Log.e(TAG, "Failed to scan barcode: " + e))
                    .addOnCompleteListener(task -> {
                        // Closing waits for completion, on success or failure, so the image stays
                        // valid while ML Kit reads it.
                        mediaImage.close();
                        imageProxy.close();
                    });
        }
    }

    public interface QrCodeListener {
        void onQrCodeScanned(String qrCode);
    }
}
