package ro.renriza.ppbacore.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public class BitmapUtils {

    /**
     * The frame as an ARGB bitmap: YUV_420_888 frames (ImageAnalysis) are converted pixel by pixel,
     * JPEG frames (ImageCapture) are decoded. With rotate set, the bitmap is turned by the frame's
     * rotation degrees so it comes out upright. The image is only read, never closed, so the caller
     * may read it again. Returns null for a format other than these two or unreadable data.
     */
    @Nullable
    public static Bitmap getBitmap(@Nullable ImageProxy imageProxy, boolean rotate) {
        if (imageProxy == null) {
            return null;
        }

        ImageProxy.PlaneProxy[] planes = imageProxy.getPlanes();
        if (planes == null || planes.length == 0) {
            return null;
        }

        Bitmap bitmap;
        switch (imageProxy.getFormat()) {
            case ImageFormat.YUV_420_888:
                if (planes.length < 3) {
                    return null;
                }
                bitmap = yuv420ToBitmap(imageProxy.getWidth(), imageProxy.getHeight(), planes);
                break;
            case ImageFormat.JPEG:
                byte[] jpeg = readBytes(planes[0].getBuffer());
                bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                break;
            default:
                return null;
        }

        if (bitmap == null || !rotate) {
            return bitmap;
        }

        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
        if (rotationDegrees % 360 == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The part of the bitmap inside rect. A rect reaching outside the bitmap is cut to the bitmap's
     * bounds; null when no part of it lies inside.
     */
    @Nullable
    public static Bitmap crop(@NonNull Bitmap bitmap, @NonNull Rect rect) {
        Rect area = new Rect(rect);
        if (!area.intersect(getRect(bitmap))) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
    }

    /**
     * The lower percent of the bitmap at full width, e.g. 35 keeps the bottom 35 rows of a 100 px
     * high bitmap.
     */
    @Nullable
    public static Bitmap cropBottomPercent(@NonNull Bitmap bitmap, int percent) {
        int height = bitmap.getHeight();
        int cropHeight = Math.round(height * percent / 100f);

        return crop(bitmap, new Rect(0, height - cropHeight, bitmap.getWidth(), height));
    }

    @NonNull
    public static Rect getRect(@NonNull Bitmap bitmap) {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Full-range BT.601 (as camera YUV and JPEG use it), in 16.16 fixed point. U and V are
     * subsampled by two in both directions; each plane is addressed through its own row and pixel
     * stride, so planar and interleaved chroma layouts both work.
     */
    private static Bitmap yuv420ToBitmap(int width, int height, ImageProxy.PlaneProxy[] planes) {
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();

        int[] argb = new int[width * height];

        for (int row = 0; row < height; row++) {
            int yRowStart = row * yRowStride;
            int uRowStart = (row / 2) * uRowStride;
            int vRowStart = (row / 2) * vRowStride;

            for (int col = 0; col < width; col++) {
                int y = yBuffer.get(yRowStart + col * yPixelStride) & 0xff;
                int u = (uBuffer.get(uRowStart + (col / 2) * uPixelStride) & 0xff) - 128;
                int v = (vBuffer.get(vRowStart + (col / 2) * vPixelStride) & 0xff) - 128;

                int r = y + ((91881 * v) >> 16);
                int g = y - ((22554 * u + 46802 * v) >> 16);
                int b = y + ((116130 * u) >> 16);

                argb[row * width + col] = 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }

        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    /**
     * Copies the whole buffer from its start without moving the buffer's own position.
     */
    private static byte[] readBytes(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return bytes;
    }
}
