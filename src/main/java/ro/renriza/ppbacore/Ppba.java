/*
 * Ties a face-biometric registration and login library together. It keeps the registered uid and a
 * key pair in one preferences store, loads three face models from the app assets, and talks to a
 * server through a connector client. Registration encrypts one or more face embeddings with a
 * freshly generated key pair in native code and stores the uid and key pair only after the server
 * accepts them. Login reads both values back, embeds a new face image, encrypts it with the stored
 * public key and sends it. Most work is submitted to a thread pool, and most results are posted
 * back to the main looper. Document scans are cropped to a region of interest, read for an MRZ,
 * and cropped again for a face that later feeds registration.
 */
package ro.renriza.ppbacore;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.camera.core.ImageProxy;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.zwp.mobilefacenet.MyUtil;
import com.zwp.mobilefacenet.faceantispoofing.FaceAntiSpoofing;
import com.zwp.mobilefacenet.mobilefacenet.MobileFaceNet;
import com.zwp.mobilefacenet.mtcnn.Align;
import com.zwp.mobilefacenet.mtcnn.Box;
import com.zwp.mobilefacenet.mtcnn.MTCNN;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import ro.renriza.ppbacore.models.FaceVector;
import ro.renriza.ppbacore.models.LoginConfig;
import ro.renriza.ppbacore.models.OtpConfig;
import ro.renriza.ppbacore.models.PersonalInfo;
import ro.renriza.ppbacore.models.RegisterConfig;
import ro.renriza.ppbacore.mrz.MrzException;
import ro.renriza.ppbacore.repository.ppbaconnector.PpbaConnectorClient;
import ro.renriza.ppbacore.repository.ppbaconnector.PpbaConnectorException;
import ro.renriza.ppbacore.repository.ppbaconnector.models.CheckUpdateResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.LoginConfigResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.RegisterConfigResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.SsiLoginResponse;
import ro.renriza.ppbacore.repository.sealkeystorage.SealKeyStorage;
import ro.renriza.ppbacore.repository.sealkeystorage.SharedPrefsKeyStorage;
import ro.renriza.ppbacore.repository.sealkeystorage.models.SealKeyPair;
import ro.renriza.ppbacore.repository.uidstorage.SharedPrefsUidStorage;
import ro.renriza.ppbacore.repository.uidstorage.UidStorage;
import ro.renriza.ppbacore.util.BitmapUtils;
import ro.renriza.ppbacore.util.RectUtils;
import ro.renriza.ppbacore.util.SHA256Calculator;

/**
 * A single instance holds the storage, models and connector for its whole lifetime. Every public
 * asynchronous method here shares those objects across the pool threads.
 */
public final class Ppba {
    private static final String TAG = "Ppba";

    /**
     * The pool has one thread per available processor, for example 8 threads on an 8-core device.
     * Tasks from doOnBackgroundThread all land here, so several model or network calls can run at
     * the same time.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * This handler is bound to the main looper. doOnMainThread therefore delivers results on the
     * UI thread, whichever thread posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DocumentProcessor documentProcessor = new DocumentProcessor();
    private final PpbaNative ppbaNative = new PpbaNative();

    /**
     * The uid and the seal key pair are written together after a successful registration and
     * cleared together on reset. loginUserWithPpba refuses to run unless both are present.
     */
    private final UidStorage uidStorage;
    private final SealKeyStorage sealKeyStorage;
    /**
     * This detector is used twice per crop: once on the raw image, and once more on the
     * landmark-aligned image.
     */
    private final MTCNN mtcnn;
    /**
     * The embedding model turns a face crop into the float vector that is compared, encrypted and
     * sent to the server.
     */
    private final MobileFaceNet mfn;
    /**
     * The model supplies both quality scores, a Laplacian clarity score and an anti-spoofing
     * score. These are checked against the lt and ft thresholds.
     */
    private final FaceAntiSpoofing fas;
    private final PpbaConnectorClient ppbaConnectorClient;
    private final PpbaConfig ppbaConfig;

    /**
     * The storage is built first and the models second. An IOException while loading any model
     * asset is rethrown unchecked, so construction fails instead of leaving a Ppba without models.
     */
    public Ppba(PpbaConfig ppbaConfig, Context context) {
        SharedPreferences sharedPreferences = createSharedPreferences(context);
        this.uidStorage = new SharedPrefsUidStorage(sharedPreferences);
        // Both storages wrap the same SharedPreferences instance, so they share one file and one
        // encryption setup.
        this.sealKeyStorage = new SharedPrefsKeyStorage(sharedPreferences);

        try {
            mtcnn = new MTCNN(context.getAssets());
            mfn = new MobileFaceNet(context.getAssets());
            fas = new FaceAntiSpoofing(context.getAssets());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The api key given here to the client is also passed again on every postAnalytic call.
        ppbaConnectorClient = new PpbaConnectorClient(context, ppbaConfig.getServerUrl(), new OkHttpClient(), ppbaConfig.getApiKey());
        this.ppbaConfig = ppbaConfig;
    }

    /**
     * The conversion is delegated with a fixed true flag. A null result is treated as a failure by
     * cropFaceFromDocumentImage and by processDocumentWithMrz.
     */
    public static Bitmap getBitmap(ImageProxy imageProxy) {
        return BitmapUtils.getBitmap(imageProxy, true);
    }

    /**
     * Builds a stable uid from identity fields. For example, "Ștefan", "Pop" and "123" lose their
     * diacritics and become "Stefan.Pop.123", which is lower-cased to "stefan.pop.123", hashed,
     * and the hash string upper-cased. The same person therefore yields the same uid whatever
     * accents or letter case the source used.
     */
    static String generateUid(String firstName, String lastName, String personalNumber) {
        firstName = removeAccents(firstName);
        lastName = removeAccents(lastName);
        personalNumber = removeAccents(personalNumber);

        // The dot separators are part of the hashed text. Changing them, or the field order,
        // changes every uid and breaks matching with uids already stored or registered.
        String rawUid = firstName + "." + lastName + "." + personalNumber;
        // Locale.ROOT keeps the lower-casing independent of the device language, so the same input
        // hashes the same way on every phone.
        String uid = SHA256Calculator.calculateSHA256(rawUid.toLowerCase(Locale.ROOT));
        // The helper's result must not be null, otherwise this throws NullPointerException. The
        // final upper-casing uses the default locale, unlike the lower-casing above.
        return Objects.requireNonNull(uid).toUpperCase();
    }

    /**
     * Null input returns null. For other input, NFD splits letters such as "é" into a base letter
     * plus a combining mark, and the regex then deletes the marks, leaving "e".
     */
    public static String removeAccents(String original) {
        if (original == null) {
            return null;
        }

        String normalized = Normalizer.normalize(original, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(normalized).replaceAll("");
    }

    public SemanticVersion getLibraryVersion() {
        return ppbaConfig.getLibraryVersion();
    }

    /**
     * First tries an AES-256 encrypted store backed by a MasterKey. If key or file setup throws,
     * it falls back to a plain private SharedPreferences file with the same name, so callers
     * always get a usable store.
     */
    private SharedPreferences createSharedPreferences(Context context) {
        SharedPreferences encryptedSharedPreferences;
        try {
            encryptedSharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    "PpbaSharedPreferences",
                    new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            Log.d(TAG, "Successfully setup EncryptedSharedPreferences");
        } catch (GeneralSecurityException | IOException e) {
            Log.w(TAG, "Failed to setup EncryptedSharedPreferences. Setting up unencrypted SharedPreferences. Error reason: " + e);
            // Anything written after this fallback is stored unencrypted under the name the
            // encrypted store would use.
            encryptedSharedPreferences = context.getSharedPreferences("PpbaSharedPreferences", Context.MODE_PRIVATE);
        }

        return encryptedSharedPreferences;
    }

    /**
     * This thin wrapper over the native code returns the encrypted vector as a String. The
     * connector sends that String as is.
     */
    private String encryptDoubleArrayJNI(String publicKey, double[] message) {
        return ppbaNative.encryptDoubleArrayJNI(publicKey, message);
    }

    /**
     * Each call creates a new key pair in native code. Registration uses a fresh pair every time.
     */
    private SealKeyPair generateKeyPair() {
        return ppbaNative.generateKeyPair();
    }

    /**
     * The comparison is delegated to the embedding model on the raw float vectors. The meaning and
     * range of the returned score come from MobileFaceNet.
     */
    public float compareFaceVectors(FaceVector faceVectorLhs, FaceVector faceVectorRhs) {
        return mfn.compareFaceVectors(faceVectorLhs.getEmbeddings(), faceVectorRhs.getEmbeddings());
    }

    /**
     * This runs on the caller's thread up to the network call, and key generation and encryption
     * happen inline. Only after the server accepts are the uid and key pair persisted and the
     * result reported through an analytics round trip.
     */
    public void registerUserWithPpbaMultiple(
            String rsid,
            String uid,
            List<FaceVector> faceVectors,
            PpbaDataResultCallback<PpbaRegisterData> callback
    ) {
        SealKeyPair sealKeyPair = generateKeyPair();

        // The result keeps the input order: entry i is the encryption of faceVectors.get(i). An
        // empty list sends an empty array.
        String[] encodedEmbeddings = new String[faceVectors.size()];

        for (int i = 0, size = faceVectors.size(); i < size; i++) {
            FaceVector faceVector = faceVectors.get(i);

            // Every embedding is encrypted under the same public key from this call's key pair.
            // The matching secret key travels with them in the register request.
            encodedEmbeddings[i] = encryptDoubleArrayJNI(sealKeyPair.getPublicKey(), faceVector.getEmbeddingsAsDouble());
        }

        ppbaConnectorClient.registerPpbaMultiple(rsid, uid, encodedEmbeddings, sealKeyPair.getSecretKey(), new PpbaConnectorClient.DataCallback<String>() {
            @Override
            public void onData(String data) {
                // Storing happens only in onData. A failed registration leaves any previously
                // stored uid and key pair untouched.
                uidStorage.storeUid(uid);
                sealKeyStorage.storeSealKeyPair(sealKeyPair);

                // A null callback skips the analytics event entirely, but the uid and key pair are
                // still stored.
                if (callback != null) {
                    // The registration result is delivered only after the analytics post
                    // completes. Both branches report the same success, so an analytics failure
                    // cannot turn a completed registration into an error.
                    postAnalytic("register_success_ppba", null, new PpbaVoidResultCallback() {
                        @Override
                        public void onSuccess() {
                            PpbaRegisterData ppbaRegisterData = new PpbaRegisterData(data);
                            callback.onPpbaDataResult(PpbaDataResult.success(ppbaRegisterData));
                        }

                        @Override
                        public void onFailure(PpbaError error) {
                            PpbaRegisterData ppbaRegisterData = new PpbaRegisterData(data);
                            callback.onPpbaDataResult(PpbaDataResult.success(ppbaRegisterData));
                        }
                    });
                }
            }

            @Override
            public void onError(PpbaConnectorException e) {
                // The connector exception is wrapped as SERVER_ERROR, and its text is sent as the
                // "error" metadata of the failure event.
                PpbaError ppbaError = new PpbaError(PpbaError.Reason.SERVER_ERROR, e);

                if (callback != null) {
                    HashMap<String, Object> metadata = new HashMap<>();
                    metadata.put("error", e.toString());

                    // As on success, the original registration error is delivered whether or not
                    // the analytics post itself succeeds.
                    postAnalytic("register_failed_ppba", metadata, new PpbaVoidResultCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onPpbaDataResult(PpbaDataResult.failure(ppbaError));
                        }

                        @Override
                        public void onFailure(PpbaError error) {
                            callback.onPpbaDataResult(PpbaDataResult.failure(ppbaError));
                        }
                    });
                }
            }
        });
    }

    /**
     * This only forwards the token and status to the server, with no local storage change. The
     * outcome is posted to the main thread, and a null callback is allowed.
     */
    public void registerUserWithSsi(
            String ppbaToken,
            String status,
            PpbaVoidResultCallback callback
    ) {
        doOnBackgroundThread(
                () -> ppbaConnectorClient.registerSsi(
                        ppbaToken,
                        status,
                        new PpbaConnectorClient.NoDataCallback() {
                            @Override
                            public void onSuccess() {
                                doOnMainThread(() -> {
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                });
                            }

                            @Override
                            public void onError(PpbaConnectorException exception) {
                                doOnMainThread(() -> {
                                    if (callback != null) {
                                        callback.onFailure(new PpbaError(PpbaError.Reason.SERVER_ERROR, exception));
                                    }
                                });
                            }
                        }

                )
        );
    }

    /**
     * Exchanges the two tokens for an auth payload. The server response fields are copied one to
     * one into AuthPayload, and the result is posted to the main thread. A null callback is
     * allowed.
     */
    public void loginUserWithSsi(
            String ppbaToken,
            String ssiToken,
            PpbaDataResultCallback<AuthPayload> callback
    ) {
        Log.i(TAG, "loginUserWithSsi");

        doOnBackgroundThread(
                () -> ppbaConnectorClient.loginSsi(
                        ppbaToken,
                        ssiToken,
                        new PpbaConnectorClient.DataCallback<SsiLoginResponse>() {
                            @Override
                            public void onData(SsiLoginResponse data) {
                                doOnMainThread(() -> {
                                    if (callback != null) {
                                        PpbaDataResult<AuthPayload> result = PpbaDataResult.success(
                                                new AuthPayload(
                                                        data.getAccessToken(),
                                                        data.getExpiresIn(),
                                                        data.getRefreshToken(),
                                                        data.getRefreshExpiresIn(),
                                                        data.getTokenType(),
                                                        data.getIdToken(),
                                                        data.getSessionState(),
                                                        data.getScope()
                                                )
                                        );
                                        callback.onPpbaDataResult(result);
                                    }
                                });
                            }

                            @Override
                            public void onError(PpbaConnectorException e) {
                                PpbaError error = new PpbaError(PpbaError.Reason.SERVER_ERROR, e);

                                doOnMainThread(() -> {
                                    if (callback != null) {
                                        callback.onPpbaDataResult(PpbaDataResult.failure(error));
                                    }
                                });
                            }
                        }

                )
        );
    }

    /**
     * The callback must be non-null. Both the missing-registration paths and the server result
     * call it on the main thread without a null check.
     */
    public void loginUserWithPpba(
            String lsid,
            Bitmap faceImage,
            PpbaDataResultCallback<PpbaLoginData> callback
    ) {
        Log.i(TAG, "loginUserWithPpba");

        doOnBackgroundThread(() -> {
            // The uid is checked first and the key pair second. Both missing values map to the
            // same NOT_REGISTERED_ON_DEVICE error, and either one ends the task before any model
            // work.
            String uid = uidStorage.getUid();
            if (uid == null) {
                doOnMainThread(() -> {
                    callback.onPpbaDataResult(
                            PpbaDataResult.failure(
                                    new PpbaError(PpbaError.Reason.NOT_REGISTERED_ON_DEVICE)
                            )
                    );
                });
                return;
            }

            SealKeyPair sealKeyPair = sealKeyStorage.readSealKeyPair();
            if (sealKeyPair == null) {
                doOnMainThread(() -> {
                    callback.onPpbaDataResult(
                            PpbaDataResult.failure(
                                    new PpbaError(PpbaError.Reason.NOT_REGISTERED_ON_DEVICE)
                            )
                    );
                });
                return;
            }

            // The face image is embedded on the pool thread and encrypted with the stored public
            // key, the same key scheme used at registration.
            FaceVector faceVector = convertFacePhotoToFaceVector(faceImage);
            String encryptedFaceVector = encryptDoubleArrayJNI(sealKeyPair.getPublicKey(), faceVector.getEmbeddingsAsDouble());

            // The stored secret key is sent along with the encrypted vector. The uid parameter of
            // onData is the server's reply and shadows the stored uid.
            ppbaConnectorClient.loginPpba(lsid, uid, encryptedFaceVector, sealKeyPair.getSecretKey(), new PpbaConnectorClient.DataCallback<String>() {
                @Override
                public void onData(String uid) {
                    doOnMainThread(() -> {
                        PpbaDataResult<PpbaLoginData> result = PpbaDataResult.success(
                                new PpbaLoginData(uid)
                        );
                        callback.onPpbaDataResult(result);
                    });
                }

                @Override
                public void onError(PpbaConnectorException e) {
                    PpbaError error = new PpbaError(PpbaError.Reason.SERVER_ERROR, e);

                    doOnMainThread(() -> {
                        callback.onPpbaDataResult(
                                PpbaDataResult.failure(error)
                        );
                    });
                }
            });
        });
    }

    /**
     * Needs no local registration state, because the server resolves the uid from the pin and
     * token. The callback must be non-null, and results arrive on the main thread.
     */
    public void loginUserWithPin(
            String pin,
            String ppbaToken,
            PpbaDataResultCallback<PpbaLoginData> callback
    ) {
        doOnBackgroundThread(
                () -> ppbaConnectorClient.loginWithPin(
                        pin,
                        ppbaToken,
                        new PpbaConnectorClient.DataCallback<String>() {
                            @Override
                            public void onData(String uid) {
                                doOnMainThread(() -> {
                                    PpbaDataResult<PpbaLoginData> result = PpbaDataResult.success(
                                            new PpbaLoginData(uid)
                                    );
                                    callback.onPpbaDataResult(result);
                                });
                            }

                            @Override
                            public void onError(PpbaConnectorException e) {
                                PpbaError error = new PpbaError(PpbaError.Reason.SERVER_ERROR, e);

                                doOnMainThread(() -> {
                                    callback.onPpbaDataResult(PpbaDataResult.failure(error));
                                });
                            }
                        }
                )
        );
    }

    /**
     * Same as passing a null uid.
     */
    public void resetRegistration(PpbaVoidResultCallback callback) {
        resetRegistration(null, callback);
    }

    /**
     * An explicit uid takes priority over the stored one. Either way, a successful unregister
     * clears the locally stored uid and key pair.
     */
    public void resetRegistration(String uid, PpbaVoidResultCallback callback) {
        doOnBackgroundThread(
                () -> {
                    String userUid = uid != null ? uid : uidStorage.getUid();
                    // With no uid passed and none stored, the method fails locally with
                    // NOT_REGISTERED_ON_DEVICE and makes no network call.
                    if (userUid == null) {
                        PpbaError error = new PpbaError(PpbaError.Reason.NOT_REGISTERED_ON_DEVICE);
                        doOnMainThread(() -> callback.onFailure(error));
                        return;
                    }

                    ppbaConnectorClient.unregister(
                            userUid,
                            new PpbaConnectorClient.NoDataCallback() {
                                @Override
                                public void onSuccess() {
                                    // Local state is cleared only after the server confirms, so a
                                    // server error leaves the device still registered.
                                    uidStorage.clear();
                                    sealKeyStorage.clear();

                                    doOnMainThread(callback::onSuccess);
                                }

                                @Override
                                public void onError(PpbaConnectorException e) {
                                    PpbaError error = new PpbaError(PpbaError.Reason.SERVER_ERROR, e);
                                    doOnMainThread(() -> callback.onFailure(error));
                                }
                            }
                    );
                }
        );
    }

    /**
     * This reflects only the stored uid. A device can report true here while its key pair is
     * missing, and loginUserWithPpba would then still fail.
     */
    public boolean isUserRegistered() {
        return uidStorage.isUidStored();
    }

    /**
     * Converts the frame, crops it to the caller's region of interest, keeps the left half and
     * looks for a face there. A null bitmap is reported as a null face on the main thread.
     */
    public void cropFaceFromDocumentImage(ImageProxy imageProxy, RoiCalculator roiCalculator, CropFaceCallback callback) {
        doOnBackgroundThread(() -> {
            Bitmap bitmap = getBitmap(imageProxy);
            if (bitmap == null) {
                doOnMainThread(() -> callback.onFaceCropResult(null));
                return;
            }

            // The ROI is computed from the full frame's bounds. For example, it might yield an
            // 800x500 crop, whose left half is then 400x500.
            Bitmap croppedBitmap = BitmapUtils.crop(bitmap, roiCalculator.calculate(BitmapUtils.getRect(bitmap)));

            Rect leftSideRect = RectUtils.cropLeftPercentage(BitmapUtils.getRect(croppedBitmap), 50.f);

            Bitmap leftSide = BitmapUtils.crop(croppedBitmap, leftSideRect);

            // The blocking mode is used because this already runs on a pool thread. The face
            // search runs inline with minimum face size width/5, for example 400/5 = 80 px.
            cropFace(leftSide, true, callback);
        });
    }

    /**
     * Unlike the login methods, this does not route its results through doOnMainThread. The
     * callback may therefore run off the main thread, and it must be non-null.
     */
    public void checkLoginEnabled(String lsid, PpbaVoidResultCallback callback) {
        doOnBackgroundThread(() -> {
            String uid = uidStorage.getUid();
            if (uid == null) {
                callback.onFailure(new PpbaError(PpbaError.Reason.NOT_REGISTERED_ON_DEVICE));
                return;
            }

            ppbaConnectorClient.checkLoginEnabled(
                    lsid,
                    uid,
                    new PpbaConnectorClient.NoDataCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(PpbaConnectorException e) {
                            PpbaError error = new PpbaError(PpbaError.Reason.SERVER_ERROR, e);
                            callback.onFailure(error);
                        }
                    }
            );
        });
    }

    /**
     * Fire-and-forget when the callback is null. Otherwise the callback is invoked directly from
     * the connector callback, not posted to the main thread.
     */
    public void postAnalytic(String eventName, Map<String, Object> metadata, PpbaVoidResultCallback callback) {
        doOnBackgroundThread(
                () -> ppbaConnectorClient.postAnalytic(
                        ppbaConfig.getApiKey(),
                        eventName,
                        metadata,
                        new PpbaConnectorClient.NoDataCallback() {
                            @Override
                            public void onSuccess() {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }

                            @Override
                            public void onError(PpbaConnectorException e) {
                                if (callback != null) {
                                    PpbaError error = new PpbaError(PpbaError.Reason.SERVER_ERROR, e);
                                    callback.onFailure(error);
                                }
                            }
                        }
                )
        );
    }

    /*****************************************************************************************************
     *                                         MTCNN FUNCTIONS
     ****************************************************************************************************/

    private Bitmap tryCropFace(Bitmap originalBitmap, int minFaceSize) {
        // The copy is made with the source config and is immutable. Detection and alignment then
        // work on the copy, not on the caller's bitmap.
        Bitmap copyBitmap = originalBitmap.copy(originalBitmap.getConfig(), false);
        Vector<Box> boxes;
        boxes = mtcnn.detectFaces(copyBitmap, minFaceSize);
        // No face on the first pass yields null, which callers report as a failed crop.
        if (boxes.isEmpty()) return null;
        // Only the first detected box is used, and its landmarks drive the alignment. A second
        // detection runs because box coordinates from the raw image do not fit the aligned image.
        Bitmap alignBitmap = Align.face_align(copyBitmap, boxes.get(0).landmark);
        //第二次识别
        boxes = mtcnn.detectFaces(alignBitmap, minFaceSize);
        if (boxes.isEmpty()) return null;
        Box box = boxes.get(0);
        // The box is squared and then clamped to the aligned image's width and height, so the crop
        // rectangle stays inside the bitmap.
        box.toSquareShape();
        box.limitSquare(alignBitmap.getWidth(), alignBitmap.getHeight());
        Rect rect = box.transform2Rect();
        Bitmap cropBitmap = MyUtil.crop(alignBitmap, rect);
        return cropBitmap;
    }

    /**
     * Behaves the same as cropFace(Bitmap, CropFaceCallback), but without the log line.
     */
    public void cropFaceNew(Bitmap originalBitmap, CropFaceCallback callback) {
        cropFace(originalBitmap, false, callback);
    }

    /**
     * This synchronous variant lets the caller choose the minimum face size, and it runs on the
     * caller's thread. It mirrors tryCropFace but signals "no face" with an empty Optional instead
     * of null.
     */
    public Optional<Bitmap> cropFace(Bitmap originalBitmap, int minFaceSize) {
        Bitmap copyBitmap = originalBitmap.copy(originalBitmap.getConfig(), false);

        //先识别一次，验证是否存在人脸
        Vector<Box> boxes = mtcnn.detectFaces(copyBitmap, minFaceSize);
        if (boxes.isEmpty()) return Optional.empty();
        Bitmap alignBitmap = Align.face_align(copyBitmap, boxes.get(0).landmark);
        //第二次识别
        boxes = mtcnn.detectFaces(alignBitmap, minFaceSize);
        if (boxes.isEmpty()) return Optional.empty();
        Box box = boxes.get(0);
        box.toSquareShape();
        box.limitSquare(alignBitmap.getWidth(), alignBitmap.getHeight());
        //裁剪出人脸
        Rect rect = box.transform2Rect();
        Bitmap cropBitmap = MyUtil.crop(alignBitmap, rect);
        return Optional.of(cropBitmap);
    }

    public void cropFace(Bitmap originalBitmap, CropFaceCallback callback) {
        Log.i(TAG, "cropFace");

        cropFace(originalBitmap, false, callback);
    }

    /**
     * When blocking is true, detection runs on the current thread, which is meant for callers
     * already on the pool. When it is false, detection is submitted to the pool. In both cases the
     * result, possibly null, is posted to the main thread.
     */
    private void cropFace(Bitmap originalBitmap, boolean blocking, CropFaceCallback callback) {
        if (blocking) {
            // The minimum face size scales with the image: a 1000 px wide image only accepts faces
            // of about 200 px or more.
            Bitmap bitmap = tryCropFace(originalBitmap, originalBitmap.getWidth() / 5);
            doOnMainThread(() -> callback.onFaceCropResult(bitmap));
        } else {
            doOnBackgroundThread(() -> {
                Bitmap bitmap = tryCropFace(originalBitmap, originalBitmap.getWidth() / 5);
                doOnMainThread(() -> callback.onFaceCropResult(bitmap));
            });
        }
    }

    /*****************************************************************************************************
     *                                         DOCUMENT FUNCTIONS
     ****************************************************************************************************/

    public void processDocumentWithMrz(final ImageProxy imageProxy, RoiCalculator roiCalculator, final FailableResultCallback<Document.Builder, Exception> callback) {
        // Flow: frame, then ROI crop, then the MRZ region, then DocumentProcessor. For
        // single-sided ID cards and passports a face crop must also succeed before onSuccess. Any
        // failure reaches the callback on the main thread.
        doOnBackgroundThread(() -> {
            Bitmap bitmap = getBitmap(imageProxy);
            if (bitmap == null) {
                doOnMainThread(() -> callback.onFailure(new RuntimeException("Unable to obtain bitmap")));
                return;
            }
            Bitmap croppedBitmap = BitmapUtils.crop(bitmap, roiCalculator.calculate(BitmapUtils.getRect(bitmap)));
            // Only this bottom-cropped region goes to the MRZ reader. The face is cropped
            // separately from a fresh conversion of the same imageProxy.
            Bitmap mrzBitmap = BitmapUtils.cropBottomPercent(croppedBitmap, 35);

            documentProcessor.processDocumentWithMrz(mrzBitmap, new FailableResultCallback<Document.Builder, MrzException>() {
                @Override
                public void onSuccess(Document.Builder result) {
                    // Only these two document types are required to carry a face. Every other type
                    // succeeds without setting a face image.
                    if (result.getType() == Document.DocumentType.ID_CARD_SINGLE_SIDE || result.getType() == Document.DocumentType.PASSPORT) {
                        cropFaceFromDocumentImage(imageProxy, roiCalculator, faceImage -> {
                            if (faceImage == null) {
                                // A missing face turns an otherwise valid MRZ read into
                                // UNABLE_TO_DETECT_FACE_ON_IMAGE, so the caller never receives a
                                // builder without a face for these types.
                                doOnMainThread(() -> callback.onFailure(new PpbaError(PpbaError.Reason.UNABLE_TO_DETECT_FACE_ON_IMAGE)));
                            } else {
                                result.setFaceImage(faceImage);
                                doOnMainThread(() -> callback.onSuccess(result));
                            }
                        });
                    } else {
                        doOnMainThread(() -> callback.onSuccess(result));
                    }
                }

                @Override
                public void onFailure(MrzException failResponse) {
                    doOnMainThread(() -> callback.onFailure(failResponse));
                }
            });
        });
    }

    /*****************************************************************************************************
     *                                         LIVENESS FUNCTIONS
     ****************************************************************************************************/

    public PpbaDataResult<Boolean> checkFaceImageQualityForRegistration(Bitmap bitmap, int lt, float ft) {
        // Runs synchronously on the caller's thread. Both checks score a 256x256 rescale, so the
        // thresholds refer to that size regardless of the input resolution.
        Bitmap resizedFaceImage = Bitmap.createScaledBitmap(bitmap, 256, 256, true);

        // An lt of zero or less disables the clarity check. Otherwise a clarity below lt fails,
        // for example a score of 80 against lt=100.
        if (lt > 0) {
            int clarity = fas.laplacian(resizedFaceImage);
            if (clarity < lt) {
                Log.w(TAG, String.format(Locale.ENGLISH, "Failed laplacian check; threshold=%d, score=%d", lt, clarity));

                Map<String, Object> metadata = new HashMap<>();
                metadata.put("score", clarity);
                metadata.put("threshold", lt);
                // The analytics event is sent in the background with no callback. The failure is
                // returned at once, without waiting for it.
                postAnalytic("register_failed_laplacian", metadata, null);

                return PpbaDataResult.failure(
                        new PpbaError(PpbaError.Reason.IMAGE_QUALITY_LOW)
                );
            }
        }

        // An ft of 1 or more disables the anti-spoofing check. With ft=0.2, a score of 0.35 fails
        // and 0.15 passes, since a higher score counts as spoofing here.
        if (ft < 1.f) {
            float score = fas.antiSpoofing(resizedFaceImage);
            if (score > ft) {
                Log.w(TAG, String.format(Locale.ENGLISH, "Failed anti-spoofing check; threshold=%4.3f, score=%4.3f", ft, score));

                Map<String, Object> metadata = new HashMap<>();
                metadata.put("score", score);
                metadata.put("threshold", ft);
                postAnalytic("register_failed_fas", metadata, null);

                return PpbaDataResult.failure(
                        new PpbaError(PpbaError.Reason.FACE_SPOOFING_DETECTED)
                );
            }
        }

        return PpbaDataResult.success(true);
    }

    /**
     * Same scoring as the registration check, but it runs on the pool and always applies both
     * thresholds. A non-positive lt or an ft of 1 or more therefore does not skip a check here.
     * Exactly one callback method is posted to the main thread.
     */
    public void checkFaceImageQualityForLogin(
            Bitmap bitmap,
            int lt,
            float ft,
            CheckFaceImageQualityCallback callback
    ) {
        doOnBackgroundThread(
                () -> {
                    Bitmap resizedFaceImage = Bitmap.createScaledBitmap(bitmap, 256, 256, true);

                    int clarity = fas.laplacian(resizedFaceImage);
                    if (clarity < lt) {
                        Log.w(TAG, String.format(Locale.ENGLISH, "Failed laplacian check; threshold=%d, score=%d", lt, clarity));
                        // The user-facing result is posted before the analytics event. Returning
                        // right after it stops the anti-spoofing check from running on an unclear
                        // image.
                        doOnMainThread(() -> callback.onFaceImageQualityInsufficient(
                                CheckFaceImageQualityCallback.Error.LOW_IMAGE_QUALITY
                        ));

                        Map<String, Object> metadata = new HashMap<>();
                        metadata.put("score", clarity);
                        metadata.put("threshold", lt);
                        postAnalytic("login_failed_laplacian", metadata, null);

                        return;
                    }

                    float score = fas.antiSpoofing(resizedFaceImage);
                    if (score > ft) {
                        Log.w(TAG, String.format(Locale.ENGLISH, "Failed anti-spoofing check; threshold=%4.3f, score=%4.3f", ft, score));
                        doOnMainThread(() -> callback.onFaceImageQualityInsufficient(
                                CheckFaceImageQualityCallback.Error.FACE_SPOOFING_DETECTED
                        ));

                        Map<String, Object> metadata = new HashMap<>();
                        metadata.put("score", score);
                        metadata.put("threshold", ft);
                        postAnalytic("login_failed_fas", metadata, null);

                        return;
                    }

                    // The original bitmap is handed back, not the 256x256 copy used for scoring.
                    doOnMainThread(() -> callback.onFaceImageQualitySufficient(bitmap));
                }
        );
    }

    /*****************************************************************************************************
     *                                         FACE VECTOR FUNCTIONS
     ****************************************************************************************************/

    public static String generateUidFromPersonalInfo(PersonalInfo personalInfo) {
        // Delegates to generateUid, so the same name and personal number always map to the same
        // uid.
        return generateUid(
                personalInfo.getFirstName(),
                personalInfo.getLastName(),
                personalInfo.getPersonalNumber()
        );
    }

    /**
     * Runs on the caller's thread with no face detection of its own. The image is expected to be
     * an already cropped face, such as one from cropFace.
     */
    public FaceVector convertFacePhotoToFaceVector(Bitmap faceImage) {
        float[] embeddings = mfn.extractFaceVectorFromImage(faceImage);
        return new FaceVector(embeddings);
    }

    /*****************************************************************************************************
     *                                         CONFIG FUNCTIONS
     ****************************************************************************************************/

    public void doOnBackgroundThread(Runnable runnable) {
        // An exception thrown inside the runnable is kept in the Future that submit returns. That
        // Future is discarded, so the exception does not propagate to the caller.
        executorService.submit(runnable);
    }

    public void doOnMainThread(Runnable runnable) {
        // Posting is asynchronous even when called from the main thread. The runnable runs on a
        // later loop iteration.
        mainHandler.post(runnable);
    }

    /**
     * Maps the server response into RegisterConfig field by field. Success and failure both reach
     * the callback directly from the connector, not through doOnMainThread.
     */
    public void fetchRegisterConfig(
            String rsid,
            FailableResultCallback<RegisterConfig, Exception> callback
    ) {
        doOnBackgroundThread(() -> ppbaConnectorClient.getRegisterConfig(
                rsid,
                new PpbaConnectorClient.DataCallback<RegisterConfigResponse>() {
                    @Override
                    public void onData(RegisterConfigResponse data) {
                        RegisterConfig registerConfig = new RegisterConfig(
                                data.getFt(),
                                data.getLt(),
                                data.getDfmpt(),
                                data.getIde(),
                                data.getFacePhotos(),
                                data.getFaceSimilarityThreshold()
                        );

                        callback.onSuccess(registerConfig);
                    }

                    @Override
                    public void onError(PpbaConnectorException e) {
                        callback.onFailure(e);
                    }
                }
        ));
    }

    /**
     * Sends the configured library version and passes the server's answer through unchanged, on
     * the connector's callback thread.
     */
    public void checkUpdateNeeded(FailableResultCallback<CheckUpdateResponse, Exception> callback) {
        doOnBackgroundThread(() -> ppbaConnectorClient.checkUpdateNeeded(
                ppbaConfig.getLibraryVersion(),
                new PpbaConnectorClient.DataCallback<CheckUpdateResponse>() {
                    @Override
                    public void onData(CheckUpdateResponse data) {
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onError(PpbaConnectorException e) {
                        callback.onFailure(e);
                    }
                }
        ));
    }

    public void fetchLoginConfig(
            String lsid,
            FailableResultCallback<LoginConfig, Exception> callback
    ) {
        doOnBackgroundThread(() -> ppbaConnectorClient.getLoginConfig(
                lsid,
                new PpbaConnectorClient.DataCallback<LoginConfigResponse>() {
                    @Override
                    public void onData(LoginConfigResponse data) {
                        // The OTP config is built only when the OTP flag is set and a lifetime is
                        // present. Otherwise it is null, which means login without OTP.
                        LoginConfig loginConfig = new LoginConfig(
                                data.getFt(),
                                data.getLt(),
                                data.getBiometricTimeout(),
                                data.getOtp() && data.getOtpLifetime() != null
                                        ? new OtpConfig(data.getOtpLifetime())
                                        : null
                        );

                        callback.onSuccess(loginConfig);
                    }

                    @Override
                    public void onError(PpbaConnectorException e) {
                        callback.onFailure(e);
                    }
                }
        ));
    }

    /*****************************************************************************************************
     *                                         HELPERS
     ****************************************************************************************************/

    public interface PpbaDataResultCallback<T extends Serializable> {
        /**
         * The result type must be Serializable. Success and failure both arrive as a single
         * PpbaDataResult.
         */
        void onPpbaDataResult(PpbaDataResult<T> result);
    }

    /**
     * Each operation that uses this callback calls exactly one of its two methods.
     */
    public interface PpbaVoidResultCallback {
        void onSuccess();

        void onFailure(PpbaError error);
    }

    /**
     * A null faceImage means no face was found or no bitmap could be made.
     */
    public interface CropFaceCallback {
        void onFaceCropResult(Bitmap faceImage);
    }

    public static void initialise() {
    }

    public interface CheckFaceImageQualityCallback {
        enum Error {
            LOW_IMAGE_QUALITY,
            FACE_SPOOFING_DETECTED,
            CONFIGURATION_NOT_FETCHED,
        }

        /**
         * The image passed here is the caller's original bitmap, not the rescaled copy used for
         * scoring.
         */
        void onFaceImageQualitySufficient(final Bitmap faceImage);

        void onFaceImageQualityInsufficient(Error error);
    }
}
