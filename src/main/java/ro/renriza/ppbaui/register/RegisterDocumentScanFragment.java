/*
 * Runs the camera screen where the user photographs an identity document during registration. On
 * each resume the fragment resolves the camera permission and publishes it to the scan view model.
 * The observed status then switches between the preview and the denied view, and when granted it
 * binds a back-camera preview and image capture to the view lifecycle. A capture passes the photo
 * callback, the camera executor and a region-of-interest calculator to the view model. The view
 * model's processing, error and finished streams then drive the spinner, a timed error banner and
 * navigation back.
 */
package ro.renriza.ppbaui.register;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import ro.renriza.ppbacore.RoiCalculator;
import ro.renriza.ppbaui.PermissionStatus;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.register.viewmodel.RegisterDocumentScanViewModel;
import ro.renriza.ppbaui.register.viewmodel.RegisterDocumentScanViewModelProvider;
import ro.renriza.ppbaui.register.viewmodel.RegisterViewModel;
import ro.renriza.ppbaui.utils.ViewUtils;
import ro.renriza.ppbaui.views.CameraPermissionDeniedView;
import ro.renriza.ppbaui.views.DocumentScanPreviewView;

public class RegisterDocumentScanFragment extends RegisterBaseFragment {

    private final static String TAG = "RegisterDocumentScanFr";

    /**
     * Taken from the activity scope, so it is the instance the activity built with its own
     * factory, and it supplies the Ppba object used to build the scan view model.
     */
    private RegisterViewModel registerViewModel;
    private RegisterDocumentScanViewModel documentScanViewModel;

    /**
     * Set only when the provider future completes; it stays null until then, which is why
     * onDestroy checks it before unbinding.
     */
    @Nullable
    private ProcessCameraProvider cameraProvider;

    /**
     * Bound to the main looper so the delayed hide of the error banner touches the view on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until startCamera has built the use cases; onCaptureImageClick treats null as no camera
     * being ready.
     */
    @Nullable
    private ImageCapture imageCaptureUseCase;

    private DocumentScanPreviewView documentScanPreviewView;
    private CameraPermissionDeniedView cameraPermissionDeniedView;

    /**
     * The grant flag is ignored and the status is read again from the activity, so that a refusal
     * can be told apart as DENIED or PERMANENTLY_DENIED through the rationale check.
     */
    private final ActivityResultLauncher<String> permissionsRequest = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                PermissionStatus status = getCameraPermissionStatus(requireActivity());
                documentScanViewModel.changeCameraPermissionStatus(status);
            }
    );

    // Set the app settings page as a result contract.
    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The settings page can come back with either code, and in both cases the
                // permission may have changed, so both are handled the same way.
                if (result.getResultCode() == Activity.RESULT_OK
                        || result.getResultCode() == Activity.RESULT_CANCELED) {
                    // Try to open the camera. If still denied, nothing will change.
                    tryToStartCamera();
                }
            }
    );

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_create_account_document_scan, container, false);

        documentScanPreviewView = view.findViewById(R.id.documentScanPreviewView);
        cameraPermissionDeniedView = view.findViewById(R.id.permissionsDeniedView);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Activity-scoped lookup with no factory: it returns the RegisterViewModel the activity
        // created in onCreate rather than a new one.
        registerViewModel = new ViewModelProvider(requireActivity()).get(RegisterViewModel.class);

        RegisterDocumentScanViewModelProvider documentScanViewModelProvider = new RegisterDocumentScanViewModelProvider(
                registerViewModel.getPpba(), registerViewModel);
        // Scoped to this fragment, so the scan state and camera executor survive configuration
        // changes but are cleared when the fragment is removed.
        documentScanViewModel = new ViewModelProvider(this, documentScanViewModelProvider).get(RegisterDocumentScanViewModel.class);

        bindToViewModelChanges();

        documentScanPreviewView.setTakePhotoButtonOnCLickListener(v -> onCaptureImageClick());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview view must have a size before binding because startCamera reads its viewport
        // with requireNonNull; doing this on every resume also picks up permission changes made
        // while the app was in the background.
        ViewUtils.waitForLayout(documentScanPreviewView.getPreviewView(), this::tryToStartCamera);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the use cases bound through this provider; the null check covers a fragment
        // destroyed before the provider future completed.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    private void bindToViewModelChanges() {
        // Null statuses are skipped; every other status updates both views and, when GRANTED,
        // binds the camera again.
        documentScanViewModel.getCameraPermissionStatusLiveData().observe(getViewLifecycleOwner(), status -> {
            if (status != null) {
                onCameraPermissionStatusChanged(status);
            }
        });
        documentScanViewModel.getProcessingDocumentLiveData().observe(getViewLifecycleOwner(), show -> documentScanPreviewView.setProcessing(show));
        // A false value is ignored and keeps the user on this screen; only true returns to the
        // previous destination.
        documentScanViewModel.getFinishedLiveData().observe(getViewLifecycleOwner(), success -> {
            if (success) {
                findNavController().popBackStack();
            }
        });
        documentScanViewModel.getRegisterDocumentScanErrorLiveData().observe(getViewLifecycleOwner(), scanError -> {
            if (scanError != null) {
                // The message is upper-cased for the banner and hidden 2500 ms after the error is
                // observed; pressing the capture button also clears it at once.
                String message = getErrorTextForScanError(scanError).toUpperCase();
                documentScanPreviewView.showError(message);
                final long delay = 2500;
                mainHandler.postDelayed(() -> documentScanPreviewView.hideError(), delay);
            }
        });
    }

    private String getErrorTextForScanError(RegisterDocumentScanViewModel.ScanError scanError) {
        // Unsupported and expired documents get their own texts, and any other scan error falls
        // back to the generic try-again text.
        switch (scanError) {
            case DETECTED_DOCUMENT_UNSUPPORTED:
                return getString(R.string.txt_err_document_unsupported);
            case DETECTED_DOCUMENT_EXPIRED:
                return getString(R.string.txt_err_document_expired);
            default:
                return getString(R.string.txt_err_try_again);
        }
    }

    private void onCameraPermissionStatusChanged(PermissionStatus status) {
        // UNKNOWN hides both views while the first request is pending, DENIED offers to run the
        // system request again, and PERMANENTLY_DENIED sends the user to the app settings, because
        // the system dialog is no longer shown after a permanent refusal.
        switch (status) {
            case UNKNOWN:
                documentScanPreviewView.setVisibility(View.INVISIBLE);
                cameraPermissionDeniedView.setVisibility(View.INVISIBLE);
                break;
            case GRANTED:
                documentScanPreviewView.setVisibility(View.VISIBLE);
                cameraPermissionDeniedView.setVisibility(View.INVISIBLE);
                break;
            case DENIED:
                documentScanPreviewView.setVisibility(View.INVISIBLE);
                cameraPermissionDeniedView.setVisibility(View.VISIBLE);
                cameraPermissionDeniedView.setMessageText(R.string.txt_required_permissions_denied);
                cameraPermissionDeniedView.setButtonText(R.string.btn_title_retry);
                cameraPermissionDeniedView.setButtonOnClickListener(v ->
                        permissionsRequest.launch(Manifest.permission.CAMERA));
                break;
            case PERMANENTLY_DENIED:
                documentScanPreviewView.setVisibility(View.INVISIBLE);
                cameraPermissionDeniedView.setVisibility(View.VISIBLE);
                cameraPermissionDeniedView.setMessageText(R.string.txt_required_permissions_denied_permanently);
                cameraPermissionDeniedView.setButtonText(R.string.btn_title_open_application_settings);
                cameraPermissionDeniedView.setButtonOnClickListener(v -> openAppSettings());
                break;
        }
        // Each GRANTED status, including the one read again on every resume, starts the camera
        // anew; startCamera copes with this by unbinding before it binds.
        if (status == PermissionStatus.GRANTED) {
            startCamera();
        }
    }

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext());

        // The listener runs on the main executor because it touches the preview view and binds to
        // the lifecycle, which CameraX requires on the main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();

                Preview previewUseCase = new Preview.Builder().build();
                previewUseCase.setSurfaceProvider(documentScanPreviewView.getPreviewView().getSurfaceProvider());

                imageCaptureUseCase = new ImageCapture.Builder().build();

                // Sharing the preview view's viewport makes the captured image match the area the
                // user sees in the preview.
                UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                        .addUseCase(previewUseCase)
                        .addUseCase(imageCaptureUseCase)
                        .setViewPort(Objects.requireNonNull(documentScanPreviewView.getPreviewView().getViewPort()))
                        .build();

                if (cameraProvider != null) {
                    // Clearing earlier bindings first stops a repeated call from binding use cases
                    // twice; binding to the view lifecycle owner closes the camera when the view
                    // is destroyed.
                    cameraProvider.unbindAll();
                    cameraProvider.bindToLifecycle(getViewLifecycleOwner(), CameraSelector.DEFAULT_BACK_CAMERA, useCaseGroup);
                }
            } catch (ExecutionException | InterruptedException e) {
                // Only logged: imageCaptureUseCase keeps its earlier value, so if no camera was
                // ever bound a capture click just turns processing off again.
                Log.e(TAG, "CameraProvider initialization failed", e);
            }
        }, ContextCompat.getMainExecutor(requireContext()));
    }

    private void onCaptureImageClick() {
        // The spinner is shown and any old error removed before the capture starts; after that the
        // processing LiveData observer sets the spinner from the view model.
        documentScanPreviewView.setProcessing(true);
        documentScanPreviewView.hideError();

        if (imageCaptureUseCase != null) {
            // takePicture delivers the result to the callback on the view model's camera executor,
            // and the callback gets a RoiCalculator built from the rectangles on screen at the
            // moment of the click.
            imageCaptureUseCase.takePicture(documentScanViewModel.getCameraExecutor(),
                    documentScanViewModel.getImageCaptureCallback(getRoiCalculator()));
        } else {
            // No camera is bound yet, so no capture will end the processing state.
            documentScanPreviewView.setProcessing(false);
        }
    }

    /**
     * Built from the current bounds of the whole preview view and of the rectangular frame view,
     * so it reflects the layout at capture time.
     */
    private RoiCalculator getRoiCalculator() {
        return new RoiCalculator(
                ViewUtils.getRect(documentScanPreviewView.getPreviewView()),
                ViewUtils.getRect(documentScanPreviewView.getRectangularFrameView())
        );
    }

    private void tryToStartCamera() {
        // Before the first request, shouldShowRequestPermissionRationale also returns false, so
        // reading the status at that point would report PERMANENTLY_DENIED; an UNKNOWN status
        // therefore goes through the system request first.
        if (documentScanViewModel.getCameraPermissionStatusLiveData().getValue() == PermissionStatus.UNKNOWN) {
            permissionsRequest.launch(Manifest.permission.CAMERA);
        } else {
            Activity activity = getActivity();
            // With no activity attached, the status is left unchanged.
            if (activity != null) {
                PermissionStatus status = getCameraPermissionStatus(activity);
                documentScanViewModel.changeCameraPermissionStatus(status);
            }
        }
    }

    private void openAppSettings() {
        Activity activity = requireActivity();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens the details page of this app in the system settings.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);

        // Tracking the return result from the system app settings page.
        settingsLauncher.launch(intent);
    }

    private PermissionStatus getCameraPermissionStatus(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.GRANTED;
        } else {
            // When the permission is not granted, no rationale means permanent: after the user
            // chooses not to be asked again the system stops suggesting a rationale, while a plain
            // earlier refusal makes it return true.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                return PermissionStatus.PERMANENTLY_DENIED;
            } else {
                return PermissionStatus.DENIED;
            }
        }
    }

    @Override
    protected boolean askBeforePopBack() {
        // No confirmation is needed before popping back from this fragment.
        return false;
    }
}
