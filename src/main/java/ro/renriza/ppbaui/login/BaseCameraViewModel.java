/*
 * Holds the camera permission status as LiveData, starting at UNKNOWN. It also holds a
 * single-thread executor for camera work, created on first request and shut down when the
 * ViewModel is cleared.
 */
package ro.renriza.ppbaui.login;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ro.renriza.ppbaui.PermissionStatus;

public class BaseCameraViewModel extends ViewModel {

    protected final MutableLiveData<PermissionStatus> cameraPermissionStatus = new MutableLiveData<>(PermissionStatus.UNKNOWN);

    protected ExecutorService cameraExecutor;

    @Override
    protected void onCleared() {
        super.onCleared();
        // Null when getCameraExecutor was never called.
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
    }

    /**
     * Lazily created on first call; later calls return the same executor until onCleared shuts it
     * down.
     */
    public ExecutorService getCameraExecutor() {
        if (cameraExecutor == null) {
            cameraExecutor = Executors.newSingleThreadExecutor();
        }

        return cameraExecutor;
    }

    public LiveData<PermissionStatus> getCameraPermissionStatus() {
        return cameraPermissionStatus;
    }

    public void changeCameraPermissionStatus(PermissionStatus newPermissionStatus) {
        // postValue may be called from any thread. Observers get the value later on the main
        // thread, and if several are posted before then, only the last one is delivered.
        cameraPermissionStatus.postValue(newPermissionStatus);
    }
}
