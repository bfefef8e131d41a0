/*
 * Exposes login to the UI by forwarding every call to one LoginManager, built from the Ppba
 * instance and lsid given to the constructor. The manager's initialization starts as soon as the
 * view model is created, so the UI reads progress from getLoginStateLiveData or getState rather
 * than driving setup itself. Face-photo results delivered through FacePhotoConsumer go to the same
 * manager: a photo becomes a face login attempt and an error is converted to a LoginError and
 * reported.
 */
package ro.renriza.ppbaui.login.viewmodel;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaError;
import ro.renriza.ppbacore.PpbaLoginData;
import ro.renriza.ppbacore.login.ContinuousLoginAnalyzer;
import ro.renriza.ppbacore.login.LoginError;
import ro.renriza.ppbacore.login.LoginManager;
import ro.renriza.ppbacore.login.LoginState;
import ro.renriza.ppbaui.selfie.FacePhotoConsumer;

/**
 * Wrapper view model around {@link LoginManager}
 */
public class LoginViewModel extends ViewModel implements FacePhotoConsumer {
    public static final int MAX_NUMBER_OF_PIN_ATTEMPTS = 3;
    private final LoginManager loginManager;

    /**
     * Initialization starts here, so it runs once per view model instance and not again when a
     * retained instance is handed back after a configuration change.
     */
    public LoginViewModel(@NonNull Ppba ppba, String lsid) {
        this.loginManager = new LoginManager(ppba, lsid);
        this.loginManager.startInitialization();
    }

    public LiveData<LoginState> getLoginStateLiveData() {
        return loginManager.getLoginStateLiveData();
    }

    public void loginWithPin(String pin) {
        loginManager.loginWithPin(pin);
    }

    @Override
    public void consumeFacePhoto(@NonNull Bitmap facePhoto) {
        loginManager.loginWithFacePhoto(facePhoto);
    }

    @Override
    public void consumeFacePhotoError(@NonNull PpbaError error) {
        // The PpbaError is converted to a LoginError, so it then takes the same path as
        // reportError.
        loginManager.reportError(LoginError.fromPpbaError(error));
    }

    public ContinuousLoginAnalyzer createContinuousLoginAnalyzer() {
        return loginManager.createContinuousLoginAnalyzer();
    }

    public void didLoginWithPpba(@NonNull PpbaLoginData loginData) {
        loginManager.didLoginWithPpba(loginData);
    }

    public void reportError(LoginError loginError) {
        loginManager.reportError(loginError);
    }

    public void restart() {
        loginManager.restart();
    }

    public void wentToContinuousLogin() {
        // Moves the manager to its introduction step through goToIntroduction.
        loginManager.goToIntroduction();
    }

    public LoginState getState() {
        return loginManager.getState();
    }
}
