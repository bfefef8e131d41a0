/*
 * Runs the document-scan step of registration: a camera capture callback passes each captured
 * frame to the core library, which either reads the MRZ or crops the portrait depending on the
 * state held by the shared RegisterViewModel. The result is published through LiveData. A
 * successful capture turns the processing flag on, and processImage picks the pipeline from the
 * current state. Each path that received a frame closes the ImageProxy and turns processing off.
 * It then either hands the built document back to RegisterViewModel and sets the finished flag, or
 * posts a ScanError. All LiveData writes use postValue, so they can come from camera or library
 * callback threads. The single camera executor is created on first request and shut down when the
 * ViewModel is cleared.
 */
package ro.renriza.ppbaui.register.viewmodel;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ro.renriza.ppbacore.Document;
import ro.renriza.ppbacore.FailableResultCallback;
import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.RoiCalculator;
import ro.renriza.ppbacore.mrz.MrzException;
import ro.renriza.ppbacore.register.RegisterState;
import ro.renriza.ppbaui.PermissionStatus;

public class RegisterDocumentScanViewModel extends ViewModel {
    private final Ppba ppba;
    private final RegisterViewModel registerViewModel;

    /**
     * Starts as UNKNOWN until the UI reports the result of its permission check through
     * changeCameraPermissionStatus.
     */
    private final MutableLiveData<PermissionStatus> cameraPermissionStatus = new MutableLiveData<>(PermissionStatus.UNKNOWN);
    /**
     * Stays null until getCameraExecutor is first called; onCleared only shuts it down if it was
     * created.
     */
    private ExecutorService cameraExecutor;

    /**
     * True from a successful capture until the matching success or failure callback has run.
     */
    private final MutableLiveData<Boolean> processingDocumentMutableLiveData = new MutableLiveData<>(false);
    /**
     * Set to true after either scan step completes; nothing in this class sets it back to false.
     */
    private final MutableLiveData<Boolean> mFinished = new MutableLiveData<>(false);
    /**
     * Has no initial value, so observers receive nothing until the first error is posted.
     */
    private final MutableLiveData<ScanError> registerDocumentScanErrorMutableLiveData = new MutableLiveData<>();

    public RegisterDocumentScanViewModel(Ppba ppba, RegisterViewModel registerViewModel) {
        this.ppba = ppba;
        this.registerViewModel = registerViewModel;
    }

    /**
     * Creates the executor on the first call and returns that same instance afterwards, so all
     * camera work submitted to it runs one task at a time on one background thread.
     */
    public ExecutorService getCameraExecutor() {
        if (cameraExecutor == null) {
            cameraExecutor = Executors.newSingleThreadExecutor();
        }

        return cameraExecutor;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // shutdown lets already queued tasks finish but rejects new ones.
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
    }

    public LiveData<PermissionStatus> getCameraPermissionStatusLiveData() {
        return cameraPermissionStatus;
    }

    public LiveData<Boolean> getProcessingDocumentLiveData() {
        return processingDocumentMutableLiveData;
    }

    public LiveData<Boolean> getFinishedLiveData() {
        return mFinished;
    }

    public LiveData<ScanError> getRegisterDocumentScanErrorLiveData() {
        return registerDocumentScanErrorMutableLiveData;
    }

    /**
     * postValue lets this be called from any thread; if several values are posted before the main
     * thread runs, observers only see the last one.
     */
    public void changeCameraPermissionStatus(PermissionStatus newValue) {
        cameraPermissionStatus.postValue(newValue);
    }

    /**
     * The roiCalculator is captured by the returned callback and used for every frame it receives.
     */
    public ImageCapture.OnImageCapturedCallback getImageCaptureCallback(RoiCalculator roiCalculator) {
        return new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy imageProxy) {
                turnProcessingOn();
                processImage(imageProxy, roiCalculator);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // No frame exists on this path, so there is nothing to close; a capture failure is
                // reported the same way as an undetected document.
                turnProcessingOff();
                registerDocumentScanErrorMutableLiveData.postValue(ScanError.UNABLE_TO_DETECT_DOCUMENT);
            }
        };
    }

    private void processImage(ImageProxy imageProxy, RoiCalculator roiCalculator) {
        // The state is read when the frame arrives, so whatever state is current at that moment
        // picks the pipeline.
        RegisterState registerState = registerViewModel.getState();

        if (registerState instanceof RegisterState.MrzDocumentScan) {
            processInitialDocumentScan(imageProxy, roiCalculator);
        } else if (registerState instanceof RegisterState.PortraitDocumentScan) {
            processFaceDocumentScan((RegisterState.PortraitDocumentScan) registerState, imageProxy, roiCalculator);
        } else {
            // In any other state the frame is dropped; closing it releases the image buffer so the
            // camera can deliver further images.
            imageProxy.close();
            turnProcessingOff();
        }
    }

    private void processInitialDocumentScan(ImageProxy imageProxy, RoiCalculator roiCalculator) {
        ppba.processDocumentWithMrz(imageProxy, roiCalculator, new FailableResultCallback<Document.Builder, Exception>() {
            @Override
            public void onSuccess(Document.Builder documentBuilder) {
                // The frame is closed and the flag cleared before RegisterViewModel is notified,
                // so the next step never sees processing still on.
                imageProxy.close();
                turnProcessingOff();
                registerViewModel.onMrzDocumentScanCompleted(documentBuilder);
                mFinished.postValue(true);
            }

            @Override
            public void onFailure(Exception exception) {
                imageProxy.close();
                turnProcessingOff();

                // Mapping: DOCUMENT_EXPIRED gives DETECTED_DOCUMENT_EXPIRED,
                // UNSUPPORTED_DOCUMENT_TYPE gives DETECTED_DOCUMENT_UNSUPPORTED, and any other
                // reason or any non-MRZ exception gives UNABLE_TO_DETECT_DOCUMENT.
                if (exception instanceof MrzException) {
                    MrzException mrzException = (MrzException) exception;
                    switch (mrzException.getReason()) {
                        case DOCUMENT_EXPIRED:
                            registerDocumentScanErrorMutableLiveData.postValue(ScanError.DETECTED_DOCUMENT_EXPIRED);
                            break;
                        case UNSUPPORTED_DOCUMENT_TYPE:
                            registerDocumentScanErrorMutableLiveData.postValue(ScanError.DETECTED_DOCUMENT_UNSUPPORTED);
                            break;
                        default:
                            registerDocumentScanErrorMutableLiveData.postValue(ScanError.UNABLE_TO_DETECT_DOCUMENT);
                            break;
                    }
                } else {
                    registerDocumentScanErrorMutableLiveData.postValue(ScanError.UNABLE_TO_DETECT_DOCUMENT);
                }
            }
        });
    }

    private void processFaceDocumentScan(RegisterState.PortraitDocumentScan stateObject, ImageProxy imageProxy, RoiCalculator roiCalculator) {
        ppba.cropFaceFromDocumentImage(imageProxy, roiCalculator, bitmap -> {
            // A null bitmap means no face could be cropped from the document image.
            if (bitmap == null) {
                imageProxy.close();
                turnProcessingOff();
                registerDocumentScanErrorMutableLiveData.postValue(ScanError.UNABLE_TO_DETECT_FACE_ON_DOCUMENT);
                return;
            }

            imageProxy.close();
            turnProcessingOff();

            // The face image is added to the builder carried by the current PortraitDocumentScan
            // state rather than to a new builder.
            Document.Builder builder = stateObject.getDocumentBuilder().setFaceImage(bitmap);
            registerViewModel.onPortraitDocumentScanCompleted(builder);
            mFinished.postValue(true);
        });
    }

    private void turnProcessingOn() {
        processingDocumentMutableLiveData.postValue(true);
    }

    private void turnProcessingOff() {
        processingDocumentMutableLiveData.postValue(false);
    }

    /**
     * Error kinds published to the UI through getRegisterDocumentScanErrorLiveData.
     */
    public enum ScanError {
        UNABLE_TO_DETECT_DOCUMENT,
        DETECTED_DOCUMENT_UNSUPPORTED,
        DETECTED_DOCUMENT_EXPIRED,
        UNABLE_TO_DETECT_FACE_ON_DOCUMENT
    }
}
