package ro.renriza.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Supplier;

import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.login.PpbaLoginActivity;
import ro.renriza.ppbaui.login.views.IntroductionLoginView;
import ro.renriza.ppbaui.login.views.PinLoginView;

/** What the person does on the login screens that PpbaModule.startLogin opens (tests and example). */
public final class LoginSteps {
    private LoginSteps() {
    }

    /** The view the login screen shows now (null while the face scan is on screen). */
    public static View screen(Activity activity) {
        ViewGroup content = activity.findViewById(R.id.mainContentView);
        return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
    }

    public static <T extends View> T awaitScreen(Activity activity, Class<T> type) {
        Flows.await(() -> type.isInstance(screen(activity)), Flows.WAIT_MS);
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
        Flows.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, Flows.WAIT_MS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the login activity to finish and hands its result to the host's React context. */
    public static void handBack(ReactApplicationContext ctx, Activity host, int requestCode,
                                ActivityController<PpbaLoginActivity> login) {
        Flows.await(() -> login.get().isFinishing(), Flows.WAIT_MS);
        ctx.onActivityResult(host, requestCode, shadowOf(login.get()).getResultCode(),
                shadowOf(login.get()).getResultIntent());
        login.pause().stop().destroy();
    }
}
