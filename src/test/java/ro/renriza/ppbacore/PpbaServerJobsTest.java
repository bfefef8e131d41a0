/*
 * Drives the server-side jobs of Ppba end to end (registering a face, logging in by face, the PIN
 * step, SSI register and login, reset and face-quality checks) against a PpbaConnectorServer
 * started afresh for each test on a free port. Helpers crop faces the way the app sizes them, turn
 * them into FaceVector values and forward Ppba's callbacks into AtomicReference holders that await
 * waits on. Failures are unpacked by serverCode into the connector's ErrorCode and mapped through
 * RegisterError and LoginError, whose rules are also tested directly on hand-built
 * PpbaConnectorException values. Each test must call start before it uses ppba, and stopServer
 * releases the server afterwards.
 */
package ro.renriza.ppbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import connector.PpbaConnectorServer;
import ro.renriza.ppbacore.login.LoginError;
import ro.renriza.ppbacore.models.FaceVector;
import ro.renriza.ppbacore.register.RegisterError;
import ro.renriza.ppbacore.repository.ppbaconnector.PpbaConnectorException;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaConnectorErrorData;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaConnectorErrorData.ErrorCode;
import ro.renriza.testsupport.Flows;

/**
 * The jobs J6-J9 and J12 (register, login, PIN, SSI, reset, face quality) through Ppba against the connector, native
 * and face-model stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PpbaServerJobsTest {
    /**
     * A fixed uid sent with every registration; tokens the server issues belong to it.
     */
    private static final String UID = "5EED0000UID";

    private PpbaConnectorServer server;
    private Ppba ppba;

    /**
     * Runs after every test, including loginErrorsFromConnectorCodes, which never calls start,
     * hence the null check.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Most tests pass null where they need no particular setting; ppba is rebuilt each time so it
     * points at this server's URL.
     */
    private void start(Properties settings) throws IOException {
        server = PpbaConnectorServer.start(0, settings);
        ppba = new Ppba(Flows.config(server.getUrl()), RuntimeEnvironment.getApplication());
    }

    private static Bitmap photo(String name) {
        return BitmapFactory.decodeFile(Flows.image(name));
    }

    /** Another photo of face A: the same picture scaled and moved on the same background. */
    private static Bitmap otherPhotoOfA(float scale, int dx, int dy) {
        Bitmap a = photo("face.png");
        Bitmap out = Bitmap.createBitmap(a.getWidth(), a.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // The fixed background colour fills the margin that the scaled face leaves uncovered.
        canvas.drawColor(Color.rgb(40, 90, 140));
        // For a 200x200 image, scale 0.9 gives w = h = 180 and left = (200 - 180) / 2 + dx = 10 +
        // 12 = 22 for dx 12: the face is shrunk, centred, then shifted by dx and dy.
        int w = Math.round(a.getWidth() * scale), h = Math.round(a.getHeight() * scale);
        int left = (a.getWidth() - w) / 2 + dx, top = (a.getHeight() - h) / 2 + dy;
        // A null source rect draws the whole of a into the target rect, and FILTER_BITMAP_FLAG
        // smooths the scaling.
        canvas.drawBitmap(a, null, new Rect(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** The face cut out as the app does it (registration uses 0.6 x width, login width / 5). */
    private Bitmap face(Bitmap photo, int minFaceSize) {
        return ppba.cropFace(photo, minFaceSize).get();
    }

    private PpbaDataResult<PpbaRegisterData> register(String rsid, Bitmap... photos) {
        List<FaceVector> vectors = new ArrayList<>();
        for (Bitmap photo : photos) {
            // Each photo's face is cropped with a minimum size of 60% of its width, e.g. 300 for a
            // 500-pixel-wide photo (the cast truncates), before it becomes a vector.
            vectors.add(ppba.convertFacePhotoToFaceVector(face(photo, (int) (photo.getWidth() * 0.6))));
        }
        AtomicReference<PpbaDataResult<PpbaRegisterData>> result = new AtomicReference<>();
        // All vectors go into one registration call under rsid and the shared UID; the callback
        // stores its result and await waits for it.
        ppba.registerUserWithPpbaMultiple(rsid, UID, vectors, result::set);
        return await(result);
    }

    private String registerFaceA() {
        // Two different photos of the same face, the original and a shrunk, shifted copy, are
        // registered together.
        PpbaDataResult<PpbaRegisterData> result = register("rsid-1", photo("face.png"), otherPhotoOfA(0.9f, 12, -8));
        assertOk(result);
        // The registration token is returned so the SSI and reset tests can present it later.
        return result.getData().getToken();
    }

    private PpbaDataResult<PpbaLoginData> login(Bitmap photo) {
        AtomicReference<PpbaDataResult<PpbaLoginData>> result = new AtomicReference<>();
        // Login crops with a minimum face size of one fifth of the width, smaller than
        // registration's, e.g. 100 for a 500-pixel-wide photo.
        ppba.loginUserWithPpba("lsid-1", face(photo, photo.getWidth() / 5), result::set);
        return await(result);
    }

    private static void assertOk(PpbaDataResult<?> result) {
        // Throwing an AssertionError built from the PpbaError puts the failure reason into the
        // test report.
        if (!result.isSuccess()) {
            throw new AssertionError(result.getError());
        }
    }

    private static <T> T await(AtomicReference<T> result) {
        // The wait condition is a non-null value, so a callback that set null would count as no
        // result yet.
        Flows.await(() -> result.get() != null, Flows.WAIT_MS);
        return result.get();
    }

    /** Success as TRUE, failure as the PpbaError. */
    private static Ppba.PpbaVoidResultCallback into(AtomicReference<Object> result) {
        // Folds the void-result callback into one holder: TRUE on success, the PpbaError on
        // failure; tests check success with assertSame against TRUE.
        return new Ppba.PpbaVoidResultCallback() {
            @Override
            public void onSuccess() {
                result.set(Boolean.TRUE);
            }

            @Override
            public void onFailure(PpbaError error) {
                result.set(error);
            }
        };
    }

    private static ErrorCode serverCode(PpbaError error) {
        // The cast expects every SERVER_ERROR here to carry a PpbaConnectorException cause; any
        // other cause throws ClassCastException.
        assertEquals(PpbaError.Reason.SERVER_ERROR, error.getReason());
        return ((PpbaConnectorException) error.getErrorCause()).getErrorData().getErrorCode();
    }

    private static PpbaConnectorException connectorError(ErrorCode code) {
        // Builds the error payload as the server would send it, with the integer from getIntValue,
        // so the mappings can be tested without a server call.
        PpbaConnectorErrorData data = new PpbaConnectorErrorData();
        data.setDetail("detail");
        data.setErrorCode(code.getIntValue());
        return new PpbaConnectorException(data);
    }

    @Test
    public void registerStoresTheUidAndTheServerKnowsIt() throws IOException {
        start(null);
        // A fresh server and device start unregistered, and registration must flip this flag.
        assertFalse(ppba.isUserRegistered());

        assertNotNull(registerFaceA());

        assertTrue(ppba.isUserRegistered());
        AtomicReference<Object> enabled = new AtomicReference<>();
        // Success here is the sign that the server accepted the registered uid for login session
        // lsid-1.
        ppba.checkLoginEnabled("lsid-1", into(enabled));
        assertSame(Boolean.TRUE, await(enabled));
    }

    @Test
    public void loginMatchesTheSameFaceAndRefusesAnotherWith301() throws IOException {
        start(null);
        registerFaceA();

        // A third, differently scaled and shifted photo of face A must match the registered
        // vectors.
        PpbaDataResult<PpbaLoginData> same = login(otherPhotoOfA(0.85f, -15, 10));
        assertOk(same);
        assertNotNull(same.getData().getToken());

        // A different person's face fails as SERVER_ERROR carrying code 301, which LoginError maps
        // to FACE_MATCHING_LOW_PERCENTAGE.
        PpbaDataResult<PpbaLoginData> other = login(photo("face-other.png"));
        assertFalse(other.isSuccess());
        assertEquals(ErrorCode.LOGIN_LOW_FACE_MATCHING_PERCENT_301, serverCode(other.getError()));
        assertEquals(LoginError.Code.FACE_MATCHING_LOW_PERCENTAGE, LoginError.fromPpbaError(other.getError()).getCode());
    }

    @Test
    public void pinStepAcceptsTheIssuedPinOnly() throws IOException {
        Properties settings = new Properties();
        // With otp on, a face login returns a pending token and the server issues a PIN, read back
        // through lastPin.
        settings.setProperty("otp", "true");
        start(settings);
        registerFaceA();
        PpbaDataResult<PpbaLoginData> face = login(photo("face.png"));
        assertOk(face);
        String pendingToken = face.getData().getToken();
        String pin = server.lastPin();
        // The wrong PIN is the issued one plus one, wrapped to four digits: "0420" becomes "0421"
        // and "9999" becomes "0000".
        String wrongPin = String.format("%04d", (Integer.parseInt(pin) + 1) % 10000);

        // Ppba.loginUserWithPin takes the PIN first and the pending token second (as LoginManager calls it).
        AtomicReference<PpbaDataResult<PpbaLoginData>> wrong = new AtomicReference<>();
        ppba.loginUserWithPin(wrongPin, pendingToken, wrong::set);
        assertEquals(ErrorCode.LOGIN_INVALID_PIN_304, serverCode(await(wrong).getError()));
        assertEquals(LoginError.Code.INVALID_PIN, LoginError.fromPpbaError(wrong.get().getError()).getCode());

        AtomicReference<PpbaDataResult<PpbaLoginData>> right = new AtomicReference<>();
        ppba.loginUserWithPin(pin, pendingToken, right::set);
        assertOk(await(right));
        assertNotNull(right.get().getData().getToken());
    }

    @Test
    public void ssiAcceptsIssuedTokensOnly() throws IOException {
        start(null);
        String token = registerFaceA();

        AtomicReference<Object> registered = new AtomicReference<>();
        // The token from registration is accepted; "not-issued" was never issued and is refused
        // with code 201.
        ppba.registerUserWithSsi(token, "finished", into(registered));
        assertSame(Boolean.TRUE, await(registered));
        AtomicReference<Object> forgedRegister = new AtomicReference<>();
        ppba.registerUserWithSsi("not-issued", "finished", into(forgedRegister));
        assertEquals(ErrorCode.REG_INVALID_PPBA_TOKEN_201, serverCode((PpbaError) await(forgedRegister)));

        AtomicReference<PpbaDataResult<AuthPayload>> login = new AtomicReference<>();
        // SSI login gives an AuthPayload, and the test expects the server to report expiresIn as
        // 300.
        ppba.loginUserWithSsi(token, "ssi-token", login::set);
        assertOk(await(login));
        assertNotNull(login.get().getData().getAccessToken());
        assertEquals(300, login.get().getData().getExpiresIn());
        AtomicReference<PpbaDataResult<AuthPayload>> forgedLogin = new AtomicReference<>();
        ppba.loginUserWithSsi("not-issued", "ssi-token", forgedLogin::set);
        assertEquals(ErrorCode.LOGIN_INVALID_PPBA_TOKEN_302, serverCode(await(forgedLogin).getError()));
    }

    @Test
    public void resetRegistrationClearsTheDeviceAndTheServer() throws IOException {
        start(null);
        String token = registerFaceA();

        AtomicReference<Object> reset = new AtomicReference<>();
        ppba.resetRegistration(into(reset));
        assertSame(Boolean.TRUE, await(reset));

        // Reset clears the device side: isUserRegistered turns false and a face login is refused
        // on the device with NOT_REGISTERED_ON_DEVICE.
        assertFalse(ppba.isUserRegistered());
        AtomicReference<PpbaDataResult<PpbaLoginData>> login = new AtomicReference<>();
        // The uncropped photo is enough here, since the expected failure,
        // NOT_REGISTERED_ON_DEVICE, is a device-side reason.
        ppba.loginUserWithPpba("lsid-1", photo("face.png"), login::set);
        assertEquals(PpbaError.Reason.NOT_REGISTERED_ON_DEVICE, await(login).getError().getReason());
        // The server forgot the uid: the token it issued for it is no longer accepted.
        AtomicReference<PpbaDataResult<AuthPayload>> ssi = new AtomicReference<>();
        ppba.loginUserWithSsi(token, "ssi-token", ssi::set);
        assertEquals(ErrorCode.LOGIN_INVALID_PPBA_TOKEN_302, serverCode(await(ssi).getError()));
    }

    @Test
    public void faceQualityChecksFailABlurredFaceAndPassASharpOne() throws IOException {
        start(null);
        // Both faces are cropped with a minimum size of 288, and the same thresholds 100 and 0.2
        // are used for the registration and login checks.
        Bitmap sharp = face(photo("face.png"), 288);
        Bitmap blurred = face(photo("face-blurred.png"), 288);

        assertTrue(ppba.checkFaceImageQualityForRegistration(sharp, 100, 0.2f).isSuccess());
        assertEquals(PpbaError.Reason.IMAGE_QUALITY_LOW,
                ppba.checkFaceImageQualityForRegistration(blurred, 100, 0.2f).getError().getReason());

        AtomicReference<Object> sharpResult = new AtomicReference<>();
        AtomicReference<Object> blurredResult = new AtomicReference<>();
        // The login check reports through a callback: the sufficient path hands back the same
        // bitmap, checked with assertSame, and the insufficient path an Error value.
        ppba.checkFaceImageQualityForLogin(sharp, 100, 0.2f, quality(sharpResult));
        ppba.checkFaceImageQualityForLogin(blurred, 100, 0.2f, quality(blurredResult));
        assertSame(sharp, await(sharpResult));
        assertEquals(Ppba.CheckFaceImageQualityCallback.Error.LOW_IMAGE_QUALITY, await(blurredResult));
    }

    private static Ppba.CheckFaceImageQualityCallback quality(AtomicReference<Object> result) {
        return new Ppba.CheckFaceImageQualityCallback() {
            @Override
            public void onFaceImageQualitySufficient(Bitmap faceImage) {
                result.set(faceImage);
            }

            @Override
            public void onFaceImageQualityInsufficient(Error error) {
                result.set(error);
            }
        };
    }

    @Test
    public void registerErrorsFromServerSessionCodes() throws IOException {
        start(null);
        registerFaceA();

        // A used session (210) and a missing one (202), as the server sends them.
        PpbaDataResult<PpbaRegisterData> used = register("rsid-1", photo("face.png"));
        assertEquals(RegisterError.Code.REGISTRATION_SESSION_ALREADY_COMPLETED, RegisterError.fromPpbaError(used.getError()).getCode());
        PpbaDataResult<PpbaRegisterData> missing = register("", photo("face.png"));
        assertEquals(RegisterError.Code.INVALID_REGISTRATION_SESSION, RegisterError.fromPpbaError(missing.getError()).getCode());

        assertEquals(RegisterError.Code.REGISTRATION_SESSION_EXPIRED,
                RegisterError.fromException(connectorError(ErrorCode.REG_SESSION_EXPIRED_205)).getCode());
        // A connector cause wins over the reason; without one the reason decides.
        assertEquals(RegisterError.Code.INVALID_REGISTRATION_SESSION, RegisterError.fromPpbaError(
                new PpbaError(PpbaError.Reason.IMAGE_QUALITY_LOW, connectorError(ErrorCode.REG_INVALID_REGISTRATION_SESSION_202))).getCode());
        assertEquals(RegisterError.Code.FACE_IMAGE_LOW_QUALITY,
                RegisterError.fromPpbaError(new PpbaError(PpbaError.Reason.IMAGE_QUALITY_LOW)).getCode());
        // SERVER_ERROR without a connector cause has no code to map, so it ends in UNKNOWN.
        assertEquals(RegisterError.Code.UNKNOWN,
                RegisterError.fromPpbaError(new PpbaError(PpbaError.Reason.SERVER_ERROR)).getCode());
    }

    @Test
    public void loginErrorsFromConnectorCodes() {
        // Codes 305 and 306 both map to LOGIN_UNAVAILABLE, while 302 and a connector exception
        // with only a message and no error data map to UNKNOWN.
        assertEquals(LoginError.Code.LOGIN_UNAVAILABLE,
                LoginError.fromException(connectorError(ErrorCode.LOGIN_UNAVAILABLE_305)).getCode());
        assertEquals(LoginError.Code.LOGIN_UNAVAILABLE,
                LoginError.fromException(connectorError(ErrorCode.LOGIN_INVALID_DECRYPTION_KEY_306)).getCode());
        // fromPpbaError looks through a SERVER_ERROR to its connector cause, here 307, and gives
        // EXPIRED_PIN.
        assertEquals(LoginError.Code.EXPIRED_PIN,
                LoginError.fromPpbaError(new PpbaError(PpbaError.Reason.SERVER_ERROR, connectorError(ErrorCode.LOGIN_EXPIRED_PIN_307))).getCode());
        assertEquals(LoginError.Code.UNKNOWN,
                LoginError.fromException(connectorError(ErrorCode.LOGIN_INVALID_PPBA_TOKEN_302)).getCode());
        assertEquals(LoginError.Code.UNKNOWN,
                LoginError.fromException(new PpbaConnectorException("Unable to login")).getCode());
        assertEquals(LoginError.Code.NOT_REGISTERED_ON_DEVICE,
                LoginError.fromPpbaError(new PpbaError(PpbaError.Reason.NOT_REGISTERED_ON_DEVICE)).getCode());
        assertEquals(LoginError.Code.FACE_NOT_DETECTED,
                LoginError.fromPpbaError(new PpbaError(PpbaError.Reason.UNABLE_TO_DETECT_FACE_ON_IMAGE)).getCode());
    }
}
