package ro.renriza.ppbaui.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaConfig;
import ro.renriza.ppbacore.PpbaRegisterData;
import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbacore.register.InitialRegisterData;
import ro.renriza.ppbaui.CommonViewModel;
import ro.renriza.ppbaui.CommonViewModelProvider;
import ro.renriza.ppbaui.PpbaBaseActivity;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.register.viewmodel.RegisterViewModel;
import ro.renriza.ppbaui.register.viewmodel.RegisterViewModelProvider;

/**
 * Full screen activity for creating an account.
 *
 * In order to start this activity the helper methods
 * {@link #startWithResult(Activity, PpbaConfig, String, InitialRegisterData, int)} and
 * {@link #start(Activity, PpbaConfig, String, InitialRegisterData)} can be used.
 * PPBA config and a register session ID must be provided. Optional initial register
 * data can be provided if available.<br/>
 * If this activity needs to be started by using the
 * {@link androidx.activity.result.ActivityResultLauncher}, the {@link ResultContract} can be used
 *
 * <h2>Handling the results</h2>
 * If started with result, the method {@link Activity#onActivityResult(int, int, Intent)}
 * of the starting activity should be overridden.
 * Once the data has been obtained from the activity result intent, the {@link #parseResult(Intent)}
 * method needs to be called. This way the {@link PpbaRegisterData} will be obtained.<br/>
 * <p>
 * If the {@link ResultContract} has been passed when started, the register result is handled automatically.
 */
public class PpbaRegisterActivity extends PpbaBaseActivity {

    /**
     * These keys are shared by createIntent, the intent getters and parseResult. Renaming one on
     * only one side silently breaks the round trip.
     */
    private static final String CONFIG_KEY = "ppbaConfig";
    private static final String RSID_KEY = "registerSessionID";
    private static final String INITIAL_REGISTER_DATA_KEY = "initialRegisterData";
    private static final String REGISTER_RESULT_KEY = "registerResult";

    private RegisterViewModel registerViewModel;
    private CommonViewModel commonViewModel;


    /**
     * Starts the activity with result.
     *
     * @param activity The starting activity.
     * @param config The {@link PpbaConfig}
     * @param rsid The register session ID
     * @param initialRegisterData Optional initial register data.
     * @param requestCode The request code.
     */
    public static void startWithResult(@NonNull Activity activity,
                                       @NonNull PpbaConfig config,
                                       @NonNull String rsid,
                                       @Nullable InitialRegisterData initialRegisterData,
                                       int requestCode) {

        // The result comes back through the caller's onActivityResult with this requestCode. Use
        // parseResult to read it.
        Intent intent = createIntent(activity, config, rsid, initialRegisterData);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the activity.
     *
     * @param activity The starting activity.
     * @param config The {@link PpbaConfig}
     * @param rsid The register session ID
     * @param initialRegisterData Optional initial register data.
     */
    public static void start(@NonNull Activity activity,
                             @NonNull PpbaConfig config,
                             @NonNull String rsid,
                             @Nullable InitialRegisterData initialRegisterData) {
        Intent intent = createIntent(activity, config, rsid, initialRegisterData);
        activity.startActivity(intent);
    }

    /**
     * Returns the {@link PpbaRegisterData} object.
     * Should be used in {@link Activity#onActivityResult(int, int, Intent)} of the starting activity.
     */
    @Nullable
    public static PpbaRegisterData parseResult(@NonNull Intent intent) {
        // Returns null when the activity finished without onRegisterResult, for example when the
        // user cancelled.
        return intent.getParcelableExtra(REGISTER_RESULT_KEY);
    }

    /**
     * Creates the intent.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context,
                                      @NonNull PpbaConfig config,
                                      @NonNull String rsid,
                                      @Nullable InitialRegisterData initialRegisterData) {
        Intent intent = new Intent(context, PpbaRegisterActivity.class);
        intent.putExtra(CONFIG_KEY, config);
        intent.putExtra(RSID_KEY, rsid);

        // Optional extra. When it is omitted, getInitialRegisterDataFromIntent returns null.
        if (initialRegisterData != null) {
            intent.putExtra(INITIAL_REGISTER_DATA_KEY, initialRegisterData);
        }
        return intent;
    }

    /**
     * Creates the result intent
     */
    public static Intent createResultIntent(PpbaRegisterData ppbaRegisterData) {
        Intent intent = new Intent();
        // The cast selects the Parcelable overload of putExtra, so the data can be read back with
        // getParcelableExtra. A PpbaRegisterData implementation that is not Parcelable throws
        // ClassCastException here.
        intent.putExtra(REGISTER_RESULT_KEY, (Parcelable) ppbaRegisterData);

        return intent;
    }

    /**
     * Config and session ID are mandatory. A missing one makes onCreate fail with
     * IllegalStateException instead of running with null values.
     */
    private static PpbaConfig getConfigFromIntent(Intent intent) {
        PpbaConfig config = intent.getParcelableExtra(CONFIG_KEY);
        if (config == null) {
            throw new IllegalStateException("PpbaConfig not found in intent");
        }
        return config;
    }

    private static String getRsidFromIntent(Intent intent) {
        String rsid = intent.getStringExtra(RSID_KEY);
        if (rsid == null) {
            throw new IllegalStateException("Register session ID not found in intent");
        }
        return rsid;
    }

    @Nullable
    private static InitialRegisterData getInitialRegisterDataFromIntent(Intent intent) {
        return intent.getParcelableExtra(INITIAL_REGISTER_DATA_KEY);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppba_create_account);

        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        PpbaConfig config = getConfigFromIntent(intent);
        String rsid = getRsidFromIntent(intent);
        InitialRegisterData initialRegisterData = getInitialRegisterDataFromIntent(intent);

        // A new Ppba is built on every onCreate, including after rotation. ViewModelProvider then
        // returns the existing ViewModels and never calls the factories, so this Ppba is only used
        // when the ViewModels are first created.
        SemanticVersion version = config.getLibraryVersion();
        Ppba ppba = new Ppba(config, this);

        RegisterViewModelProvider registerViewModelProvider = new RegisterViewModelProvider(ppba, rsid, initialRegisterData);
        // Activity scope lets the register fragments get this same instance through
        // ViewModelProvider(requireActivity()) without a factory.
        registerViewModel = new ViewModelProvider(this, registerViewModelProvider).get(RegisterViewModel.class);

        CommonViewModelProvider commonViewModelProvider = new CommonViewModelProvider(version, ppba);
        commonViewModel = new ViewModelProvider(this, commonViewModelProvider).get(CommonViewModel.class);
    }

    /**
     * Register result
     */
    public final void onRegisterResult(@NonNull PpbaRegisterData result) {
        // The result must be set before finish, otherwise the caller sees RESULT_CANCELED with no
        // data.
        setResult(Activity.RESULT_OK, createResultIntent(result));
        finish();
    }

    /**
     * Contract for ActivityResultLauncher callers. It maps the launch Input to createIntent and
     * the returned intent to PpbaRegisterData.
     */
    public static class ResultContract extends ActivityResultContract<ResultContract.Input, PpbaRegisterData> {

        @Override
        public Intent createIntent(Context context, Input input) {
            return PpbaRegisterActivity.createIntent(context, input.ppbaConfig, input.rsid, input.initialRegisterData);
        }

        @Override
        public PpbaRegisterData parseResult(int resultCode, @Nullable Intent intent) {
            // The result code is not checked. A missing intent or a missing result extra yields
            // null.
            return intent != null ? PpbaRegisterActivity.parseResult(intent) : null;
        }

        /**
         * Launch arguments. initialRegisterData may be null, in which case the extra is left out.
         */
        public static class Input {
            private final PpbaConfig ppbaConfig;
            private final String rsid;
            private final InitialRegisterData initialRegisterData;

            public Input(PpbaConfig ppbaConfig, String rsid, InitialRegisterData initialRegisterData) {
                this.ppbaConfig = ppbaConfig;
                this.rsid = rsid;
                this.initialRegisterData = initialRegisterData;
            }
        }
    }
}
