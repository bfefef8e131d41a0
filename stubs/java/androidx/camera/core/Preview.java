// Stand-in for CameraX's Preview (no served package): binds like the real one; the stand-in draws no preview.
package androidx.camera.core;

import androidx.annotation.Nullable;

public final class Preview extends UseCase {

    private Preview() {
    }

    public void setSurfaceProvider(@Nullable SurfaceProvider surfaceProvider) {
        // Nothing is drawn: the frames go to ImageAnalysis and ImageCapture only.
    }

    /** Where a preview would be drawn (a PreviewView gives one). */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
