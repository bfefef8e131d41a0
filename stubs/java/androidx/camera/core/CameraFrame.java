// Stand-in for CameraX's frames (no served package): an ImageProxy, with the android.media.Image behind it, over a picture's YUV_420_888 planes or JPEG bytes.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

final class CameraFrame implements ImageProxy {
    private final Data data;
    private final PlaneProxy[] planes;
    private final FrameImage image;
    private final Runnable onClose;
    private boolean closed;

    private CameraFrame(Data data, Runnable onClose) {
        this.data = data;
        this.onClose = onClose;
        planes = new PlaneProxy[data.buffers.length];
        Image.Plane[] imagePlanes = new Image.Plane[data.buffers.length];
        for (int i = 0; i < planes.length; i++) {
            // Each reader gets its own buffer position over the shared bytes.
            ByteBuffer proxyBuffer = data.buffers[i].duplicate();
            ByteBuffer imageBuffer = data.buffers[i].duplicate();
            int rowStride = data.rowStrides[i];
            int pixelStride = data.pixelStrides[i];
            planes[i] = new PlaneProxy() {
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
                    return proxyBuffer;
                }
            };
            imagePlanes[i] = new FramePlane(rowStride, pixelStride, imageBuffer);
        }
        image = new FrameImage(data, imagePlanes);
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        image.close();
        onClose.run();
    }

    @Override
    public int getFormat() {
        return data.format;
    }

    @Override
    public int getWidth() {
        return data.width;
    }

    @Override
    public int getHeight() {
        return data.height;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        return planes;
    }

    /**
     * Always 0 in this stub, whereas CameraX reports the rotation each frame needs to match the
     * target rotation.
     */
    @Override
    public ImageInfo getImageInfo() {
        // The image files are upright, so no frame needs turning.
        return () -> 0;
    }

    @Override
    public Image getImage() {
        return image;
    }

    /** A picture in one camera format, from which any number of frames are made. */
    static final class Data {
        final int format;
        final int width;
        final int height;
        final ByteBuffer[] buffers;
        final int[] rowStrides;
        final int[] pixelStrides;

        private Data(int format, int width, int height, ByteBuffer[] buffers, int[] rowStrides, int[] pixelStrides) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.buffers = buffers;
            this.rowStrides = rowStrides;
            this.pixelStrides = pixelStrides;
        }

        /**
         * Three planes Y, U, V (full-range BT.601, as JPEG uses), each one byte per pixel; U and V
         * hold one sample per 2x2 block, the block's average.
         */
        static Data yuv(Bitmap picture) {
            int width = picture.getWidth();
            int height = picture.getHeight();
            int[] argb = new int[width * height];
            picture.getPixels(argb, 0, width, 0, 0, width, height);

            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            ByteBuffer y = ByteBuffer.allocateDirect(width * height);
            ByteBuffer u = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
            ByteBuffer v = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
            for (int i = 0; i < argb.length; i++) {
                int r = (argb[i] >> 16) & 0xff;
                int g = (argb[i] >> 8) & 0xff;
                int b = argb[i] & 0xff;
                y.put(i, (byte) clamp((77 * r + 150 * g + 29 * b + 128) >> 8));
            }
            for (int cy = 0; cy < chromaHeight; cy++) {
                for (int cx = 0; cx < chromaWidth; cx++) {
                    int r = 0;
                    int g = 0;
                    int b = 0;
                    int count = 0;
                    for (int py = 2 * cy; py < Math.min(2 * cy + 2, height); py++) {
                        for (int px = 2 * cx; px < Math.min(2 * cx + 2, width); px++) {
                            int pixel = argb[py * width + px];
                            r += (pixel >> 16) & 0xff;
                            g += (pixel >> 8) & 0xff;
                            b += pixel & 0xff;
                            count++;
                        }
                    }
                    r /= count;
                    g /= count;
                    b /= count;
                    u.put(cy * chromaWidth + cx, (byte) clamp(((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128));
                    v.put(cy * chromaWidth + cx, (byte) clamp(((128 * r - 107 * g - 21 * b + 128) >> 8) + 128));
                }
            }
            // Chroma here is always in two separate planes with pixel stride 1, whereas a device's
            // YUV_420_888 U and V planes may have pixel stride 2, interleaved.
            return new Data(ImageFormat.YUV_420_888, width, height, new ByteBuffer[]{y, u, v},
                    new int[]{width, chromaWidth, chromaWidth}, new int[]{1, 1, 1});
        }

        /** One plane holding the picture as JPEG bytes, as a still capture gives it. */
        static Data jpeg(Bitmap picture) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The JPEG holds no EXIF data here, whereas a CameraX capture's JPEG carries EXIF,
            // orientation among it.
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            byte[] bytes = out.toByteArray();
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
            buffer.put(bytes).flip();
            return new Data(ImageFormat.JPEG, picture.getWidth(), picture.getHeight(), new ByteBuffer[]{buffer},
                    new int[]{0}, new int[]{0});
        }

        /** A new frame over this picture; onClose runs once, when the frame is closed. */
        ImageProxy newFrame(Runnable onClose) {
            return new CameraFrame(this, onClose);
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }
    }

    private static final class FrameImage extends Image {
        private final Data data;
        private final Plane[] planes;
        /**
         * Set when this frame object is made, whereas an Image from a camera carries the sensor's
         * capture time.
         */
        private final long timestamp = System.nanoTime();

        FrameImage(Data data, Plane[] planes) {
            this.data = data;
            this.planes = planes;
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return data.format;
        }

        @Override
        public int getWidth() {
            return data.width;
        }

        @Override
        public int getHeight() {
            return data.height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            // The frame itself goes back to the camera when its ImageProxy is closed.
            mIsImageValid = false;
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final int rowStride;
        private final int pixelStride;
        private final ByteBuffer buffer;

        FramePlane(int rowStride, int pixelStride, ByteBuffer buffer) {
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
            this.buffer = buffer;
        }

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
    }
}
