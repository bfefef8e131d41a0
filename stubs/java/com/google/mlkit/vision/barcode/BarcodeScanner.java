// Stand-in for ML Kit's BarcodeScanner (no served package): finds the asked formats' codes with ZXing in the image's luminance.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.media.Image;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Finds codes on ML Kit's worker thread with ZXing's multiple-barcode reader over the image's
 * luminance, where ML Kit runs its own detection model. Of the format flags only QR code is
 * mapped, so this stub finds no other format.
 */
public class BarcodeScanner {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    /**
     * Completes on ML Kit's worker thread with every code of the asked formats in the image, an empty
     * list when there is none. The codes are found at any rotation, so the image's rotation is not
     * needed.
     */
    @NonNull
    public Task<List<Barcode>> process(@NonNull InputImage image) {
        return Tasks.call(MLTaskExecutor.workerThreadExecutor(), () -> scan(image));
    }

    private List<Barcode> scan(InputImage image) {
        List<BarcodeFormat> formats = new ArrayList<>();
        if ((options.formats & Barcode.FORMAT_QR_CODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(luminance(image)));
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binaryBitmap, hints);
        } catch (NotFoundException e) {
            return new ArrayList<>();
        }
        List<Barcode> barcodes = new ArrayList<>();
        for (Result result : results) {
            // Only the decoded text is kept. ML Kit's Barcode also reports the format, corner
            // points and bounding box, none of which this stub fills.
            barcodes.add(new Barcode(result.getText()));
        }
        return barcodes;
    }

    /** A camera frame's Y plane, or a bitmap's pixels. */
    private static LuminanceSource luminance(InputImage image) {
        Image mediaImage = image.getMediaImage();
        if (mediaImage != null) {
            int width = mediaImage.getWidth();
            int height = mediaImage.getHeight();
            Image.Plane yPlane = mediaImage.getPlanes()[0];
            ByteBuffer buffer = yPlane.getBuffer();
            byte[] y = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    y[row * width + column] = buffer.get(row * yPlane.getRowStride() + column * yPlane.getPixelStride());
                }
            }
            return new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false);
        }
        Bitmap bitmap = image.getBitmapInternal();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }
}
