package ro.renriza.ppbaui.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import ro.renriza.ppbacore.PpbaConfig;
import ro.renriza.ppbacore.QrCodeAnalyzer;
import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbaui.PermissionStatus;
import ro.renriza.ppbaui.PpbaBaseActivity;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.qrscanner.viewmodel.QrScannerViewModel;
import ro.renriza.ppbaui.qrscanner.viewmodel.QrScannerViewModelProvider;
import ro.renriza.ppbaui.utils.ViewUtils;

/**
 * The PpbaQrScannerActivity activity is responsible for displaying a camera preview, scanning the QR code and
 * giving it back to the caller.
 */
public class PpbaQrScannerActivity extends PpbaBaseActivity implements QrCodeAnalyzer.QrCodeListener {
    private static final String TAG = "PpbaQrScannerActivity";

    /**
     * The same keys are used for writing and reading, in createIntent/getConfigFromIntent and
     * createResultIntent/parseResult.
     */
    private static final String QR_SCANNER_RESULT_KEY = "qrScannerResultKey";
    private static final String CONFIG_KEY = "ppbaConfig";

    private PreviewView previewView;
    private TextView libraryVersionLabel;
    private View permissionsDeniedView;
    private Button permissionsDeniedRetryButton;
    private TextView permissionsDeniedLabel;

    private ProcessCameraProvider cameraProvider;
    /**
     * Created with this activity as its listener, so detected codes arrive in onQrCodeScanned.
     */
    private final QrCodeAnalyzer qrCodeAnalyzer = new QrCodeAnalyzer(this);

    private QrScannerViewModel qrScannerViewModel;

    /**
     * Activity contract that returns a scan result or null.
     */
    public static class ResultContract extends ActivityResultContract<ResultContract.Input, String> {
        public static class Input {
            private final PpbaConfig ppbaConfig;
            private final SemanticVersion libraryVersion;

            public Input(@NonNull PpbaConfig ppbaConfig, @NonNull SemanticVersion libraryVersion) {
                this.ppbaConfig = ppbaConfig;
                this.libraryVersion = libraryVersion;
            }
        }

        @Override
        public Intent createIntent(@NonNull Context context, @NonNull Input input) {
            // Only ppbaConfig goes into the intent. The version shown on screen is read back from
            // that config in onCreate.
            return PpbaQrScannerActivity.createIntent(context, input.ppbaConfig);
        }

        @Override
        public String parseResult(int resultCode, @Nullable Intent result) {
            // With no result intent, for example when the user backs out, the result is null. The
            // result code is not checked, so an intent without the key also gives null.
            if (result != null) {
                return PpbaQrScannerActivity.parseResult(result);
            }
            return null;
        }
    }

    /**
     * Starts the activity for which the result will be the QR code that has been scanned. The result will be null if
     * anything went wrong.
     *
     * @param activity    That will receive the result
     * @param ppbaConfig  bundling the extra parameters which are introduced by the activity
     * @param requestCode This must be greater or equal to 0; specifying an action id to
     *                    identify the result.
     */
    public static void startWithResult(@NonNull Activity activity, PpbaConfig ppbaConfig, int requestCode) {
        activity.startActivityForResult(createIntent(activity, ppbaConfig), requestCode);
    }

    /**
     * Creates an intent for starting the QR Scanner activity.
     *
     * @param context   The current context
     * @param config    The QR Scanner configuration which has specific customization data
     * @return the created intent
     */
    public static Intent createIntent(@NonNull Context context, PpbaConfig config) {
        Intent intent = new Intent(context, PpbaQrScannerActivity.class);
        // Stored as a Parcelable. getConfigFromIntent reads it back under the same key.
        intent.putExtra(CONFIG_KEY, config);

        return intent;
    }

    /**
     * Retrieves the result of a scanned QR code.
     *
     * @param data - the returned result from SDK library
     */
    public static String parseResult(Intent data) {
        return data.getStringExtra(QR_SCANNER_RESULT_KEY);
    }

    /**
     * Creates an intent holding a QR Scanner result.
     *
     * @param result that was returned from the scanner
     * @return the created intent
     */
    public static Intent createResultIntent(String result) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(QR_SCANNER_RESULT_KEY, result);

        return resultIntent;
    }

    /**
     * Parses the configuration objects from a provided intent. Throws if the intent has no configuration.
     *
     * @param intent that will have the data
     * @return a configuration object
     */
    private static PpbaConfig getConfigFromIntent(@NonNull Intent intent) {
        PpbaConfig config = intent.getParcelableExtra(CONFIG_KEY);
        if (config == null) {
            // Called from onCreate, so an activity started without createIntent stops here instead
            // of scanning with no configuration.
            throw new IllegalStateException("PpbaConfig not found in intent");
        }

        return config;
    }

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity is started. The granted flag is ignored and the status is
     * re-read, so a refusal is split into DENIED or PERMANENTLY_DENIED by the rationale check.
     */
    private final ActivityResultLauncher<String> permissionsRequest = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                PermissionStatus permissionStatus = getCameraPermissionStatus(this);
                qrScannerViewModel.changeCameraPermissionStatus(permissionStatus);
            }
    );

    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Either result code leads to a re-check, because the user may have changed the
                // permission in settings.
                if (result.getResultCode() == RESULT_OK || result.getResultCode() == RESULT_CANCELED) {
                    tryToStartCamera();
                }
            }
    );

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ppba_qrscanner);

        previewView = findViewById(R.id.previewView);
        permissionsDeniedView = findViewById(R.id.permissionsDeniedView);
        permissionsDeniedRetryButton = findViewById(R.id.retryButton);
        permissionsDeniedLabel = findViewById(R.id.messageLabel);
        libraryVersionLabel = findViewById(R.id.libraryVersionLabel);

        // Kept in a ViewModel so the permission status survives configuration changes such as
        // rotation.
        qrScannerViewModel = new ViewModelProvider(this, new QrScannerViewModelProvider()).get(QrScannerViewModel.class);

        PpbaConfig config = getConfigFromIntent(getIntent());
        setLibraryVersion(config.getLibraryVersion());

        // Bound only after the views are looked up, because the observer changes their visibility
        // and text.
        bindToViewModelChanges();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Waits for layout because startCamera needs a non-null ViewPort, and the preview cannot
        // supply one before it has a size. Running on every resume picks up a permission changed
        // while the activity was in the background.
        ViewUtils.waitForLayout(previewView, this::tryToStartCamera);
    }

    /**
     * Binds to the changes that may happen in the view model, while this activity lifecycle
     * is active.
     *
     * Will update the UI according to the changes. E.g. if the camera permissions needed are granted,
     * permanently denied, etc we will respond accordingly.
     */
    private void bindToViewModelChanges() {
        qrScannerViewModel.getCameraPermissionStatusLiveData()
                .observe(this, permissionStatus -> {
                    // The LiveData may hold null before any status has been set. Null is ignored.
                    if (permissionStatus != null) {
                        onCameraPermissionStatusChanged(permissionStatus);
                    }
                });
    }

    /**
     * Called when the {@link QrScannerViewModel#getCameraPermissionStatusLiveData()} changes.
     */
    private void onCameraPermissionStatusChanged(@NonNull PermissionStatus permissionStatus) {
        // UNKNOWN has no case, so the views keep their current state until a real status arrives.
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
                // The click listener is replaced on each status change, so the button always acts
                // for the current status.
                permissionsDeniedRetryButton.setOnClickListener((v) -> permissionsRequest.launch(Manifest.permission.CAMERA));
                break;

            case PERMANENTLY_DENIED:
                previewView.setVisibility(View.INVISIBLE);
                permissionsDeniedView.setVisibility(View.VISIBLE);
                permissionsDeniedLabel.setText(R.string.txt_required_permissions_denied_permanently);
                permissionsDeniedRetryButton.setText(R.string.btn_title_open_application_settings);
                permissionsDeniedRetryButton.setOnClickListener((v) -> openAppSettings());
                break;
        }

        // Runs on every GRANTED emission, including redelivery after rotation. startCamera unbinds
        // before binding, so repeated calls replace the earlier setup instead of adding to it.
        if (permissionStatus == PermissionStatus.GRANTED) {
            startCamera();
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens the settings page for this app in particular.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        settingsLauncher.launch(intent);
    }

    private void tryToStartCamera() {
        // UNKNOWN means the permission has not been asked for yet through this view model, so the
        // system dialog is shown. Later resumes only re-read the status, so the user is not
        // prompted again each time.
        if (qrScannerViewModel.getCameraPermissionStatusLiveData().getValue() == PermissionStatus.UNKNOWN) {
            permissionsRequest.launch(Manifest.permission.CAMERA);
        } else {
            PermissionStatus permissionStatus = getCameraPermissionStatus(this);
            qrScannerViewModel.changeCameraPermissionStatus(permissionStatus);
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // if the ViewPort is null then there is no point on initializing google qr scanning
        // services
        cameraProviderFuture.addListener(() -> {
            try {
                ViewPort viewPort = previewView.getViewPort();
                if (viewPort == null) {
                    return;
                }

                // get() does not block here, because the listener runs only once the future has
                // completed. A failed provider surfaces as ExecutionException.
                cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder()
                        .build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so
                // analysis always works on the newest frame.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                // Analysis runs on the view model's executor, not on the main executor that runs
                // this listener.
                imageAnalysis.setAnalyzer(qrScannerViewModel.getCameraExecutor(), qrCodeAnalyzer);

                // The shared ViewPort crops preview and analysis to the same field of view, so the
                // analyzed area matches what the user sees.
                UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                        .addUseCase(preview)
                        .addUseCase(imageAnalysis)
                        .setViewPort(viewPort)
                        .build();

                if (cameraProvider != null) {
                    // unbindAll releases every use case bound in this process before the new group
                    // is bound.
                    cameraProvider.unbindAll();
                    // Tied to this activity's lifecycle, so the camera pauses and stops with it.
                    cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, useCaseGroup);
                }
            } catch (ExecutionException | InterruptedException e) {
                // A failure is only logged. The preview stays empty and no result is set.
                Log.e(TAG, "CameraProvider initialization failed", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * The rationale check needs an Activity, which is why one is passed in.
     */
    private PermissionStatus getCameraPermissionStatus(@NonNull Activity activity) {
        String permission = Manifest.permission.CAMERA;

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
            return PermissionStatus.PERMANENTLY_DENIED;
        }

        return PermissionStatus.DENIED;
    }

    /**
     * Called when a QR code has been detected by the scanner.
     *
     * @param qrCode previously scanned
     */
    @Override
    public void onQrCodeScanned(String qrCode) {
        Log.w(TAG, "Detected QR code: " + qrCode);
        qrCodeAnalyzer.stop();
        // The code is returned under QR_SCANNER_RESULT_KEY, where parseResult reads it.
        setResult(RESULT_OK, createResultIntent(qrCode));
        finish();
    }

    private void setLibraryVersion(@NonNull SemanticVersion libraryVersion) {
        // The text is "v" followed by SemanticVersion's string form. The label only becomes
        // visible once it is set.
        String versionText = "v" + libraryVersion;
        libraryVersionLabel.setText(versionText);
        libraryVersionLabel.setVisibility(View.VISIBLE);
    }
}
