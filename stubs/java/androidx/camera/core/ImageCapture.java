// Stand-in for CameraX's ImageCapture (no served package): takes the lens's image, read at that moment, as a JPEG frame.
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {

    private ImageCapture() {
    }

    public void takePicture(@NonNull Executor executor, @NonNull OnImageCapturedCallback callback) {
        Camera camera = this.camera;
        Camera.THREAD.execute(() -> {
            Bitmap picture = camera == null ? null : camera.readImage();
            if (picture == null) {
                ImageCaptureException error = new ImageCaptureException(camera == null
                        ? "ImageCapture is not bound to a camera" : "The lens has no image");
                executor.execute(() -> callback.onError(error));
            } else {
                // Closing the photo frees nothing here, whereas in CameraX a captured ImageProxy
                // must be closed to release its buffer.
                ImageProxy photo = CameraFrame.Data.jpeg(picture).newFrame(() -> {
                });
                executor.execute(() -> callback.onCaptureSuccess(photo));
            }
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(@NonNull ImageProxy image) {
        }

        public void onError(@NonNull ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
