/*
 * Shows a live back-camera preview once camera permission is granted, and offers a retry or an
 * app-settings shortcut when it is not. Permission state lives in a fragment-scoped
 * QrScannerViewModel. On each resume, tryToStartCamera either requests the permission, when the
 * stored status is UNKNOWN, or re-reads the current status and stores it. The view-lifecycle
 * observer then redraws the preview and the denied panel for that status, and on GRANTED it binds
 * a Preview-only use case group to the back camera.
 */
package ro.renriza.ppbaui.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import ro.renriza.ppbaui.BaseFragment;
import ro.renriza.ppbaui.PermissionStatus;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.qrscanner.viewmodel.QrScannerViewModel;
import ro.renriza.ppbaui.qrscanner.viewmodel.QrScannerViewModelProvider;
import ro.renriza.ppbaui.utils.ViewUtils;

public class QrScannerFragment extends BaseFragment {
    private static final String TAG = "QrScannerFragment";

    private PreviewView previewView;
    private View permissionsDeniedView;
    private Button permissionsDeniedRetryButton;
    private TextView permissionsDeniedLabel;

    /**
     * Assigned inside the startCamera listener once the provider future completes.
     */
    private ProcessCameraProvider cameraProvider;

    private QrScannerViewModel qrScannerViewModel;


    /**
     * Launchers must be registered before the fragment is created, hence field initializers. The
     * callback ignores isGranted and re-derives the status so it can tell DENIED from
     * PERMANENTLY_DENIED.
     */
    private final ActivityResultLauncher<String> permissionsRequest = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                PermissionStatus permissionStatus = getCameraPermissionStatus(requireActivity());
                qrScannerViewModel.changeCameraPermissionStatus(permissionStatus);
            }
    );

    /**
     * Returning from settings with either code re-checks the permission, since the user may have
     * changed it there; other result codes are ignored.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK || result.getResultCode() == Activity.RESULT_CANCELED) {
                    tryToStartCamera();
                }
            }
    );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View qrScannerView = inflater.inflate(R.layout.fragment_qrscanner, container, false);
        previewView = qrScannerView.findViewById(R.id.previewView);
        permissionsDeniedView = qrScannerView.findViewById(R.id.permissionsDeniedView);
        permissionsDeniedRetryButton = qrScannerView.findViewById(R.id.retryButton);
        permissionsDeniedLabel = qrScannerView.findViewById(R.id.messageLabel);
        return qrScannerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to this fragment, so the stored permission status survives configuration changes.
        qrScannerViewModel = new ViewModelProvider(this, new QrScannerViewModelProvider()).get(QrScannerViewModel.class);

        bindToViewModelChanges();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a permission change made elsewhere, such as in app settings, is
        // picked up when the fragment returns.
        ViewUtils.waitForLayout(previewView, this::tryToStartCamera);
    }

    private void bindToViewModelChanges() {
        // The view lifecycle owner drops the observer when the view is destroyed, so no update
        // reaches views from an old layout; null values are skipped.
        qrScannerViewModel.getCameraPermissionStatusLiveData().observe(getViewLifecycleOwner(), permissionStatus -> {
            if (permissionStatus != null) {
                onCameraPermissionStatusChanged(permissionStatus);
            }
        });
    }

    private void onCameraPermissionStatusChanged(@NonNull PermissionStatus permissionStatus) {
        // UNKNOWN matches no case, so the views keep whatever visibility they already have.
        switch (permissionStatus) {
            case GRANTED:
                previewView.setVisibility(View.VISIBLE);
                permissionsDeniedView.setVisibility(View.INVISIBLE);
                break;

            case DENIED:
                previewView.setVisibility(View.INVISIBLE);
                permissionsDeniedView.setVisibility(View.VISIBLE);
                permissionsDeniedLabel.setText(R.string.txt_required_permissions_denied);
                permissionsDeniedRetryButton.setText(R.string.btn_title_retry);
                // The system prompt can still appear after a plain denial, so retry asks again and
                // the result callback updates the status.
                permissionsDeniedRetryButton.setOnClickListener((v) -> permissionsRequest.launch(Manifest.permission.CAMERA));
                break;

            case PERMANENTLY_DENIED:
                previewView.setVisibility(View.INVISIBLE);
                permissionsDeniedView.setVisibility(View.VISIBLE);
                permissionsDeniedLabel.setText(R.string.txt_required_permissions_denied_permanently);
                permissionsDeniedRetryButton.setText(R.string.btn_title_open_application_settings);
                // After a permanent denial the prompt no longer shows, so the button sends the
                // user to the app's settings screen instead.
                permissionsDeniedRetryButton.setOnClickListener((v) -> openAppSettings());
                break;
        }

        // Called on every GRANTED emission; startCamera unbinds everything first, so repeated
        // grants rebind instead of stacking use cases.
        if (permissionStatus == PermissionStatus.GRANTED) {
            startCamera();
        }
    }

    private void openAppSettings() {
        Activity activity = requireActivity();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        settingsLauncher.launch(intent);
    }

    private void tryToStartCamera() {
        // Requesting first while UNKNOWN means the rationale check in getCameraPermissionStatus is
        // reached only after a request has happened. Otherwise a never-asked permission would read
        // as PERMANENTLY_DENIED.
        if (qrScannerViewModel.getCameraPermissionStatusLiveData().getValue() == PermissionStatus.UNKNOWN) {
            permissionsRequest.launch(Manifest.permission.CAMERA);
        } else {
            FragmentActivity activity = getActivity();
            // When the fragment is detached there is no activity, and the status is left
            // unchanged.
            if (activity != null) {
                PermissionStatus permissionStatus = getCameraPermissionStatus(activity);
                qrScannerViewModel.changeCameraPermissionStatus(permissionStatus);
            }
        }
    }

    private void startCamera() {
        // requireContext throws if the fragment is not attached at this point.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext());

        // if the ViewPort is null then there is no point in binding the camera preview
        cameraProviderFuture.addListener(() -> {
            try {
                ViewPort viewPort = previewView.getViewPort();
                // Nothing retries here; the next resume or GRANTED emission calls startCamera
                // again.
                if (viewPort == null) {
                    return;
                }

                // get() returns at once because the listener only runs after the future has
                // completed.
                cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder()
                        .build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Setting the view port makes the preview crop match the area the PreviewView
                // actually shows.
                UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                        .addUseCase(preview)
                        .setViewPort(viewPort)
                        .build();

                if (cameraProvider != null) {
                    // unbindAll keeps a single bound group; tying the group to the view lifecycle
                    // owner closes the camera when the view is destroyed.
                    cameraProvider.unbindAll();
                    cameraProvider.bindToLifecycle(getViewLifecycleOwner(), CameraSelector.DEFAULT_BACK_CAMERA, useCaseGroup);
                }
            } catch (ExecutionException | InterruptedException e) {
                // Failure is only logged, leaving the preview blank with no status change.
                Log.e(TAG, "CameraProvider initialization failed", e);
            }
        }, ContextCompat.getMainExecutor(requireContext()));
    }

    private PermissionStatus getCameraPermissionStatus(@NonNull Activity activity) {
        String permission = Manifest.permission.CAMERA;

        // A granted permission short-circuits before the rationale check, so GRANTED never depends
        // on it.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.GRANTED;
        }

        // Android is weird, and:
        // - shouldShowRequestPermissionRationale() returns true if the user denied the permission
        // - shouldShowRequestPermissionRationale() returns false if the user denied the permission "permanently"
        //   or the user never denied the permission

        // the status is only checked here once the permission has been requested at least once,
        // so whenever shouldShowRequestPermissionRationale() returns false it means that the
        // permission has been permanently denied

        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // Example: if the user ticks "don't ask again" and denies, the rationale is false and
            // this returns PERMANENTLY_DENIED, so the denied panel shows the settings shortcut.
            return PermissionStatus.PERMANENTLY_DENIED;
        }

        // Rationale is true after an ordinary denial, so the retry button can prompt again.
        return PermissionStatus.DENIED;
    }
}
