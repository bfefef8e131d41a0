/*
 * Drives the registration flow as a series of RegisterState values published through LiveData.
 * startInitialization checks whether an update is needed, then fetches the register config, then
 * goes either straight to face capture with initial data or to the introduction. The document scan
 * callbacks derive a uid from the scanned document's personal data and move to face capture.
 * addRawFacePhoto processes each photo on a background thread, checking the face, its quality and
 * its similarity. Once all requested photos are collected, it registers their face vectors.
 * Failures become Error states that remember which state to return to.
 */
package ro.renriza.ppbacore.register;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ro.renriza.ppbacore.Document;
import ro.renriza.ppbacore.FailableResultCallback;
import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaDataResult;
import ro.renriza.ppbacore.PpbaError;
import ro.renriza.ppbacore.models.FaceData;
import ro.renriza.ppbacore.models.FacePhotoType;
import ro.renriza.ppbacore.models.FaceVector;
import ro.renriza.ppbacore.models.PersonalInfo;
import ro.renriza.ppbacore.models.RegisterConfig;
import ro.renriza.ppbacore.repository.ppbaconnector.models.CheckUpdateResponse;

public final class RegisterManager {
    private static final String TAG = "RegisterManager";

    private final @NonNull Ppba ppba;
    private final @NonNull String rsid;
    private final @Nullable InitialRegisterData initialRegisterData;
    /**
     * Starts as Uninitialized, so getState returns a value before initialization has run.
     */
    private final MutableLiveData<RegisterState> state = new MutableLiveData<>(new RegisterState.Uninitialized());
    private Document.Builder documentBuilder = null;
    /**
     * Set only by the config fetch and cleared by restart. addRawFacePhoto and both document scan
     * callbacks do nothing while this is null.
     */
    private RegisterConfig registerConfig = null;

    public RegisterManager(@NonNull Ppba ppba,
                           @NonNull String rsid,
                           @Nullable InitialRegisterData initialRegisterData) {
        this.ppba = ppba;
        this.rsid = rsid;
        this.initialRegisterData = initialRegisterData;
    }

    public Document.Builder getPpbaDocumentBuilder() {
        return documentBuilder;
    }

    /**
     * Two chained remote calls: the update check, then the config fetch. A failure in either posts
     * an Error whose previous state is Uninitialized, so resolving that error returns to
     * Uninitialized without retrying.
     */
    public void startInitialization() {
        updateState(new RegisterState.Initializing());

        ppba.checkUpdateNeeded(new FailableResultCallback<CheckUpdateResponse, Exception>() {
            @Override
            public void onSuccess(CheckUpdateResponse checkUpdateResponse) {
                if (checkUpdateResponse.isUpdateNeeded()) {
                    final RegisterError e = new RegisterError(RegisterError.Code.UPDATE_NEEDED);
                    updateState(new RegisterState.Error(e, new RegisterState.Uninitialized()));
                    return;
                }

                ppba.fetchRegisterConfig(rsid, new FailableResultCallback<RegisterConfig, Exception>() {
                    @Override
                    public void onSuccess(RegisterConfig registerConfig) {
                        RegisterManager.this.registerConfig = registerConfig;
                        // When initial data is enabled and a uid was supplied, the introduction
                        // and document scans are skipped. The document face photo is null, so no
                        // portrait comparison is made.
                        if (registerConfig.isInitialDataEnabled() && initialRegisterData != null) {
                            updateState(new RegisterState.AwaitingFacePhotos(null,
                                    initialRegisterData.getUid(), registerConfig.getFacePhotos()));
                            return;
                        }

                        updateState(new RegisterState.Introduction());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        handleException(e, new RegisterState.Uninitialized());
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                handleException(e, new RegisterState.Uninitialized());
            }
        });
    }

    /**
     * Clears the config, so photo and scan callbacks are ignored until the new fetch completes.
     */
    public void restart() {
        updateState(new RegisterState.Uninitialized());
        documentBuilder = null;
        registerConfig = null;
        startInitialization();
    }

    public @Nullable RegisterState getState() {
        return state.getValue();
    }

    public @Nullable RegisterConfig getRegisterConfig() {
        return registerConfig;
    }

    public @NonNull LiveData<RegisterState> getStateLiveData() {
        return state;
    }

    /**
     * Ignored unless the config is loaded and the last non-error state is AwaitingFacePhotos with
     * a requested type still missing. It can therefore be called while an Error wraps that state,
     * to retry after a rejected photo.
     */
    public void addRawFacePhoto(@NonNull Bitmap originalImage) {
        if (registerConfig == null)
            return;

        final RegisterState lastValidState = getLastValidState();
        if (!(lastValidState instanceof RegisterState.AwaitingFacePhotos)) {
            return;
        }

        final RegisterState.AwaitingFacePhotos state = (RegisterState.AwaitingFacePhotos) lastValidState;
        final FacePhotoType nextMissingFacePhotoType = state.getNextMissingFacePhotoType();
        if (nextMissingFacePhotoType == null)
            return;

        // Once this value is current, further calls return early, because the last valid state is
        // no longer AwaitingFacePhotos.
        updateState(new RegisterState.ProcessingFacePhoto());
        // Works on a copy so the background task keeps its own instance even if restart sets the
        // field to null.
        final RegisterConfig registerConfig = new RegisterConfig(this.registerConfig);

        ppba.doOnBackgroundThread(() -> {
            // The padding is 60% of the image width, truncated to an int. For example, a width of
            // 1000 gives 600.
            int faceImagePadding = (int)(originalImage.getWidth() * 0.6);
            Optional<Bitmap> faceImageOpt = ppba.cropFace(originalImage, faceImagePadding);
            if (!faceImageOpt.isPresent()) {
                final RegisterError e = new RegisterError(RegisterError.Code.FACE_NOT_DETECTED);
                // The Error points back to the same AwaitingFacePhotos object, so photos already
                // accepted are kept.
                updateState(new RegisterState.Error(e, state));
                return;
            }

            Bitmap faceImage = faceImageOpt.get();
            final PpbaDataResult<Boolean> result = ppba.checkFaceImageQualityForRegistration(
                    faceImage, registerConfig.getLaplacianThreshold(), registerConfig.getFasThreshold());
            if (!result.isSuccess()) {
                onPpbaError(result.getError(), state);
                return;
            }

            FaceVector faceVector = ppba.convertFacePhotoToFaceVector(faceImage);

            // Vectors of the photos accepted so far, in capture order.
            List<FaceVector> existingFaceVectors = new ArrayList<>();
            for (FaceData faceData : state.getFaceDataList())
                existingFaceVectors.add(faceData.getFaceVector());

            try {
                ensureFaceVectorsSimilarity(existingFaceVectors, faceVector, registerConfig,
                        state.getDocumentFacePhoto());
            } catch (RegisterError e) {
                Log.w(TAG, "Face similarity check failed");
                updateState(new RegisterState.Error(e, state));
                return;
            } catch (Exception e) {
                RegisterError error = new RegisterError(RegisterError.Code.UNKNOWN, e);
                updateState(new RegisterState.Error(error, state));
                return;
            }

            // Mutates the shared state object in place. The same instance is posted again, so
            // observers see the updated count.
            state.addFaceData(new FaceData(nextMissingFacePhotoType, faceImage, faceVector));

            // For example, with three requested types, the first two photos each post the state
            // again and the third starts registration.
            if (!state.isAllFaceDataObtained()) {
                updateState(state);
                return;
            }

            safePerformFinalRegistrationStep(state);
        });
    }

    /**
     * Gathers the vectors in capture order and registers them under the session id and the uid
     * chosen when face capture began.
     */
    private void safePerformFinalRegistrationStep(@NonNull RegisterState.AwaitingFacePhotos state) {
        List<FaceVector> faceVectors = new ArrayList<>();
        for (FaceData faceData : state.getFaceDataList())
            faceVectors.add(faceData.getFaceVector());

        handleRegisteringState(new RegisterState.Registering(rsid, state.getUid(), faceVectors));
    }

    /**
     * Posts Registering before the remote call, so an Error created from a failure keeps this
     * object as its previous state. A failed result goes through fromPpbaError, which maps
     * connector errors to connectivity or session codes.
     */
    public void handleRegisteringState(@NonNull RegisterState.Registering registering) {
        updateState(registering);

        ppba.registerUserWithPpbaMultiple(
                registering.getRsid(),
                registering.getUid(),
                registering.getFaceVectors(),
                result -> {
                    if (result.isSuccess()) {
                        updateState(new RegisterState.Finished(result.getData()));
                    } else {
                        final RegisterError e = RegisterError.fromPpbaError(result.getError());
                        updateState(new RegisterState.Error(e, registering));
                    }
                }
        );

    }

    /**
     * Only the first photo is compared to the document portrait, and only when a portrait exists
     * and comparison is enabled. Every later photo is compared to the first accepted photo, not
     * the most recent one. A first photo with no portrait is not checked. For example, with a
     * similarity threshold of 0.8, a score of 0.75 throws NON_SIMILAR_FACE_PHOTOS.
     */
    private void ensureFaceVectorsSimilarity(
            @NonNull List<FaceVector> existentFaceVectors,
            @NonNull FaceVector faceVector,
            @NonNull RegisterConfig registerConfig,
            @Nullable Bitmap documentFacePhoto
    ) throws RegisterError {
        Optional<Bitmap> documentFacePhotoOptional = Optional.ofNullable(documentFacePhoto);
        if (existentFaceVectors.isEmpty() && documentFacePhotoOptional.isPresent() && shouldCompareDocumentFaceImage(registerConfig)) {
            // Calculate face vector for document photo as its the first one
            Bitmap documentFacePhotoBitmap = documentFacePhotoOptional.get();
            FaceVector documentFaceVector = ppba.convertFacePhotoToFaceVector(documentFacePhotoBitmap);

            if (ppba.compareFaceVectors(documentFaceVector, faceVector) < registerConfig.getDocumentFaceMatchPercentThreshold())
                throw new RegisterError(RegisterError.Code.FACE_PHOTO_AND_DOCUMENT_PORTRAIT_MISMATCH);

            return;
        }

        if (!existentFaceVectors.isEmpty()) {
            FaceVector previousFaceVector = existentFaceVectors.get(0);

            if (ppba.compareFaceVectors(previousFaceVector, faceVector) < registerConfig.getFacePhotoSimilarityThreshold())
                throw new RegisterError(RegisterError.Code.NON_SIMILAR_FACE_PHOTOS);
        }
    }

    /**
     * Only the three listed reasons post an Error. Other reasons post nothing, and unlike
     * fromPpbaError there is no mapping for an undetected face.
     */
    private void onPpbaError(@NonNull PpbaError error, @NonNull RegisterState state) {
        RegisterError e = null;
        switch (error.getReason()) {
            case FACE_SPOOFING_DETECTED:
                e = new RegisterError(RegisterError.Code.FACE_SPOOFING_DETECTED);
                break;
            case IMAGE_QUALITY_LOW:
                e = new RegisterError(RegisterError.Code.FACE_IMAGE_LOW_QUALITY);
                break;
            case INVALID_IMAGE:
                e = new RegisterError(RegisterError.Code.INVALID_IMAGE);
                break;
        }

        if (e != null) {
            updateState(new RegisterState.Error(e, state));
        }
    }

    /**
     * Posts the exact object saved when the error was raised, including any photos it has already
     * collected.
     */
    public void onErrorResolved(@NonNull RegisterState.Error error) {
        updateState(error.getPreviousState());
    }

    /**
     * Wraps the state beneath any current Error, so an Error never contains another Error.
     */
    public void onErrorOccurred(@NonNull RegisterError error) {
        updateState(new RegisterState.Error(error, getLastValidState()));
    }

    /**
     * When portrait comparison applies, moves on to the portrait scan and keeps the builder in
     * that state. Otherwise it builds the document now and derives the uid from the first name,
     * last name and personal number. Any failure while building goes back to MrzDocumentScan
     * without posting an Error.
     */
    public void onMrzDocumentScanCompleted(@NonNull Document.Builder documentBuilder) {
        if (registerConfig == null)
            return;

        final RegisterConfig registerConfig = new RegisterConfig(this.registerConfig);

        RegisterState state;

        if (shouldCompareDocumentFaceImage(registerConfig)) {
            state = new RegisterState.PortraitDocumentScan(documentBuilder);
        } else {
            try {
                Document document = documentBuilder.build();
                PersonalInfo personalInfo = new PersonalInfo(document.getFirstName(),
                        document.getLastName(), document.getPersonalNumber());
                String uid = Ppba.generateUidFromPersonalInfo(personalInfo);
                state = new RegisterState.AwaitingFacePhotos(document.getFaceImage(), uid, registerConfig.getFacePhotos());
            } catch (Exception e) {
                state = new RegisterState.MrzDocumentScan();
            }
        }

        updateState(state);
    }

    /**
     * Derives the uid the same way as the MRZ path. Any failure returns to MrzDocumentScan without
     * posting an Error.
     */
    public void onPortraitDocumentScanCompleted(@NonNull Document.Builder documentBuilder) {
        if (registerConfig == null)
            return;

        try {
            Document document = documentBuilder.build();
            PersonalInfo personalInfo = new PersonalInfo(document.getFirstName(),
                    document.getLastName(), document.getPersonalNumber());
            String uid = Ppba.generateUidFromPersonalInfo(personalInfo);
            updateState(new RegisterState.AwaitingFacePhotos(document.getFaceImage(), uid, registerConfig.getFacePhotos()));
        } catch (Exception e) {
            updateState(new RegisterState.MrzDocumentScan());
        }
    }

    public void resetToInitialDocumentScan() {
        updateState(new RegisterState.MrzDocumentScan());
    }

    /**
     * Unwraps only one level of Error. The state may be null only if the Error was created with a
     * null previous state.
     */
    private RegisterState getLastValidState() {
        if (this.state.getValue() instanceof RegisterState.Error) {
            return ((RegisterState.Error) this.state.getValue()).getPreviousState();
        } else {
            return this.state.getValue();
        }
    }

    /**
     * Comparison is off on the initial-data path, or when the document threshold is zero or below.
     * For example, a threshold of 0.0 disables it.
     */
    private boolean shouldCompareDocumentFaceImage(@NonNull RegisterConfig registerConfig) {
        if (registerConfig.isInitialDataEnabled() && initialRegisterData != null) {
            return false;
        }

        return registerConfig.getDocumentFaceMatchPercentThreshold() > 0.0f;
    }

    /**
     * postValue can be called from the background task and delivers on the main thread. getValue
     * may not show a posted value until it is delivered, and when several posts arrive before
     * delivery, observers see only the last one.
     */
    private void updateState(@NonNull RegisterState state) {
        this.state.postValue(state);
    }

    private void handleException(@NonNull Exception e, @Nullable RegisterState state) {
        RegisterError registerError = RegisterError.fromException(e);
        updateState(new RegisterState.Error(registerError, state));
    }

}
