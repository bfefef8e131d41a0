/*
 * Checks the bitmap helpers of Ppba, BitmapUtils and RectUtils: turning camera frames into upright
 * bitmaps, and cropping by rectangle or by percentage. Frames are built by hand as ImageProxy
 * objects, one YUV_420_888 with padded, interleaved chroma and one JPEG, both from a 16x8 image
 * whose left half is red and right half blue, so a quarter turn shows in where the colours land.
 * Colours are compared with a tolerance because YUV and JPEG encoding both shift values.
 */
package ro.renriza.ppbacore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import ro.renriza.ppbacore.Ppba;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    private static final int LEFT = Color.rgb(200, 40, 40);
    private static final int RIGHT = Color.rgb(40, 80, 200);
    private static final int W = 16, H = 8;

    @Test
    public void framesOfBothFormatsComeOutUprightAndUnreadableGivesNull() {
        Bitmap source = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                source.setPixel(x, y, x < W / 2 ? LEFT : RIGHT);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);

        // Both frames carry rotation 90, so getBitmap must turn each of them upright.
        for (ImageProxy frame : new ImageProxy[]{yuvFrame(source, 90), jpegFrame(jpeg.toByteArray(), W, H, 90)}) {
            Bitmap upright = Ppba.getBitmap(frame);
            // Turned a quarter clockwise: the left half is now on top.
            assertEquals(H, upright.getWidth());
            assertEquals(W, upright.getHeight());
            // After the turn the 16x8 image is 8 wide and 16 high; pixel (4, 4) lies in the top
            // half, where LEFT now is, and (4, 12) in the bottom half with RIGHT.
            assertColour(LEFT, upright.getPixel(H / 2, W / 4));
            assertColour(RIGHT, upright.getPixel(H / 2, 3 * W / 4));
        }

        // Four bytes that are not a JPEG decode to nothing, and getBitmap returns null rather than
        // throwing.
        assertNull(Ppba.getBitmap(jpegFrame(new byte[]{1, 2, 3, 4}, W, H, 0)));
    }

    @Test
    public void cropsKeepToTheBitmapAndTheirShare() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                // Red holds the row and green the column, so a pixel's colour tells where it came
                // from: pixel (0, 0) of a crop starting at row 50 is rgb(50, 0, 0).
                bitmap.setPixel(x, y, Color.rgb(y, x, 0));
            }
        }

        // The rectangle overhangs on three sides and is clipped to the bitmap, x 0 to 100 and y 50
        // to 100, giving 100x50.
        Bitmap outside = BitmapUtils.crop(bitmap, new Rect(-10, 50, 150, 200));
        assertEquals(100, outside.getWidth());
        assertEquals(50, outside.getHeight());
        assertEquals(Color.rgb(50, 0, 0), outside.getPixel(0, 0));

        // The bottom 35% of 100 rows is rows 65 to 99, so the band's first pixel comes from row
        // 65.
        Bitmap band = BitmapUtils.cropBottomPercent(bitmap, 35);
        assertEquals(100, band.getWidth());
        assertEquals(35, band.getHeight());
        assertEquals(Color.rgb(65, 0, 0), band.getPixel(0, 0));

        // Keeping the left 50% of a rect 1000 wide starting at x 100 gives right = 100 + 500 =
        // 600, with top and bottom unchanged.
        assertEquals(new Rect(100, 20, 600, 220), RectUtils.cropLeftPercentage(new Rect(100, 20, 1100, 220), 50));
    }

    private static void assertColour(int expected, int actual) {
        // Sum of absolute channel differences with alpha ignored; up to 30 passes, e.g. off by 10
        // in each of red, green and blue.
        int diff = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        // Masking with 0xffffff drops alpha, so the message prints six hex digits.
        assertTrue(String.format("expected #%06x, got #%06x", expected & 0xffffff, actual & 0xffffff), diff <= 30);
    }

    /** YUV_420_888 as devices hand it out: padded rows, V and U interleaved in one buffer (pixel stride 2). */
    private static ImageProxy yuvFrame(Bitmap bitmap, int rotation) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Four padding bytes per row make the strides wider than the image, so a reader that
        // ignored rowStride would take the wrong bytes.
        int yStride = w + 4, uvStride = w + 4;
        byte[] y = new byte[yStride * h];
        // Chroma is subsampled 2x2, one V,U pair per 2x2 block: h / 2 rows of uvStride bytes, e.g.
        // 4 rows of 20 bytes for the 16x8 image.
        byte[] vu = new byte[uvStride * h / 2];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = bitmap.getPixel(col, row);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Full-range BT.601 weights give luma, and the two chroma lines below use the
                // matching Cr and Cb formulas offset by 128.
                y[row * yStride + col] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    // Each pair sits at an even column of its chroma row, V first and U right
                    // after it, which is what pixel stride 2 describes.
                    int at = (row / 2) * uvStride + col;
                    vu[at] = (byte) Math.round(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
                    vu[at + 1] = (byte) Math.round(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
                }
            }
        }
        ByteBuffer v = ByteBuffer.wrap(vu);
        // U's buffer starts one byte into the same array, and slice makes that byte position 0, so
        // both chroma planes share memory with pixel stride 2.
        ByteBuffer u = ByteBuffer.wrap(vu, 1, vu.length - 1).slice();
        return new Frame(ImageFormat.YUV_420_888, w, h, rotation,
                plane(ByteBuffer.wrap(y), yStride, 1), plane(u, uvStride, 2), plane(v, uvStride, 2));
    }

    private static ImageProxy jpegFrame(byte[] jpeg, int w, int h, int rotation) {
        // A JPEG frame has a single plane holding the compressed bytes, with both strides set to
        // 0.
        return new Frame(ImageFormat.JPEG, w, h, rotation, plane(ByteBuffer.wrap(jpeg), 0, 0));
    }

    private static ImageProxy.PlaneProxy plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new ImageProxy.PlaneProxy() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    private static final class Frame implements ImageProxy {
        private final int format, width, height, rotation;
        private final PlaneProxy[] planes;

        Frame(int format, int width, int height, int rotation, PlaneProxy... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.planes = planes;
        }

        /**
         * Closing does nothing, since the frame holds only buffers.
         */
        @Override
        public void close() {
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> rotation;
        }

        /**
         * No android.media.Image backs the frame, so getBitmap has to work from getPlanes alone.
         */
        @Override
        public Image getImage() {
            return null;
        }
    }
}
