// Stand-in for CameraX's Camera (no served package): one lens whose picture is the image file named by its system property (ppba.camera.front, ppba.camera.back).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class Camera {
    /** Pause between two analysis frames. */
    static final long FRAME_INTERVAL_MS = 100;

    /** The camera's own thread: frames are made and pictures taken here, never on the main thread. */
    static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "camera");
        thread.setDaemon(true);
        return thread;
    });

    private final CameraSelector selector;
    private volatile boolean started;

    public Camera(@NonNull CameraSelector selector) {
        this.selector = selector;
    }

    /** Whether the selector's lens has an image file, which is what makes it a camera here. */
    public static boolean isAvailable(@NonNull CameraSelector selector) {
        String path = System.getProperty(selector.imageProperty);
        return path != null && new File(path).isFile();
    }

    public void attach(@NonNull UseCase useCase) {
        useCase.onAttach(this);
    }

    public void detach(@NonNull UseCase useCase) {
        useCase.onDetach();
    }

    /** Frames flow only while the lifecycle the camera is bound to is at least STARTED. */
    public void setStarted(boolean started) {
        this.started = started;
    }

    boolean isStarted() {
        return started;
    }

    /** The lens's picture, read from its file now; null when the lens has no image or it can't be decoded. */
    @Nullable
    Bitmap readImage() {
        String path = System.getProperty(selector.imageProperty);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
