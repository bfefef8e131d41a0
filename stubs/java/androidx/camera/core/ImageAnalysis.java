// Stand-in for CameraX's ImageAnalysis (no served package): hands the lens's image as YUV_420_888 frames to the analyzer, one at a time, while the camera is started.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private volatile Executor executor;
    private volatile Analyzer analyzer;
    /** True from a frame's delivery until it is closed: the next frame waits for that. */
    private final AtomicBoolean frameOpen = new AtomicBoolean();
    private ScheduledFuture<?> frames;

    private ImageAnalysis() {
    }

    public void setAnalyzer(@NonNull Executor executor, @NonNull Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    void onAttach(Camera camera) {
        super.onAttach(camera);
        frames = Camera.THREAD.scheduleWithFixedDelay(new FrameLoop(camera), 0, Camera.FRAME_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    @Override
    void onDetach() {
        frames.cancel(false);
        super.onDetach();
    }

    /** Runs on the camera thread for one binding; the lens's image is read once per binding. */
    private final class FrameLoop implements Runnable {
        private final Camera camera;
        private CameraFrame.Data picture;

        FrameLoop(Camera camera) {
            this.camera = camera;
        }

        @Override
        public void run() {
            // The analyzer is read first: setAnalyzer writes it after the executor.
            Analyzer analyzer = ImageAnalysis.this.analyzer;
            Executor executor = ImageAnalysis.this.executor;
            if (analyzer == null || !camera.isStarted() || frameOpen.get()) {
                return;
            }
            if (picture == null) {
                Bitmap image = camera.readImage();
                if (image == null) {
                    return;
                }
                picture = CameraFrame.Data.yuv(image);
            }
            frameOpen.set(true);
            ImageProxy frame = picture.newFrame(() -> frameOpen.set(false));
            executor.execute(() -> analyzer.analyze(frame));
        }
    }

    public interface Analyzer {
        void analyze(@NonNull ImageProxy image);
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            // Frames always go one at a time, the next after the last is closed, as KEEP_ONLY_LATEST
            // gives it for a source that has only its newest frame.
            return this;
        }

        public Builder setTargetResolution(@NonNull Size resolution) {
            // The lens has one size, its image's.
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
