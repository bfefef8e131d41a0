/*
 * Keeps the state for a selfie-capture screen as LiveData: camera permission status, the captured
 * face photo, errors, and whether a face is currently detected. The screen wires camera use cases
 * to this object. getFaceAnalyzer supplies a face-detection analyzer that reports back through
 * faceDetectorDidFinishWithResult. getImageCaptureCallback turns a captured frame into a Bitmap or
 * an error. All updates go through postValue, so camera and executor threads can call in. The
 * single camera executor is created on first request and shut down when the view model is cleared.
 */
package ro.renriza.ppbaui.selfie.viewmodel;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaError;
import ro.renriza.ppbacore.RoiCalculator;
import ro.renriza.ppbaui.PermissionStatus;
import ro.renriza.ppbaui.selfie.FaceDetectorImageAnalyzer;

public class SelfieViewModel extends ViewModel implements FaceDetectorImageAnalyzer.FaceDetectorDelegate {

    /**
     * Handed to every analyzer made by getFaceAnalyzer. Its static getBitmap is used to decode
     * captures.
     */
    private final Ppba mPpba;
    private final MutableLiveData<PermissionStatus> cameraPermissionStatus = new MutableLiveData<>(PermissionStatus.UNKNOWN);
    private final MutableLiveData<Bitmap> facePhotoCaptured = new MutableLiveData<>();
    private final MutableLiveData<PpbaError> errorMutableLiveData = new MutableLiveData<>();

    /**
     * Starts false and only changes once the detector reports a result.
     */
    private final MutableLiveData<Boolean> mFaceDetectedLiveData = new MutableLiveData<>(false);

    /**
     * Null until getCameraExecutor is first called.
     */
    private ExecutorService cameraExecutor;

    public SelfieViewModel(Ppba ppba) {
        mPpba = ppba;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The executor may never have been requested, in which case there is nothing to shut down.
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
    }

    /**
     * postValue queues the value for the main thread, so observers see it later rather than within
     * this call.
     */
    public void changeCameraPermissionStatus(PermissionStatus permissionStatus) {
        cameraPermissionStatus.postValue(permissionStatus);
    }

    /**
     * Creates the executor lazily and then returns the same instance on every call. Being
     * single-threaded, it runs camera callbacks one at a time in submission order.
     */
    public ExecutorService getCameraExecutor() {
        if (cameraExecutor == null)
            cameraExecutor = Executors.newSingleThreadExecutor();
        return cameraExecutor;
    }

    public LiveData<PermissionStatus> getCameraPermissionStatus() {
        return cameraPermissionStatus;
    }

    public LiveData<PpbaError> getError() {
        return errorMutableLiveData;
    }

    public LiveData<Bitmap> getFacePhotoCaptured() {
        return facePhotoCaptured;
    }

    /**
     * Unlike the other getters, this returns the mutable type, so callers can set the value
     * directly.
     */
    public MutableLiveData<Boolean> getFaceDetectedLiveData() {
        return mFaceDetectedLiveData;
    }

    public ImageCapture.OnImageCapturedCallback getImageCaptureCallback() {
        return imageCaptureCallback;
    }

    /**
     * Each call builds a fresh analyzer with this view model as its delegate. Every analyzer
     * obtained this way therefore writes into the same face-detected LiveData.
     */
    public ImageAnalysis.Analyzer getFaceAnalyzer(RoiCalculator roiCalculator) {
        FaceDetectorImageAnalyzer analyzer = new FaceDetectorImageAnalyzer(mPpba, 100L, roiCalculator);
        analyzer.setDelegate(this);
        return analyzer;
    }

    private final ImageCapture.OnImageCapturedCallback imageCaptureCallback = new ImageCapture.OnImageCapturedCallback() {
        @Override
        public void onCaptureSuccess(@NonNull ImageProxy image) {
            // A null result from the conversion is treated as an unusable image and reported as
            // INVALID_IMAGE instead of a photo.
            Bitmap bmp = Ppba.getBitmap(image);
            if (bmp != null) {
                facePhotoCaptured.postValue(bmp);
            } else {
                PpbaError e = new PpbaError(PpbaError.Reason.INVALID_IMAGE, null, "Unable to get photo");
                errorMutableLiveData.postValue(e);
            }

            // Closing the ImageProxy after conversion returns its buffer to CameraX. It is done on
            // both the success and null paths.
            image.close();
        }

        @Override
        public void onError(@NonNull ImageCaptureException exception) {
            super.onError(exception);
            // Capture failures are reported with the same INVALID_IMAGE reason, with the CameraX
            // exception attached.
            errorMutableLiveData.postValue(new PpbaError(PpbaError.Reason.INVALID_IMAGE, exception));
        }
    };

    @Override
    public void faceDetectorDidFinishWithResult(Bitmap bitmap) {
        // Any non-null bitmap counts as a face found. Null posts false, so the flag follows the
        // latest detector result.
        if (bitmap != null) {
            mFaceDetectedLiveData.postValue(true);
        } else {
            mFaceDetectedLiveData.postValue(false);
        }
    }

}
