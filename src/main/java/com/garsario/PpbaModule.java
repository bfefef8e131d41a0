/*
 * Bridges a React Native JavaScript app to the Ppba library. initialize parses a JSON config into
 * a PpbaConfig and builds the Ppba instance, and every other bridged method first checks for both,
 * rejecting with E_NATIVE_NOT_INITIALIZED when either is missing. SSI registration, SSI login and
 * isRegistered call Ppba directly and settle their promise from its callback or return value. QR
 * scanning, login and registration instead launch a Ppba UI activity for result and park the
 * promise in a per-flow field. The activity listener registered in the constructor routes each
 * result by request code to a handler that settles that promise and then clears the field.
 */
package com.garsario;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

import org.json.JSONException;
import org.json.JSONObject;

import ro.renriza.ppbacore.AuthPayload;
import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaConfig;
import ro.renriza.ppbacore.PpbaDataResult;
import ro.renriza.ppbacore.PpbaError;
import ro.renriza.ppbacore.PpbaLoginData;
import ro.renriza.ppbacore.PpbaRegisterData;
import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbacore.register.InitialRegisterData;
import ro.renriza.ppbaui.login.PpbaLoginActivity;
import ro.renriza.ppbaui.qrscanner.PpbaQrScannerActivity;
import ro.renriza.ppbaui.register.PpbaRegisterActivity;

/**
 * React native module for PPBA. This NativeModule has all the entry points for
 * the ppba library implemented. Only configuration and user authorization
 * tokens are passed across the bridge.
 * <p>
 * Note: Current implementation also starts PPBA UI itself.
 */

@ReactModule(name = PpbaModule.NAME)
public class PpbaModule extends ReactContextBaseJavaModule {

    public static final String NAME = "PpbaModule";
    private static final String TAG = "PpbaModule";

    /**
     * The listener in the constructor matches on these request codes, so each result reaches only
     * its own flow's handler.
     */
    private static final int REGISTER_REQUEST_CODE = 1001;
    private static final int LOGIN_REQUEST_CODE = 1002;
    private static final int QR_CODE_SCANNER_REQUEST_CODE = 1003;

    /**
     * Passed as the code argument of promise.reject, which is what JavaScript sees on the rejected
     * error.
     */
    private static final String E_NATIVE_NOT_INITIALIZED = "E_NATIVE_NOT_INITIALIZED";
    private static final String E_NATIVE_SSI_LOGIN_FAILED = "E_NATIVE_SSI_LOGIN_FAILED";
    private static final String E_NATIVE_CANCELED_PPBA_LOGIN = "E_NATIVE_CANCELED_PPBA_LOGIN";
    private static final String E_NATIVE_CANCELED_PPBA_REGISTER = "E_NATIVE_CANCELED_PPBA_REGISTER";
    private static final String E_NATIVE_CANCELED_QR_SCANNER = "E_NATIVE_CANCELED_QR_SCANNER";
    private static final String E_NATIVE_SSI_REGISTRATION_FAILED = "E_NATIVE_SSI_REGISTRATION_FAILED";
    private static final String E_NATIVE_UNABLE_TO_PARSE_CONFIG = "E_NATIVE_UNABLE_TO_PARSE_CONFIG";
    private static final String E_NATIVE_QR_SCANNER_ERROR = "E_NATIVE_QR_SCANNER_ERROR";
    private static final String E_NATIVE_NO_ACTIVITY = "E_NATIVE_NO_ACTIVITY";

    /**
     * There is one pending slot per flow, so starting the same flow again before its result
     * arrives overwrites the earlier promise.
     */
    private Promise registerPromise;
    private Promise loginPromise;
    private Promise qrCodeScannerPromise;

    /**
     * Both fields stay null until initialize completes.
     */
    private Ppba mPpba;
    private PpbaConfig mPpbaConfig;

    public PpbaModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);

        // Runs once for each module instance, at construction, which is before any bridged method
        // can reach mPpba.
        Ppba.initialise();

        // Only the three request codes above are acted on; results for any other code fall to the
        // empty default branch.
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
                switch (requestCode) {
                    case QR_CODE_SCANNER_REQUEST_CODE:
                        handleQrCodeScannerResult(resultCode, data);
                        break;
                    case REGISTER_REQUEST_CODE:
                        handleRegistrationResult(resultCode, data);
                        break;
                    case LOGIN_REQUEST_CODE:
                        handleLoginResult(resultCode, data);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public @NonNull String getName() {
        return NAME;
    }

    @ReactMethod
    public void initialize(@NonNull String configJson) {
        // If parsing throws, this line never assigns and the next line never runs, so both fields
        // keep their previous values, which are null on a first call. A later successful call
        // replaces both the config and the Ppba instance.
        this.mPpbaConfig = getPpbaConfigFromJson(configJson);
        this.mPpba = new Ppba(mPpbaConfig, getReactApplicationContext());
    }

    @ReactMethod
    public void handleSsiRegistrationFinish(@NonNull String ssiUserId, @NonNull String ssiToken, @NonNull final Promise promise) {
        if (isNotInitialized()) {
            rejectNotInitialized(promise);
            return;
        }

        // On success JavaScript receives true; on failure the PpbaError is attached as the
        // rejection's cause.
        mPpba.registerUserWithSsi(ssiUserId, ssiToken, new Ppba.PpbaVoidResultCallback() {
            @Override
            public void onSuccess() {
                promise.resolve(true);
            }

            @Override
            public void onFailure(@NonNull PpbaError error) {
                promise.reject(E_NATIVE_SSI_REGISTRATION_FAILED, error);
            }
        });
    }

    @ReactMethod
    public void startQrCodeScanner(@NonNull Promise promise) {
        if (isNotInitialized()) {
            rejectNotInitialized(promise);
            return;
        }

        // With no current activity the promise is rejected before it is stored, so the pending
        // field keeps its old value.
        final Activity activity = requireActivity(promise);
        if (activity == null) {
            return;
        }
        this.qrCodeScannerPromise = promise;
        // The result comes back through the constructor's listener to handleQrCodeScannerResult,
        // which settles qrCodeScannerPromise.
        activity.startActivityForResult(PpbaQrScannerActivity.createIntent(getReactApplicationContext(), mPpbaConfig), QR_CODE_SCANNER_REQUEST_CODE);
    }

    @ReactMethod
    public void startLogin(@Nullable String loginSessionId, @NonNull Promise promise) {
        if (isNotInitialized()) {
            rejectNotInitialized(promise);
            return;
        }

        final Activity activity = requireActivity(promise);
        if (activity == null) {
            return;
        }
        this.loginPromise = promise;
        // loginSessionId may be null and is passed on unchanged.
        activity.startActivityForResult(PpbaLoginActivity.createIntent(getReactApplicationContext(), mPpbaConfig, loginSessionId), LOGIN_REQUEST_CODE);
    }

    @ReactMethod
    public void loginUserWithSsi(@NonNull String ssiUserId, @NonNull String ssiToken, final @NonNull Promise promise) {
        if (isNotInitialized()) {
            rejectNotInitialized(promise);
            return;
        }
        // On success, JavaScript receives the AuthPayload fields as a JSON string, not a map, so
        // it must parse the value itself.
        mPpba.loginUserWithSsi(ssiUserId, ssiToken, (@NonNull PpbaDataResult<AuthPayload> result) -> {
            if (result.isSuccess()) {
                final AuthPayload data = result.getData();
                final JSONObject jsonObject = new JSONObject();
                try {
                    // Under org.json's put semantics, a getter that returns null leaves its key
                    // out of the string rather than writing a null.
                    jsonObject.put("accessToken", data.getAccessToken());
                    jsonObject.put("expiresIn", data.getExpiresIn());
                    jsonObject.put("refreshToken", data.getRefreshToken());
                    jsonObject.put("refreshExpiresIn", data.getRefreshExpiresIn());
                    jsonObject.put("tokenType", data.getTokenType());
                    jsonObject.put("idToken", data.getIdToken());
                    jsonObject.put("sessionState", data.getSessionState());
                    jsonObject.put("scope", data.getScope());
                    promise.resolve(jsonObject.toString());
                } catch (JSONException e) {
                    // A JSONException from any put rejects with the same code that a Ppba failure
                    // uses.
                    promise.reject(E_NATIVE_SSI_LOGIN_FAILED, e);
                }
            } else {
                promise.reject(E_NATIVE_SSI_LOGIN_FAILED, result.getError());
            }
        });
    }

    @ReactMethod
    public void startRegister(@Nullable String rsid, @Nullable ReadableMap data, @NonNull Promise promise) {
        if (isNotInitialized()) {
            rejectNotInitialized(promise);
            return;
        }

        // This stays null unless data is present and its uid is non-null; null is then passed on
        // to the register intent.
        InitialRegisterData initialRegisterData = null;

        if (data != null) {
            final String uid = data.getString("uid");
            if (uid != null) {
                initialRegisterData = new InitialRegisterData(uid);
            }
        }

        final Activity activity = requireActivity(promise);
        if (activity == null) {
            return;
        }
        this.registerPromise = promise;
        activity.startActivityForResult(
                PpbaRegisterActivity.createIntent(getReactApplicationContext(), mPpbaConfig, rsid, initialRegisterData),
                REGISTER_REQUEST_CODE);
    }

    @ReactMethod
    public void isRegistered(@NonNull Promise promise) {
        if (isNotInitialized()) {
            rejectNotInitialized(promise);
            return;
        }

        // Resolves with the boolean straight from Ppba, with no activity involved.
        promise.resolve(mPpba.isUserRegistered());
    }

    /**
     * Result codes other than RESULT_CANCELED and RESULT_OK reach neither reject nor resolve, but
     * the finally block still clears the field.
     */
    private void handleQrCodeScannerResult(int resultCode, @Nullable Intent data) {
        try {
            final Promise promise = this.qrCodeScannerPromise;
            if (resultCode == Activity.RESULT_CANCELED) {
                promise.reject(E_NATIVE_CANCELED_QR_SCANNER, "Cancelled");
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                promise.resolve(PpbaQrScannerActivity.parseResult(data));
            }
        } finally {
            // The finally block runs on every path, including the early return after a cancel and
            // any exception from parseResult.
            this.qrCodeScannerPromise = null;
        }
    }

    private void handleRegistrationResult(int resultCode, @Nullable Intent data) {
        try {
            Promise promise = this.registerPromise;
            if (resultCode == Activity.RESULT_CANCELED) {
                promise.reject(E_NATIVE_CANCELED_PPBA_REGISTER, "Cancelled");
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                final PpbaRegisterData result = PpbaRegisterActivity.parseResult(data);
                // The exception propagates out of the listener after the finally block clears
                // registerPromise.
                if (result == null) {
                    // this should never happen
                    throw new IllegalStateException("Register result cannot be null");
                }
                // JavaScript receives only the token from the register data.
                promise.resolve(result.getToken());
            }
        } finally {
            this.registerPromise = null;
        }
    }

    private void handleLoginResult(int resultCode, @Nullable Intent data) {
        try {
            final Promise promise = this.loginPromise;
            if (resultCode == Activity.RESULT_CANCELED) {
                // The login cancel message differs from the "Cancelled" text that the other two
                // flows use.
                promise.reject(E_NATIVE_CANCELED_PPBA_LOGIN, "PPBA login canceled");
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                final PpbaLoginData result = PpbaLoginActivity.parseResult(data);
                if (result == null) {
                    // this should never happen
                    throw new IllegalStateException("Login result cannot be null");
                }
                // As with registration, the promise resolves with just the token.
                promise.resolve(result.getToken());
            }
        } finally {
            this.loginPromise = null;
        }
    }

    /**
     * Every failure is rethrown as IllegalStateException with a fixed message. This covers
     * malformed JSON, any of the three keys missing, and a version that SemanticVersion cannot
     * parse. For example, {"androidApiKey":"k","serverUrl":"u"} lacks libraryVersion, so getString
     * throws JSONException and the catch converts it.
     */
    private PpbaConfig getPpbaConfigFromJson(@NonNull String configJson) {
        try {
            final JSONObject jsonObject = new JSONObject(configJson);
            final String apiKey = jsonObject.getString("androidApiKey");
            final String serverUrl = jsonObject.getString("serverUrl");
            final String libraryVersion = jsonObject.getString("libraryVersion");
            final SemanticVersion semanticVersion = SemanticVersion.parse(libraryVersion);
            return new PpbaConfig.Builder().setApiKey(apiKey).setServerUrl(serverUrl).setLibraryVersion(semanticVersion)
                    .build();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to parse ppba configuration");
        }
    }

    /**
     * Rejects the promise and returns null when no activity is current.
     */
    private @Nullable Activity requireActivity(@NonNull Promise promise) {
        // The activity-launching flows call this after their initialization check but before
        // storing their promise.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(E_NATIVE_NO_ACTIVITY, "No activity present");
        }
        return activity;
    }

    private boolean isNotInitialized() {
        // Checking both fields keeps the guard true until initialize has assigned both of them.
        return mPpba == null || mPpbaConfig == null;
    }

    private void rejectNotInitialized(Promise promise) {
        promise.reject(E_NATIVE_NOT_INITIALIZED, "PPBA not initialized");
    }
}
