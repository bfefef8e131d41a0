/*
 * Runs a camera-based login screen. Each time the fragment resumes, it waits for the preview to be
 * laid out. If the permission status is still UNKNOWN it asks for the camera permission; otherwise
 * it re-reads the permission and pushes the status into the fragment-scoped
 * ContinuousLoginViewModel. An observer on that status switches between the camera view and the
 * permission-denied view, and on GRANTED binds a preview and an image-analysis use case to the
 * view lifecycle. Frames go to an analyzer built by the activity-scoped LoginViewModel. A login or
 * error from that analyzer is passed to the LoginViewModel, and the fragment then pops itself off
 * the navigation back stack.
 */
package ro.renriza.ppbaui.login.continuous;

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
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ro.renriza.ppbacore.PpbaLoginData;
import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbacore.login.ContinuousLoginAnalyzer;
import ro.renriza.ppbacore.login.LoginError;
import ro.renriza.ppbaui.BaseFragment;
import ro.renriza.ppbaui.CommonViewModel;
import ro.renriza.ppbaui.PermissionStatus;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.login.viewmodel.LoginViewModel;
import ro.renriza.ppbaui.utils.ViewUtils;
import ro.renriza.ppbaui.views.CameraPermissionDeniedView;

public class ContinuousLoginFragment extends BaseFragment {
    private static final String TAG = "ContinuousLoginFragment";
    /**
     * Both launchers are registered while the fragment is being constructed, as
     * registerForActivityResult requires. This callback ignores the granted flag and re-reads the
     * permission instead, so it can also tell DENIED apart from PERMANENTLY_DENIED.
     */
    private final ActivityResultLauncher<String> permissionsRequest = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isCameraPermissionGranted -> updateCameraPermissionStatus()
    );
    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Coming back from the settings screen with either result code runs the permission
                // check again. If the user enabled the camera there, this starts it.
                if (result.getResultCode() == Activity.RESULT_OK || result.getResultCode() == Activity.RESULT_CANCELED) {
                    tryToStartCamera();
                }
            }
    );

    private ContinuousLoginView continuousLoginView;
    private CameraPermissionDeniedView cameraPermissionDeniedView;
    private ContinuousLoginViewModel continuousLoginViewModel;
    private LoginViewModel loginViewModel;
    /**
     * Set asynchronously in startCamera, so it stays null until a provider has been obtained;
     * onDestroy checks for that.
     */
    private ProcessCameraProvider cameraProvider;
    /**
     * A single thread, so frames are analysed one at a time. It is shared by every bind and shut
     * down in onDestroy.
     */
    private final ExecutorService analysisExecutor = Executors.newFixedThreadPool(1);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_continuous_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        continuousLoginView = view.findViewById(R.id.continuousLoginView);
        cameraPermissionDeniedView = view.findViewById(R.id.cameraPermissionDeniedView);
        // Scoped to the activity, so this fragment shares the LoginViewModel instance held by its
        // host activity.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        // Scoped to this fragment and built through its own factory; it holds only the camera
        // permission status.
        continuousLoginViewModel = new ViewModelProvider(this, new ContinuousLoginViewModelProvider()).get(ContinuousLoginViewModel.class);

        // Also activity-scoped; it is used here only to read the library version shown in both
        // child views.
        CommonViewModel commonViewModel = new ViewModelProvider(requireActivity()).get(CommonViewModel.class);

        SemanticVersion libraryVersion = commonViewModel.getLibraryVersion();
        continuousLoginView.setLibraryVersion(libraryVersion);
        cameraPermissionDeniedView.setLibraryVersion(libraryVersion);

        bindToViewModelChanges();
    }

    /**
     * Starting waits for the preview's layout. The analysis target resolution is taken from the
     * preview's width and height, and startCamera does nothing until the preview can supply a
     * viewport.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resuming the camera processing after coming back to the app
        // or after accepting/declining permissions.
        ViewUtils.waitForLayout(continuousLoginView.getPreviewView(), this::tryToStartCamera);
    }

    @Override
    public void onPause() {
        // Clears the keep-screen-on flag that startCamera sets, so it does not outlive this
        // fragment's resumed state.
        super.onPause();
        // Allow the screen to turn off again outside this fragment.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when no camera provider was ever obtained; otherwise every use case bound by
        // startCamera is released.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        analysisExecutor.shutdown();
    }

    private void bindToViewModelChanges() {
        // Tied to the view lifecycle, so updates stop when the view is destroyed; null values are
        // skipped.
        continuousLoginViewModel.getCameraPermissionStatus().observe(getViewLifecycleOwner(), status -> {
            if (status == null) {
                return;
            }

            onCameraPermissionStatusChanged(status);
        });
    }

    private void openAppSettings() {
        Activity activity = requireActivity();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's own details page; the result comes back through
        // settingsLauncher.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        settingsLauncher.launch(intent);
    }

    /**
     * If needed, shows the consent screen. If the user has already approved Camera
     * permissions, starts the camera stream.
     */
    private void tryToStartCamera() {
        if (continuousLoginViewModel.getCameraPermissionStatus().getValue() == PermissionStatus.UNKNOWN) {
            // This is the initial status, ask for the permission.
            permissionsRequest.launch(Manifest.permission.CAMERA);
        } else {
            // If the user has already accepted or declined the permissions, do not show
            // them a consent.
            updateCameraPermissionStatus();
        }
    }

    private void updateCameraPermissionStatus() {
        // The permission callback can arrive when no activity is attached; the status is then left
        // unchanged.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        PermissionStatus status = getCameraPermissionStatus(activity);
        continuousLoginViewModel.changeCameraPermissionStatus(status);
    }

    private PermissionStatus getCameraPermissionStatus(Activity activity) {
        // The checks run in order: granted means GRANTED. Otherwise, no rationale to show is
        // treated as PERMANENTLY_DENIED, and a rationale to show means DENIED.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.GRANTED;
        }

        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            // User has selected "Deny" and also "Never ask again" in permissions dialog.
            return PermissionStatus.PERMANENTLY_DENIED;
        }

        // User can be asked for permissions again.
        return PermissionStatus.DENIED;
    }

    private void onCameraPermissionStatusChanged(PermissionStatus permissionStatus) {
        // Each status shows at most one of the two views, and UNKNOWN hides both. In the DENIED
        // case the button asks for the permission again; in the PERMANENTLY_DENIED case it opens
        // app settings, since the system dialog no longer appears.
        switch (permissionStatus) {
            case UNKNOWN:
                continuousLoginView.setVisibility(View.INVISIBLE);
                cameraPermissionDeniedView.setVisibility(View.INVISIBLE);
                break;
            case GRANTED:
                continuousLoginView.setVisibility(View.VISIBLE);
                cameraPermissionDeniedView.setVisibility(View.INVISIBLE);
                break;
            case DENIED:
                continuousLoginView.setVisibility(View.INVISIBLE);
                cameraPermissionDeniedView.setVisibility(View.VISIBLE);
                cameraPermissionDeniedView.setMessageText(R.string.txt_required_permissions_denied);
                cameraPermissionDeniedView.setButtonText(R.string.btn_title_retry);
                cameraPermissionDeniedView.setButtonOnClickListener(view -> permissionsRequest.launch(Manifest.permission.CAMERA));
                break;
            case PERMANENTLY_DENIED:
                continuousLoginView.setVisibility(View.INVISIBLE);
                cameraPermissionDeniedView.setVisibility(View.VISIBLE);
                cameraPermissionDeniedView.setMessageText(R.string.txt_required_permissions_denied_permanently);
                cameraPermissionDeniedView.setButtonText(R.string.btn_title_open_application_settings);
                cameraPermissionDeniedView.setButtonOnClickListener(view -> openAppSettings());
                break;
        }

        // This runs on every GRANTED emission, including after each resume; startCamera unbinds
        // first, so a repeated call replaces the earlier binding.
        if (permissionStatus == PermissionStatus.GRANTED) {
            // Start the camera if the consent has been already granted.
            startCamera();
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext());
        // The listener runs on the main executor, so the window flag and the preview view are
        // touched on the main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                if (cameraProvider == null) {
                    return;
                }
                ViewPort viewPort = continuousLoginView.getPreviewView().getViewPort();
                // A preview that has not been laid out has no viewport. The camera is then left
                // unbound and the screen flag is not set.
                if (viewPort == null) {
                    return;
                }

                // Keep the screen on while the camera is running.
                requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                UseCaseGroup.Builder builder = new UseCaseGroup.Builder();
                // Putting both use cases in one group with the preview's viewport gives them the
                // same field of view.
                builder.setViewPort(viewPort);

                Preview previewUseCase = new Preview.Builder().build();
                previewUseCase.setSurfaceProvider(continuousLoginView.getPreviewView().getSurfaceProvider());
                builder.addUseCase(previewUseCase);

                ImageAnalysis imageAnalysisUseCase = createImageAnalysisUseCase();
                builder.addUseCase(imageAnalysisUseCase);

                UseCaseGroup useCaseGroup = builder.build();
                // Prefers the front camera and falls back to the back camera when there is no
                // front one. If the lookup throws, the front selector is kept.
                CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
                try {
                    if (!cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                        cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                    }
                } catch (CameraInfoUnavailableException e) {
                    e.printStackTrace();
                }
                cameraProvider.unbindAll();
                // Binding to the view lifecycle owner stops the camera when the fragment's view is
                // destroyed.
                cameraProvider.bindToLifecycle(getViewLifecycleOwner(), cameraSelector, useCaseGroup);
            } catch (ExecutionException | InterruptedException e) {
                // A failed provider future is only logged; the camera stays unbound and the status
                // views are left unchanged.
                Log.e(TAG, "CameraProvider initialization failed", e);
            }
        }, ContextCompat.getMainExecutor(requireContext()));
    }

    private void finishWithLoginData(PpbaLoginData loginData) {
        // The result is stored in the shared LoginViewModel before the pop, so it is already there
        // when this fragment leaves the back stack.
        loginViewModel.didLoginWithPpba(loginData);
        findNavController().popBackStack();
    }

    private void finishWithError(LoginError error) {
        loginViewModel.reportError(error);
        findNavController().popBackStack();
    }

    private ImageAnalysis createImageAnalysisUseCase() {
        // The target resolution equals the preview's pixel size; for example, a 1080 by 1920
        // preview requests 1080 by 1920 frames. An unmeasured preview would give 0 by 0.
        Size targetResolution = new Size(continuousLoginView.getPreviewView().getWidth(),
                continuousLoginView.getPreviewView().getHeight());
        ImageAnalysis.Builder imageAnalysisBuilder = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(targetResolution);

        ImageAnalysis imageAnalysis = imageAnalysisBuilder.build();
        // Each bind creates a new analyzer, and its observers are attached to the view lifecycle.
        ContinuousLoginAnalyzer analyzer = loginViewModel.createContinuousLoginAnalyzer();
        analyzer.getLoginLiveData().observe(getViewLifecycleOwner(), loginData -> {
            if (loginData == null) {
                return;
            }

            finishWithLoginData(loginData);
        });
        analyzer.getErrorLiveData().observe(getViewLifecycleOwner(), error -> {
            if (error == null) {
                return;
            }

            finishWithError(error);
        });
        analyzer.getNormalizedRemainingTimePercent().observe(getViewLifecycleOwner(), percent -> {
            // The analyzer reports a fraction, which the view scales by 100.
            continuousLoginView.setProgressBarPercent(percent);
        });

        // A single thread means frames are analysed one at a time. Every bind shares the one
        // executor, which is shut down with the fragment.
        imageAnalysis.setAnalyzer(analysisExecutor, analyzer);
        return imageAnalysis;
    }
}
