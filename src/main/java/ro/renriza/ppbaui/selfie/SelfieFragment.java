/*
 * Shows a camera preview for one face photo, picks the guide arrow and text from the navigation
 * argument, and hands the captured photo or error to an activity-scoped view model before popping
 * back. On resume, once the preview is laid out, tryToStartCamera asks for or re-reads the camera
 * permission. The fragment's view model holds that status and drives which view is visible. When
 * the status is GRANTED, startCamera binds preview, capture and face-analysis use cases. A shutter
 * tap lights a screen flash, starts a capture and unbinds analysis. The captured-photo observer
 * turns the flash off and forwards the result. startCamera sets cameraProvider, imageCapture and
 * faceImageAnalysis, which takePicture and onDestroy later read.
 */
package ro.renriza.ppbaui.selfie;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import ro.renriza.ppbacore.RoiCalculator;
import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbaui.BaseFragment;
import ro.renriza.ppbaui.CommonViewModel;
import ro.renriza.ppbaui.PermissionStatus;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.register.viewmodel.RegisterViewModel;
import ro.renriza.ppbaui.selfie.viewmodel.SelfieViewModel;
import ro.renriza.ppbaui.selfie.viewmodel.SelfieViewModelProvider;
import ro.renriza.ppbaui.selfie.views.SelfiePreviewView;
import ro.renriza.ppbaui.utils.ViewUtils;
import ro.renriza.ppbaui.views.CameraPermissionDeniedView;

public class SelfieFragment extends BaseFragment {
    private static final String TAG = "LoginSelfieFragment";
    private SelfiePreviewView selfiePreviewView;
    private CameraPermissionDeniedView cameraPermissionDeniedView;
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    private ImageAnalysis faceImageAnalysis;
    private SelfieViewModel selfieViewModel;

    /**
     * Registered when the field is initialised, because result launchers must exist before the
     * fragment is created. The granted flag is ignored; the status is read again so a refusal can
     * be told apart as DENIED or PERMANENTLY_DENIED.
     */
    private final ActivityResultLauncher<String> permissionsRequest =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> updateCameraPermissionStatus());

    private final ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Both result codes re-run the permission check, so a permission granted in the
                // settings screen is picked up whichever code comes back.
                if (result.getResultCode() == Activity.RESULT_OK ||
                        result.getResultCode() == Activity.RESULT_CANCELED) {
                    tryToStartCamera();
                }
            });

    /**
     * The first tap clears this flag, so later taps return early and cannot start a second
     * capture.
     */
    private boolean takePhotoButtonEnabled = true;

    /**
     * Starts as the window's "no brightness override" value, so restoring before any maximize
     * leaves the system brightness in charge.
     */
    private float previousBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfie, container, false);
        selfiePreviewView = view.findViewById(R.id.selfiePreviewView);
        cameraPermissionDeniedView = view.findViewById(R.id.cameraPermissionDeniedView);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // fromBundle throws IllegalArgumentException when photoType is absent, so this screen must
        // be navigated to with that argument.
        SelfieFragmentArgs fragmentArgs = SelfieFragmentArgs.fromBundle(getArguments());

        // The arrow points opposite to the side in the type's name. For example, LEFT_SIDE shows
        // the RIGHT arrow with the "rotate right" text, and PORTRAIT hides both.
        switch (fragmentArgs.getPhotoType()) {
            case PORTRAIT:
                selfiePreviewView.hideAllArrows();
                selfiePreviewView.hideGuideText();
                break;
            case LEFT_SIDE:
                selfiePreviewView.showArrow(SelfiePreviewView.Arrow.RIGHT);
                selfiePreviewView.showGuideText(getString(R.string.txt_selfie_rotate_right));
                break;
            case RIGHT_SIDE:
                selfiePreviewView.showArrow(SelfiePreviewView.Arrow.LEFT);
                selfiePreviewView.showGuideText(getString(R.string.txt_selfie_rotate_left));
                break;
            case FROM_ABOVE:
                selfiePreviewView.showArrow(SelfiePreviewView.Arrow.DOWN);
                selfiePreviewView.showGuideText(getString(R.string.txt_selfie_tilt_down));
                break;
            case FROM_BELOW:
                selfiePreviewView.showArrow(SelfiePreviewView.Arrow.UP);
                selfiePreviewView.showGuideText(getString(R.string.txt_selfie_tilt_up));
                break;
        }

        selfiePreviewView.setTakePhotoOnClickListener(v -> takePicture());
        // CommonViewModel is scoped to the activity, so its Ppba and library version are shared.
        // SelfieViewModel is scoped to this fragment and built by a factory that carries that
        // Ppba.
        CommonViewModel commonViewModel = new ViewModelProvider(requireActivity()).get(CommonViewModel.class);
        selfieViewModel = new ViewModelProvider(this, new SelfieViewModelProvider(commonViewModel.getPpba())).get(SelfieViewModel.class);
        SemanticVersion libraryVersion = commonViewModel.getLibraryVersion();
        selfiePreviewView.setLibraryVersion(libraryVersion);
        cameraPermissionDeniedView.setLibraryVersion(libraryVersion);
        bindToViewModelChanges();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Deferred until layout because startCamera reads the preview's width, height and view
        // port, and returns early while the view port is null.
        ViewUtils.waitForLayout(selfiePreviewView.getPreviewView(), this::tryToStartCamera);

        // Prevents device goes to sleep mode while on this screen
        if (getActivity() != null) {
            // Set here and cleared in onPause, so the screen stays on only while this fragment is
            // resumed.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Return device to normal behaviour
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cameraProvider is still null if the provider future never completed, so there is nothing
        // to release.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    private void bindToViewModelChanges() {
        // All observers use the view lifecycle, so they stop delivering values once the view is
        // destroyed.
        selfieViewModel.getCameraPermissionStatus().observe(getViewLifecycleOwner(), this::onCameraPermissionStatusChanged);
        selfieViewModel.getError().observe(getViewLifecycleOwner(), photoError -> {
            if (photoError == null) {
                return;
            }
            getFacePhotoConsumer().consumeFacePhotoError(photoError);
        });
        selfieViewModel.getFacePhotoCaptured().observe(getViewLifecycleOwner(), bitmap -> {
            // The flash is switched off before the null check, so brightness and the overlay are
            // restored even when no bitmap arrives.
            turnOffFlash();

            if (bitmap == null) {
                return;
            }

            // Navigation needs a view to find the controller. Once the view is gone the photo is
            // not forwarded.
            View view = getView();
            if (view == null) {
                return;
            }

            // The photo is handed over before popBackStack, so it is stored before this screen
            // leaves.
            getFacePhotoConsumer().consumeFacePhoto(bitmap);
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack();
        });
        selfieViewModel.getFaceDetectedLiveData().observe(getViewLifecycleOwner(), faceDetected -> selfiePreviewView.setFaceDetected(faceDetected));
    }

    private FacePhotoConsumer getFacePhotoConsumer() {
        // The consumer is RegisterViewModel scoped to the activity, so it outlives this fragment
        // after the pop.
        return new ViewModelProvider(requireActivity()).get(RegisterViewModel.class);
    }

    @SuppressWarnings("InlinedApi")
    private void openAppSettings() {
        final Activity activity = requireActivity();
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI makes the settings screen open this app's details page. Its result
        // returns to settingsLauncher.
        final Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        settingsLauncher.launch(intent);
    }

    private void onCameraPermissionStatusChanged(PermissionStatus permissionStatus) {
        // Each case sets both views' visibility. UNKNOWN hides both while a request is pending.
        // With DENIED the button asks again. With PERMANENTLY_DENIED the system would not show the
        // dialog again, so the button opens app settings instead.
        switch (permissionStatus) {
            case UNKNOWN:
                selfiePreviewView.setVisibility(View.INVISIBLE);
                cameraPermissionDeniedView.setVisibility(View.INVISIBLE);
                break;
            case GRANTED:
                selfiePreviewView.setVisibility(View.VISIBLE);
                cameraPermissionDeniedView.setVisibility(View.INVISIBLE);
                break;
            case DENIED:
                selfiePreviewView.setVisibility(View.INVISIBLE);
                cameraPermissionDeniedView.setVisibility(View.VISIBLE);
                cameraPermissionDeniedView.setMessageText(R.string.txt_required_permissions_denied);
                cameraPermissionDeniedView.setButtonText(R.string.btn_title_retry);
                cameraPermissionDeniedView.setButtonOnClickListener(v -> permissionsRequest.launch(Manifest.permission.CAMERA));
                break;
            case PERMANENTLY_DENIED:
                selfiePreviewView.setVisibility(View.INVISIBLE);
                cameraPermissionDeniedView.setVisibility(View.VISIBLE);
                cameraPermissionDeniedView.setMessageText(R.string.txt_required_permissions_denied_permanently);
                cameraPermissionDeniedView.setButtonText(R.string.btn_title_open_application_settings);
                cameraPermissionDeniedView.setButtonOnClickListener(v -> openAppSettings());
                break;
        }

        // Runs for each GRANTED value delivered. That is safe to repeat because startCamera
        // unbinds everything before binding.
        if (permissionStatus == PermissionStatus.GRANTED) {
            startCamera();
        }
    }

    private void tryToStartCamera() {
        // UNKNOWN means the permission has not been checked yet, so the system dialog is shown.
        // Any other status is read again, because it may have changed in settings while paused.
        if (selfieViewModel.getCameraPermissionStatus().getValue() == PermissionStatus.UNKNOWN) {
            permissionsRequest.launch(Manifest.permission.CAMERA);
        } else {
            updateCameraPermissionStatus();
        }
    }

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture
                = ProcessCameraProvider.getInstance(requireContext());
        // The listener runs on the main executor because it reads views and binds to the view
        // lifecycle owner.
        cameraProviderFuture.addListener(() -> {
            try {
                final ViewPort viewPort = selfiePreviewView.getPreviewView().getViewPort();

                // A null view port means the preview is not laid out yet. The camera is then left
                // unbound until the next start attempt.
                if (viewPort == null) {
                    return;
                }

                cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(selfiePreviewView.getPreviewView().getSurfaceProvider());

                imageCapture = new ImageCapture.Builder().build();

                // The target resolution follows the preview's size; for example, a 1080x1920
                // preview asks for frames near that size. KEEP_ONLY_LATEST drops frames while the
                // analyzer still holds one, since it closes each frame only after the face crop
                // finishes.
                faceImageAnalysis = new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(
                                selfiePreviewView.getPreviewView().getWidth(),
                                selfiePreviewView.getPreviewView().getHeight()))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                // The analyzer gets a RoiCalculator built from the current preview and face guide
                // bounds, so each frame is cropped to the guide region.
                faceImageAnalysis.setAnalyzer(selfieViewModel.getCameraExecutor(),
                        selfieViewModel.getFaceAnalyzer(getRoiCalculator()));

                // The shared view port makes preview, capture and analysis crop to the same
                // visible area.
                UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                        .addUseCase(preview)
                        .addUseCase(imageCapture)
                        .addUseCase(faceImageAnalysis)
                        .setViewPort(viewPort)
                        .build();

                if (cameraProvider != null) {
                    // The front camera is preferred, with the back camera as a fallback. If camera
                    // info is unavailable, the selection stays on the front camera.
                    CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;

                    try {
                        if (!cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                            cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                        }
                    } catch (CameraInfoUnavailableException cameraInfoUnavailableException) {
                        cameraInfoUnavailableException.printStackTrace();
                    }

                    // Unbinding first keeps repeated start calls from stacking use cases on the
                    // same lifecycle.
                    cameraProvider.unbindAll();
                    cameraProvider.bindToLifecycle(getViewLifecycleOwner(),
                            cameraSelector,
                            useCaseGroup);
                }
            } catch (ExecutionException | InterruptedException e) {
                // If getting the provider fails, the error is only logged and no use case is
                // bound.
                Log.e(TAG, "CameraProvider initialization failed", e);
            }
        }, ContextCompat.getMainExecutor(requireContext()));
    }

    private void takePicture() {
        if (!takePhotoButtonEnabled) {
            return;
        }

        // The flag is cleared before the null check, so a tap that arrives before the camera has
        // started also disables later taps.
        takePhotoButtonEnabled = false;

        if (imageCapture != null) {
            // The flash starts before the capture so the lit screen is part of the photo. The
            // result comes back through the view model's capture callback and its LiveData.
            turnOnFlash();
            imageCapture.takePicture(selfieViewModel.getCameraExecutor(),
                    selfieViewModel.getImageCaptureCallback());
        }

        if (faceImageAnalysis != null && cameraProvider != null) {
            // Analysis is unbound so face detection stops feeding new frames once a photo has been
            // requested.
            cameraProvider.unbind(faceImageAnalysis);
        }
    }

    private void updateCameraPermissionStatus() {
        final Activity activity = getActivity();
        if (activity != null) {
            PermissionStatus permissionStatus = getCameraPermissionStatus(activity);
            selfieViewModel.changeCameraPermissionStatus(permissionStatus);
        }
    }

    private PermissionStatus getCameraPermissionStatus(Activity activity) {
        // The check returns three results. Granted gives GRANTED. Not granted with no rationale
        // gives PERMANENTLY_DENIED. Otherwise the result is DENIED. No rationale is also the
        // answer before the first request, which is why tryToStartCamera requests first while the
        // status is UNKNOWN.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.GRANTED;
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.CAMERA)) {
            return PermissionStatus.PERMANENTLY_DENIED;
        }
        return PermissionStatus.DENIED;
    }

    /**
     * Set screen brightness to its maximum, remembering the previous value.
     */
    private void maximizeScreenBrightness() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The current brightness is saved so restoreScreenBrightness can put it back.
            // BRIGHTNESS_OVERRIDE_FULL then forces maximum brightness for this window only.
            previousBrightness = layoutParams.screenBrightness;
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            window.setAttributes(layoutParams);
        }
    }

    private void restoreScreenBrightness() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = previousBrightness;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Switch on the screen flash: shows the flash overlay and maximizes brightness.
     */
    private void turnOnFlash() {
        selfiePreviewView.setFlashVisibility(true);
        maximizeScreenBrightness();
    }

    /**
     * Switch off the screen flash: restores brightness and hides the flash overlay.
     */
    private void turnOffFlash() {
        // Brightness is restored before the overlay is hidden.
        restoreScreenBrightness();
        selfiePreviewView.setFlashVisibility(false);
    }

    private RoiCalculator getRoiCalculator() {
        // Built during startCamera, after layout, so the preview and face guide rectangles have
        // real bounds.
        return new RoiCalculator(ViewUtils.getRect(selfiePreviewView.getPreviewView()),
                ViewUtils.getRect(selfiePreviewView.getFaceGuide()));
    }
}
