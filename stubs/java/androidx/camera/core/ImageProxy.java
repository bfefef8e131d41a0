// Stand-in for CameraX's ImageProxy (no served package): one camera frame, YUV_420_888 from ImageAnalysis or JPEG from ImageCapture.
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    /** Gives the frame back to the camera; ImageAnalysis sends its next frame only after this. */
    @Override
    void close();

    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    Image getImage();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
