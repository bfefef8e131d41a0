// Stand-in for CameraX's ProcessCameraProvider (no served package): binds use cases to a lens for as long as a lifecycle lives; the lenses' images come from system properties (see CameraSelector).
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Binding and unbinding happen on the main thread, as with CameraX. */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Map<UseCase, Camera> bound = new HashMap<>();

    private ProcessCameraProvider() {
    }

    @NonNull
    public static ListenableFuture<ProcessCameraProvider> getInstance(@NonNull Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /** Whether the lens has an image set. */
    public boolean hasCamera(@NonNull CameraSelector cameraSelector) throws CameraInfoUnavailableException {
        return Camera.isAvailable(cameraSelector);
    }

    /**
     * The camera runs the group's use cases while the owner is at least STARTED and lets them go when
     * it is destroyed. A lens without an image binds, but gives no frames and fails every capture.
     */
    @NonNull
    public Camera bindToLifecycle(@NonNull LifecycleOwner lifecycleOwner, @NonNull CameraSelector cameraSelector,
                                  @NonNull UseCaseGroup useCaseGroup) {
        Camera camera = new Camera(cameraSelector);
        for (UseCase useCase : useCaseGroup.getUseCases()) {
            unbind(useCase);
            bound.put(useCase, camera);
            camera.attach(useCase);
        }
        // Adding the observer replays the owner's events up to its current state at once.
        lifecycleOwner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    camera.setStarted(false);
                    for (Map.Entry<UseCase, Camera> entry : new ArrayList<>(bound.entrySet())) {
                        if (entry.getValue() == camera) {
                            unbind(entry.getKey());
                        }
                    }
                    source.getLifecycle().removeObserver(this);
                } else {
                    camera.setStarted(source.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
                }
            }
        });
        return camera;
    }

    public void unbind(@NonNull UseCase... useCases) {
        for (UseCase useCase : useCases) {
            Camera camera = bound.remove(useCase);
            if (camera != null) {
                camera.detach(useCase);
            }
        }
    }

    public void unbindAll() {
        unbind(bound.keySet().toArray(new UseCase[0]));
    }
}
