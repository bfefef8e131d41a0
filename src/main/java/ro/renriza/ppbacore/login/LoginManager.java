/*
 * Drives the login screen as a state machine published through a LiveData of LoginState.
 * startInitialization checks whether an update is needed and whether login is enabled, then
 * fetches the login configuration, ending in Introduction. Face login, by a single photo here or
 * by frames through a ContinuousLoginAnalyzer, then leads straight to Success or, when the
 * configuration has an OTP setting, to a timed Pin state that loginWithPin completes. Errors are
 * posted as an Error state holding a state to fall back to, and getLastValidState looks through
 * it, so actions work from the state beneath an error.
 */
package ro.renriza.ppbacore.login;

import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ro.renriza.ppbacore.FailableResultCallback;
import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaError;
import ro.renriza.ppbacore.PpbaLoginData;
import ro.renriza.ppbacore.models.LoginConfig;
import ro.renriza.ppbacore.repository.ppbaconnector.models.CheckUpdateResponse;

public class LoginManager {

    public static final int MAX_NUMBER_OF_PIN_ATTEMPTS = 3;
    private final String lsid;
    private final Ppba ppba;
    /**
     * All transitions use postValue, so they may be called from any thread. getValue shows a new
     * state only after the main thread applies it, and several posts made before then deliver just
     * the last one.
     */
    private final MutableLiveData<LoginState> state = new MutableLiveData<>(new LoginState.Uninitialized());
    // internal state
    private LoginConfig loginConfig = null;

    public LoginManager(Ppba ppba, String lsid) {
        this.ppba = ppba;
        this.lsid = lsid;
    }

    /**
     * Start the initialization of the manager. It moves the state to `INITIALIZING` and then
     * to `INTRODUCTION` if no failure occurs.
     */
    public void startInitialization() {
        updateState(new LoginState.Initializing());

        // Each step starts only after the previous one succeeds; any failure posts an Error that
        // falls back to Uninitialized.
        ppba.checkUpdateNeeded(new FailableResultCallback<CheckUpdateResponse, Exception>() {
            @Override
            public void onSuccess(CheckUpdateResponse response) {
                // A needed update ends initialization here, so the login-enabled check and the
                // configuration fetch are not run.
                if (response.isUpdateNeeded()) {
                    LoginError e = new LoginError(LoginError.Code.UPDATE_NEEDED);
                    updateState(new LoginState.Error(e, new LoginState.Uninitialized()));
                } else {
                    ppba.checkLoginEnabled(lsid, new Ppba.PpbaVoidResultCallback() {

                        @Override
                        public void onSuccess() {
                            ppba.fetchLoginConfig(lsid, new FailableResultCallback<LoginConfig, Exception>() {
                                @Override
                                public void onSuccess(LoginConfig data) {
                                    loginConfig = data;

                                    updateState(new LoginState.Introduction());
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    handleException(e, new LoginState.Uninitialized());
                                }
                            });
                        }

                        @Override
                        public void onFailure(PpbaError exception) {
                            handleException(exception, new LoginState.Uninitialized());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception exception) {
                handleException(exception, new LoginState.Uninitialized());
            }
        });
    }

    public LiveData<LoginState> getLoginStateLiveData() {
        return state;
    }

    /**
     * Restart the manager. Will move to the `UNINITIALIZED` state and then re-initialize
     * starting the check for update needed and fetching the fresh login configuration.
     */
    public void restart() {
        // Posted right before Initializing, so observers may see only the latter if both are
        // pending together.
        state.postValue(new LoginState.Uninitialized());
        loginConfig = null;

        startInitialization();
    }

    /**
     * Move back to INTRODUCTION state.
     */
    public void goToIntroduction() {
        updateState(new LoginState.Introduction());
    }

    /**
     * Report an error to the manager. The state will move to ERROR state and the previous not-error
     * state will be cached to be easily recoverable when going back from the error state.
     *
     * @param error the error to be reported
     */
    public void reportError(LoginError error) {
        // If the current state is already an Error, its previous state is kept, so nested errors
        // still return to the last non-error state.
        updateState(new LoginState.Error(error, getLastValidState()));
    }

    private void updateState(LoginState state) {
        this.state.postValue(state);
    }

    public void loginWithPin(String input) {
        LoginState state = getLastValidState();
        // Acts only when the state, or the state beneath an error, is Pin; otherwise the input is
        // ignored.
        if (!(state instanceof LoginState.Pin)) {
            return;
        }

        updateState(new LoginState.LoggingIn());

        LoginState.Pin pin = (LoginState.Pin) state;
        String ppbaJwt = pin.getPpbaLoginJwt();
        pin.stopTimer();

        ppba.loginUserWithPin(input, ppbaJwt, result -> {
            if (result.isSuccess()) {
                ppba.postAnalytic("login_success_pin", null, null);
                updateState(new LoginState.Success(result.getData()));
            } else {
                LoginError err = LoginError.fromPpbaError(result.getError());
                Map<String, Object> eventProperties = new HashMap<>();
                eventProperties.put("reason", err.toString());

                ppba.postAnalytic("login_failed_pin", eventProperties, null);
                // Falls back to the same Pin state, so its JWT stays available and the PIN can be
                // entered again.
                updateState(new LoginState.Error(err, pin));
            }
        });
    }

    public void loginWithFacePhoto(Bitmap bitmap) {
        // Does nothing until initialization has stored a configuration.
        if (loginConfig == null) {
            return;
        }

        LoginConfig config = new LoginConfig(loginConfig);

        updateState(new LoginState.ProcessingFacePhoto());

        // Every failure below falls back to Introduction, so a new photo can be taken.
        ppba.cropFace(bitmap, croppedBitmap -> {
            if (croppedBitmap == null) {
                LoginState.Introduction introductionState = new LoginState.Introduction();
                LoginError loginError = new LoginError(LoginError.Code.FACE_NOT_DETECTED);

                updateState(new LoginState.Error(loginError, introductionState));
                return;
            }

            ppba.checkFaceImageQualityForLogin(croppedBitmap, config.getLaplacianThreshold(),
                    config.getFasThreshold(), new Ppba.CheckFaceImageQualityCallback() {
                        @Override
                        public void onFaceImageQualitySufficient(Bitmap imageBitmap) {
                            // LoggingIn is posted only after the quality check passes.
                            updateState(new LoginState.LoggingIn());
                            ppba.loginUserWithPpba(lsid, imageBitmap, result -> {
                                if (result.isSuccess()) {
                                    didLoginWithPpba(result.getData());
                                } else {
                                    LoginError loginError = LoginError.fromPpbaError(result.getError());
                                    LoginState.Introduction introductionState = new LoginState.Introduction();
                                    updateState(new LoginState.Error(loginError, introductionState));
                                }
                            });
                        }

                        @Override
                        public void onFaceImageQualityInsufficient(Error error) {
                            LoginState.Introduction introductionState = new LoginState.Introduction();
                            // Each handled quality error maps to its own code; a missing
                            // configuration is reported as SERVER_UNAVAILABLE.
                            switch (error) {
                                case LOW_IMAGE_QUALITY:
                                    updateState(new LoginState.Error(new LoginError(LoginError.Code.FACE_IMAGE_LOW_QUALITY), introductionState));
                                    break;
                                case FACE_SPOOFING_DETECTED:
                                    updateState(new LoginState.Error(new LoginError(LoginError.Code.FACE_SPOOFING_DETECTED), introductionState));
                                    break;
                                case CONFIGURATION_NOT_FETCHED:
                                    updateState(new LoginState.Error(new LoginError(LoginError.Code.SERVER_UNAVAILABLE), introductionState));
                                    break;
                            }
                        }
                    });
        });
    }

    public void didLoginWithPpba(PpbaLoginData loginData) {
        if (loginConfig == null) {
            return;
        }

        // With an OTP setting, the PPBA token becomes the JWT for the PIN step and the OTP
        // lifetime sets the PIN timer; without one, the face login alone succeeds.
        if (loginConfig.getOtpConfig() != null) {
            updateToPinState(loginConfig.getOtpConfig().getOtpLifetime(), loginData.getToken());
        } else {
            updateState(new LoginState.Success(loginData));
        }
    }

    /**
     * Must be called after initialization; it throws IllegalStateException while no configuration
     * is stored.
     */
    public ContinuousLoginAnalyzer createContinuousLoginAnalyzer() {
        if (loginConfig == null) {
            throw new IllegalStateException("LoginManager not initialized");
        }
        return new ContinuousLoginAnalyzer(lsid, ppba, loginConfig);
    }

    public LoginState getState() {
        return state.getValue();
    }

    /**
     * Unwraps one Error level to get the state an action should work from.
     */
    private LoginState getLastValidState() {
        LoginState state = this.state.getValue();
        if (state instanceof LoginState.Error) {
            return ((LoginState.Error) state).getPreviousState();
        }
        return state;
    }

    private void handleException(Exception e, LoginState fallbackState) {
        LoginError loginError = LoginError.fromException(e);
        updateState(new LoginState.Error(loginError, fallbackState));
    }

    private void updateToPinState(int timerDuration, String ppbaJwt) {
        LoginState.Pin pin = new LoginState.Pin(timerDuration, ppbaJwt);
        // The AtomicReference lets the observer lambda refer to itself, so it can unregister once
        // the time reaches zero.
        AtomicReference<Observer<Integer>> observerAtomicReference = new AtomicReference<>();
        observerAtomicReference.set(integer -> {
            // At zero the observer reports expiry analytics, removes itself so it fires only once,
            // and posts EXPIRED_PIN without a fallback state.
            if (integer == 0) {
                LoginError err = new LoginError(LoginError.Code.EXPIRED_PIN);
                Map<String, Object> eventProperties = new HashMap<>();
                eventProperties.put("reason", err.toString());

                ppba.postAnalytic("login_failed_pin", eventProperties, null);
                pin.getRemainingTimerTime().removeObserver(observerAtomicReference.get());
                updateState(new LoginState.Error(err));
            }
        });
        // observeForever must be called on the main thread, and this observer is removed only by
        // the zero case above.
        pin.getRemainingTimerTime().observeForever(observerAtomicReference.get());

        pin.startTimer();

        updateState(pin);
    }
}
