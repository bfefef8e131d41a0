package ro.renriza.ppbaui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import java.util.Objects;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaConfig;
import ro.renriza.ppbacore.PpbaLoginData;
import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbacore.util.ListUtils;
import ro.renriza.ppbaui.CommonViewModel;
import ro.renriza.ppbaui.CommonViewModelProvider;
import ro.renriza.ppbaui.PpbaBaseActivity;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.login.viewmodel.LoginViewModel;
import ro.renriza.ppbaui.login.viewmodel.LoginViewModelProvider;

/**
 * Login screen. createIntent must supply a PpbaConfig and a login session ID as extras, or
 * onCreate throws IllegalStateException. The result comes back as RESULT_OK with a PpbaLoginData
 * under LOGIN_RESULT. A deep link may carry the ID as its lsid parameter instead.
 */
public class PpbaLoginActivity extends PpbaBaseActivity {
    private static final String TAG = "PpbaLoginActivity";
    private static final String LSID_KEY = "loginSessionIdKey";
    private static final String CONFIG_KEY = "configKey";
    /**
     * createResultIntent writes this key and parseResult reads it, so both sides must use the same
     * value.
     */
    private static final String LOGIN_RESULT = "ro.renriza.ppbaui.LoginResult";

    private LoginViewModel loginViewModel;
    private CommonViewModel commonViewModel;

    /**
     * Starts the login in the starting activity and will give the results in
     * the onActivityResult() method.
     *
     * @param from an activity to start from
     * @param requestCodeLogin an integer denoting the request code
     * @param ppbaConfig the library configuration
     * @param loginSessionId the login session ID
     */
    public static void startWithResult(Activity from, PpbaConfig ppbaConfig, String loginSessionId, int requestCodeLogin) {
        Intent intent = createIntent(from, ppbaConfig, loginSessionId);
        from.startActivityForResult(intent, requestCodeLogin);
    }

    /**
     * Starts the login in any activity.
     *
     * @param from an activity to start from
     * @param ppbaConfig the library configuration
     * @param loginSessionId the login session ID
     */
    public static void start(Context from, PpbaConfig ppbaConfig, String loginSessionId) {
        Intent intent = createIntent(from, ppbaConfig, loginSessionId);
        from.startActivity(intent);
    }

    /**
     * Convenience method to parse Data from Intent.
     *
     * @param intent the intent returned to onActivityResult() from startWithResult()
     * @return the data from the returned intent
     */
    public static PpbaLoginData parseResult(Intent intent) {
        // Returns null when the intent carries no login result extra.
        return intent.getParcelableExtra(LOGIN_RESULT);
    }

    /**
     * Creates an intent for the login activity.
     *
     * @param from an activity to start from
     * @param ppbaConfig the library configuration
     * @param loginSessionId the login session ID
     * @return an intent for activity
     */
    public static Intent createIntent(Context from, PpbaConfig ppbaConfig, String loginSessionId) {
        Intent intent = new Intent(from, PpbaLoginActivity.class);
        intent.putExtra(CONFIG_KEY, ppbaConfig);
        intent.putExtra(LSID_KEY, loginSessionId);
        return intent;
    }

    /**
     * Creates a result which can be set inside the Activity as a return value.
     *
     * @param loginResult the data that will be parceled as a result
     * @return an intent for the result denoting the user's data
     */
    public static Intent createResultIntent(PpbaLoginData loginResult) {
        Intent intent = new Intent();
        // The cast picks the Parcelable overload of putExtra, so parseResult can read the value
        // back with getParcelableExtra.
        intent.putExtra(LOGIN_RESULT, (Parcelable) loginResult);
        return intent;
    }

    /**
     * Fails fast when the activity was started without the extras that createIntent adds.
     */
    private static PpbaConfig getConfigFromIntent(Intent intent) {
        PpbaConfig ppbaConfig = intent.getParcelableExtra(CONFIG_KEY);
        if (ppbaConfig == null) {
            throw new IllegalStateException("PpbaConfig not found in intent");
        }
        return ppbaConfig;
    }

    private static String getLsidFromIntent(Intent intent) {
        String lsid = intent.getStringExtra(LSID_KEY);
        if (lsid == null) {
            throw new IllegalStateException("Login session ID not found in intent");
        }
        return lsid;
    }

    public static class ResultContract extends ActivityResultContract<ResultContract.Input, PpbaLoginData> {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, ResultContract.Input input) {
            return PpbaLoginActivity.createIntent(context, input.ppbaConfig, input.lsid);
        }

        @Override
        public PpbaLoginData parseResult(int resultCode, @Nullable Intent intent) {
            // A null intent gives a null result. The result code is not checked, so callers must
            // handle null.
            return (intent != null)
                    ? PpbaLoginActivity.parseResult(intent)
                    : null;
        }

        public static class Input {
            @NonNull
            private final PpbaConfig ppbaConfig;
            @NonNull
            private final String lsid;

            public Input(@NonNull PpbaConfig ppbaConfig, @NonNull String lsid) {
                this.ppbaConfig = ppbaConfig;
                this.lsid = lsid;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ppba_login);

        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // For a deep link, only the first path segment is checked. It must be "login", otherwise
        // the activity throws during onCreate.
        if (Objects.equals(intent.getAction(), Intent.ACTION_VIEW) && intent.getData() != null) {
            Uri deepLink = intent.getData();
            Log.d(TAG, "Intent from deep link: " + deepLink);
            String path = ListUtils.getFirstOrNull(deepLink.getPathSegments());
            if (!Objects.equals(path, "login")) {
                throw new IllegalStateException("Invalid deep link path. Supported path is '/login'. ");
            }

            String lsid = deepLink.getQueryParameter("lsid");
            if (lsid != null) {
                intent.putExtra(LSID_KEY, lsid);
            }
        }

        // Both extras are required; for a deep link the lsid query parameter, when present,
        // stands in for the login session ID extra. A missing one throws.
        PpbaConfig config = getConfigFromIntent(intent);
        String loginSessionId = getLsidFromIntent(intent);

        SemanticVersion libraryVersion = config.getLibraryVersion();
        Ppba ppba = new Ppba(config, this);
        // Both ViewModels are scoped to this activity, so fragments can fetch them with
        // ViewModelProvider(requireActivity()) and no factory. A factory only runs when no
        // instance exists yet. After a configuration change the existing ViewModels are returned
        // and the new Ppba is not passed in.
        loginViewModel = new ViewModelProvider(this, new LoginViewModelProvider(ppba, loginSessionId)).get(LoginViewModel.class);
        commonViewModel = new ViewModelProvider(this, new CommonViewModelProvider(libraryVersion, ppba)).get(CommonViewModel.class);
    }

    /**
     * Returns the data to startWithResult or ResultContract callers and closes the screen.
     */
    public final void onLoginResult(PpbaLoginData loginResult) {
        setResult(RESULT_OK, createResultIntent(loginResult));
        finish();
    }
}
