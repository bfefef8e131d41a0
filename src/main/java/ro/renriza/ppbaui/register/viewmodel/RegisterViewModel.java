/*
 * A ViewModel that owns a RegisterManager created from Ppba, rsid and the initial data, and passes
 * every call through to it; the manager holds the registration state that screens and
 * RegisterDocumentScanViewModel read and advance. It also acts as the FacePhotoConsumer: selfie
 * photos go to the manager as raw face photos, and selfie errors are converted to RegisterError
 * before being reported.
 */
package ro.renriza.ppbaui.register.viewmodel;

import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import ro.renriza.ppbacore.Document;
import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaError;
import ro.renriza.ppbacore.models.RegisterConfig;
import ro.renriza.ppbacore.register.InitialRegisterData;
import ro.renriza.ppbacore.register.RegisterError;
import ro.renriza.ppbacore.register.RegisterManager;
import ro.renriza.ppbacore.register.RegisterState;
import ro.renriza.ppbaui.selfie.FacePhotoConsumer;

public class RegisterViewModel extends ViewModel implements FacePhotoConsumer {
    private final Ppba ppba;
    private final RegisterManager registerManager;

    public RegisterViewModel(Ppba ppba,
                             String rsid,
                             InitialRegisterData initialRegisterData) {
        this.ppba = ppba;
        // Initialization starts as soon as the manager is built, so it runs once for each
        // RegisterViewModel instance.
        this.registerManager = new RegisterManager(ppba, rsid, initialRegisterData);
        this.registerManager.startInitialization();
    }

    public void reset() {
        registerManager.restart();
    }

    public void handleRegisteringState(RegisterState.Registering registering) {
        registerManager.handleRegisteringState(registering);
    }

    /**
     * Returns the manager's current state directly, which RegisterDocumentScanViewModel relies on
     * to pick a pipeline per frame; use getStateLiveData to observe changes.
     */
    public RegisterState getState() {
        return registerManager.getState();
    }

    public LiveData<RegisterState> getStateLiveData() {
        return registerManager.getStateLiveData();
    }

    public Ppba getPpba() {
        return ppba;
    }

    @Override
    public void consumeFacePhoto(Bitmap photo) {
        registerManager.addRawFacePhoto(photo);
    }

    @Override
    public void consumeFacePhotoError(PpbaError error) {
        // The manager only takes RegisterError, so the library error is converted before it is
        // passed on.
        RegisterError registerError = RegisterError.fromPpbaError(error);

        registerManager.onErrorOccurred(registerError);
    }

    public void resetToInitialDocumentScan() {
        registerManager.resetToInitialDocumentScan();
    }

    public void onPortraitDocumentScanCompleted(Document.Builder builder) {
        registerManager.onPortraitDocumentScanCompleted(builder);
    }

    public void onErrorResolved(RegisterState.Error stateObject) {
        registerManager.onErrorResolved(stateObject);
    }

    public void onMrzDocumentScanCompleted(Document.Builder documentBuilder) {
        registerManager.onMrzDocumentScanCompleted(documentBuilder);
    }

    public Document.Builder getPpbaDocumentBuilder() {
        return registerManager.getPpbaDocumentBuilder();
    }

    public RegisterConfig getRegisterConfig() {
        return registerManager.getRegisterConfig();
    }
}
