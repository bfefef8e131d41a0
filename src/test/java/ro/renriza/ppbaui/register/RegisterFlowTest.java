/*
 * End-to-end Robolectric tests of the register flow as PpbaModule drives it. serve starts a local
 * PpbaConnectorServer with the given settings and a Host whose module is initialised with its URL.
 * startRegister calls module.startRegister and records the intent the module asked the host to
 * start, and open builds PpbaRegisterActivity from that intent. RegisterSteps then plays the
 * person's taps, while each test chooses the lens images. finish hands the activity's result to
 * the React context, which settles the Settled promise. The calls must come in that order, because
 * open needs started and startRegister needs host.
 */
package ro.renriza.ppbaui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import connector.PpbaConnectorServer;
import ro.renriza.ppbacore.register.RegisterError;
import ro.renriza.ppbacore.register.RegisterState;
import ro.renriza.ppbaui.R;
import ro.renriza.testsupport.Flows;
import ro.renriza.testsupport.Host;
import ro.renriza.testsupport.RegisterSteps;
import ro.renriza.testsupport.Settled;

@RunWith(RobolectricTestRunner.class)
public class RegisterFlowTest {
    /**
     * server and host are set by serve; started is set by startRegister and read by open and
     * finish.
     */
    private PpbaConnectorServer server;
    private Host host;
    private ShadowActivity.IntentForResult started;
    /**
     * open sets controller and finish sets it back to null, so tearDown destroys only an activity
     * that is still open.
     */
    private ActivityController<PpbaRegisterActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        // Every test calls serve first, so server is non-null here.
        server.stop();
        Flows.lens(Flows.FRONT_LENS, null);
        Flows.lens(Flows.BACK_LENS, null);
    }

    @Test
    public void j2RegistersWithTheDocumentAndAFacePhoto() throws IOException {
        serve();
        Flows.lens(Flows.BACK_LENS, "document.png");
        Flows.lens(Flows.FRONT_LENS, "face.png");
        Settled promise = new Settled();
        // With a null uid, RegisterSteps.run opens the started activity itself, walks every
        // screen, and hands the result back.
        host.module.startRegister("rs-j2", null, promise);
        RegisterSteps.run(host.context, host.activity);

        // On success the promise resolves with a non-empty string.
        assertTrue(promise.value instanceof String && !((String) promise.value).isEmpty());
        Settled registered = new Settled();
        host.module.isRegistered(registered);
        assertEquals(true, registered.value);
    }

    @Test
    public void j3StartsAtTheFacePhotosWithTheGivenUid() throws IOException {
        // face_photos lists two photos, portrait then left_side, which the steps below take in
        // that order.
        serve("ide", "true", "face_photos", "portrait,left_side");
        Flows.lens(Flows.FRONT_LENS, "face.png");
        Settled promise = startRegister("rs-j3", "user-j3");
        PpbaRegisterActivity activity = open();

        // Given a uid, settle's first stop is already the face-photo state, carrying that uid.
        assertEquals("user-j3", ((RegisterState.AwaitingFacePhotos) RegisterSteps.settle(activity)).getUid());
        // The listener count is taken before leaving for the selfie screen, so it can be compared
        // after the return.
        int listeners = RegisterSteps.destinationListeners(activity);
        RegisterSteps.takeFacePhoto(activity);
        // Back from the selfie screen, the register screen's new view took the old one's place as a listener.
        assertEquals(listeners, RegisterSteps.destinationListeners(activity));
        // The second photo, left_side, shows the right arrow and the rotate-right guide.
        RegisterSteps.tap(activity, R.id.action_button);
        RegisterSteps.awaitFace(activity);
        assertTrue(activity.findViewById(R.id.arrowRightImage).isShown());
        assertEquals(activity.getString(R.string.txt_selfie_rotate_right), text(activity, R.id.guideLabel));
        // capture returns null because the second photo completes the set, so registration goes
        // through and the activity finishes.
        assertNull(RegisterSteps.capture(activity));
        finish(activity);
        assertTrue(promise.value instanceof String);
    }

    @Test
    public void documentScanShowsWhyTheDocumentIsRefused() throws IOException {
        serve();
        startRegister("rs-doc", null);
        PpbaRegisterActivity activity = open();
        RegisterSteps.settle(activity);
        RegisterSteps.tap(activity, R.id.continueButton);
        RegisterSteps.settle(activity);
        RegisterSteps.openDocumentCamera(activity);

        // Images and expected messages pair by index; each image's name is the assertion message.
        // The label shows the message upper-cased, and every image is refused, so the camera
        // screen stays open for the next one.
        String[] images = {"document-expired.png", "document-passport.png", "blank.png"};
        int[] messages = {R.string.txt_err_document_expired, R.string.txt_err_document_unsupported, R.string.txt_err_try_again};
        for (int i = 0; i < images.length; i++) {
            Flows.lens(Flows.BACK_LENS, images[i]);
            assertEquals(images[i], activity.getString(messages[i]).toUpperCase(), RegisterSteps.takeDocumentPhoto(activity));
        }
    }

    @Test
    public void facePhotosMustMatchTheDocumentPortraitAndTheFirstPhoto() throws IOException {
        serve("face_photos", "portrait,left_side");
        Flows.lens(Flows.BACK_LENS, "document.png");
        // The back lens reads a document, but the front lens shows a different face from the
        // portrait.
        Flows.lens(Flows.FRONT_LENS, "face-other.png");
        startRegister("rs-match", null);
        PpbaRegisterActivity activity = open();
        RegisterSteps.toFacePhotos(activity);

        // The first photo is compared with the document portrait.
        RegisterState state = RegisterSteps.takeFacePhoto(activity);
        assertError(activity, state, RegisterError.Code.FACE_PHOTO_AND_DOCUMENT_PORTRAIT_MISMATCH,
                R.string.err_msg_document_and_face_photo_mismatch);
        // Retry goes back to the selfie screen for the same photo; the face leaves just before the shot.
        Flows.lens(Flows.FRONT_LENS, "face.png");
        RegisterSteps.tap(activity, R.id.retryButton);
        RegisterSteps.awaitFace(activity);
        // awaitFace has already enabled the button with face.png, so swapping now makes the
        // captured frame blank.
        Flows.lens(Flows.FRONT_LENS, "blank.png");
        assertError(activity, RegisterSteps.capture(activity), RegisterError.Code.FACE_NOT_DETECTED,
                R.string.err_msg_please_take_another_photo);
        Flows.lens(Flows.FRONT_LENS, "face.png");
        RegisterSteps.tap(activity, R.id.retryButton);
        RegisterSteps.awaitFace(activity);
        // After a good retry, one of the two photos is obtained.
        assertEquals(1, ((RegisterState.AwaitingFacePhotos) RegisterSteps.capture(activity)).getNumberOfFacePicturesObtained());

        Flows.lens(Flows.FRONT_LENS, "face-other.png");
        // The second photo is compared with the first one, not with the document.
        assertError(activity, RegisterSteps.takeFacePhoto(activity), RegisterError.Code.NON_SIMILAR_FACE_PHOTOS,
                R.string.err_msg_please_take_another_photo);
    }

    @Test
    public void retryResendsTheRegistrationAndAUsedSessionEndsTheFlow() throws IOException {
        serve("ide", "true");
        Flows.lens(Flows.FRONT_LENS, "face.png");
        Settled promise = startRegister("rs-net", "user-net");
        PpbaRegisterActivity activity = open();
        RegisterSteps.settle(activity);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline when the photo triggers
        // registration.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        RegisterState state = RegisterSteps.takeFacePhoto(activity);
        assertError(activity, state, RegisterError.Code.NO_INTERNET_CONNECTION, R.string.err_no_internet_connection);
        // The error keeps the Registering state, and that state is what retry resends.
        assertTrue(((RegisterState.Error) state).getPreviousState() instanceof RegisterState.Registering);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        RegisterSteps.tap(activity, R.id.retryButton);
        // settle returns null once the resent registration succeeds and the activity finishes.
        assertNull(RegisterSteps.settle(activity));
        finish(activity);
        assertTrue(promise.value instanceof String);

        // Reusing the completed rsid makes the server answer with the session-already-completed
        // error.
        Settled again = startRegister("rs-net", "user-net");
        activity = open();
        assertError(activity, RegisterSteps.settle(activity), RegisterError.Code.REGISTRATION_SESSION_ALREADY_COMPLETED,
                R.string.err_registration_session_already_completed);
        // With no retry button on this error, cancel is the only way out, so the promise is
        // rejected with the cancel code.
        assertEquals(View.GONE, activity.findViewById(R.id.retryButton).getVisibility());
        RegisterSteps.tap(activity, R.id.cancelButton);
        finish(activity);
        assertEquals("E_NATIVE_CANCELED_PPBA_REGISTER", again.code);
    }

    @Test
    public void backAsksAndConfirmingCancelsTheRegistration() throws IOException {
        serve("ide", "true");
        Settled promise = startRegister("rs-cancel", "user-cancel");
        PpbaRegisterActivity activity = open();
        RegisterSteps.settle(activity);

        // cancel presses back and confirms the question that appears.
        RegisterSteps.cancel(activity);
        assertEquals(activity.getString(R.string.question_text_cancel_create_account),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        finish(activity);
        assertEquals("E_NATIVE_CANCELED_PPBA_REGISTER", promise.code);
    }

    /** The connector stand-in with these settings (name, value pairs), and the host with PpbaModule initialised for it. */
    private void serve(String... settings) throws IOException {
        server = PpbaConnectorServer.start(0, Flows.settings(settings));
        host = new Host();
        // The module receives the server's URL inside its JSON config.
        host.initialize(server.getUrl());
    }

    private Settled startRegister(String rsid, String uid) {
        Settled promise = new Settled();
        // The uid reaches the module as a lookup that answers only the name "uid"; any other name,
        // or a null uid, gives null.
        host.module.startRegister(rsid, uid == null ? null : name -> "uid".equals(name) ? uid : null, promise);
        // getNextStartedActivityForResult removes the entry it returns, so each startRegister must
        // be followed by this call before the next one.
        started = host.started();
        return promise;
    }

    private PpbaRegisterActivity open() {
        // Flows.open grants the camera permission before setting the activity up.
        controller = Flows.open(PpbaRegisterActivity.class, started.intent);
        return controller.get();
    }

    private void finish(PpbaRegisterActivity activity) {
        Flows.await(activity::isFinishing, Flows.WAIT_MS);
        // handBack runs before destroy, while the activity still holds its result code and intent.
        RegisterSteps.handBack(host.context, host.activity, started.requestCode, activity);
        controller.destroy();
        controller = null;
    }

    private static void assertError(Activity activity, RegisterState state, RegisterError.Code code, int message) {
        // The cast fails with ClassCastException when the state is not an error state.
        assertEquals(code, ((RegisterState.Error) state).getError().getCode());
        assertEquals(activity.getString(message), text(activity, R.id.messageLabel));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
