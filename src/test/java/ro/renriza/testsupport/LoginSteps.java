package ro.renriza.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaDataResult;
import ro.renriza.ppbacore.PpbaRegisterData;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.login.PpbaLoginActivity;
import ro.renriza.ppbaui.login.views.IntroductionLoginView;
import ro.renriza.ppbaui.login.views.PinLoginView;

/** What the person does on the login screens that PpbaModule.startLogin opens (tests and example). */
public final class LoginSteps {
    public static final long WAIT_MS = 20000;

    private LoginSteps() {
    }

    /** Registers this device through the SDK with the face in the image (example/images) as uid. */
    public static void registerDevice(String serverUrl, String faceImage, String uid) {
        Ppba ppba = new Ppba(Flows.config(serverUrl), RuntimeEnvironment.getApplication());
        Bitmap photo = BitmapFactory.decodeFile(Flows.image(faceImage));
        Bitmap face = ppba.cropFace(photo, photo.getWidth() / 5).get();
        AtomicReference<PpbaDataResult<PpbaRegisterData>> result = new AtomicReference<>();
        ppba.registerUserWithPpbaMultiple("rsid-" + System.nanoTime(), uid,
                Collections.singletonList(ppba.convertFacePhotoToFaceVector(face)), result::set);
        Flows.await(() -> result.get() != null, WAIT_MS);
        if (!result.get().isSuccess()) {
            throw new IllegalStateException("registration failed: " + result.get().getError());
        }
    }

    /** Opens the login activity the host was asked to start; the person allows the camera. */
    public static ActivityController<PpbaLoginActivity> open(Intent started) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(PpbaLoginActivity.class, started).setup();
    }

    /** The view the login screen shows now (null while the face scan is on screen). */
    public static View screen(Activity activity) {
        ViewGroup content = activity.findViewById(R.id.mainContentView);
        return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
    }

    public static <T extends View> T awaitScreen(Activity activity, Class<T> type) {
        Flows.await(() -> type.isInstance(screen(activity)), WAIT_MS);
        return type.cast(screen(activity));
    }

    /** Taps the introduction's login button; the face scan starts on the front lens's image. */
    public static void tapLogin(Activity activity) {
        awaitScreen(activity, IntroductionLoginView.class).getLoginButton().performClick();
    }

    /** On the PIN screen, types the PIN delivered out of band (read once the screen shows). */
    public static void enterPin(Activity activity, Supplier<String> pin) {
        awaitScreen(activity, PinLoginView.class).getPinField().setText(pin.get());
    }

    /** Back on the current screen, then OK on the cancel question. */
    public static void cancel(PpbaLoginActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        Flows.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, WAIT_MS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the login activity to finish and hands its result to the host's React context. */
    public static void handBack(ReactApplicationContext ctx, Activity host, int requestCode,
                                ActivityController<PpbaLoginActivity> login) {
        Flows.await(() -> login.get().isFinishing(), WAIT_MS);
        ctx.onActivityResult(host, requestCode, shadowOf(login.get()).getResultCode(),
                shadowOf(login.get()).getResultIntent());
        login.pause().stop().destroy();
    }
}
