/*
 * Holds QR scanner state that must outlive configuration changes. It keeps a camera permission
 * status that starts as UNKNOWN, and a single-thread executor that is created on first request and
 * shut down when the view model is cleared.
 */
package ro.renriza.ppbaui.qrscanner.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ro.renriza.ppbaui.PermissionStatus;

/**
 * ViewModel holding the state of the QR scanner fragment.
 */
public class QrScannerViewModel extends ViewModel {
    private ExecutorService cameraExecutor;
    private final MutableLiveData<PermissionStatus> cameraPermissionStatus = new MutableLiveData<>(PermissionStatus.UNKNOWN);

    @NonNull
    public ExecutorService getCameraExecutor() {
        if (cameraExecutor == null) {
            // Created on the first call and reused by every later call, so all camera tasks run in
            // order on one thread.
            cameraExecutor = Executors.newSingleThreadExecutor();
        }
        return cameraExecutor;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (cameraExecutor != null) {
            // shutdown lets tasks already queued finish but accepts no new ones.
            cameraExecutor.shutdown();
        }
    }

    @NonNull
    public LiveData<PermissionStatus> getCameraPermissionStatusLiveData() {
        return cameraPermissionStatus;
    }

    public void changeCameraPermissionStatus(PermissionStatus newStatus) {
        // postValue makes this callable from any thread, but observers get the value later on the
        // main thread, and a getter read right after may still return the old status.
        cameraPermissionStatus.postValue(newStatus);
    }
}
