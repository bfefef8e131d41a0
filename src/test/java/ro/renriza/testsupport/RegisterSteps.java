package ro.renriza.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;

import ro.renriza.ppbacore.register.RegisterState;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.register.PpbaRegisterActivity;
import ro.renriza.ppbaui.register.viewmodel.RegisterViewModel;

/**
 * What a person does on the register screens (PpbaRegisterActivity started by PpbaModule.startRegister),
 * for the tests and the example. The lenses' images (Flows.lens) are the caller's to set.
 */
public final class RegisterSteps {
    private RegisterSteps() {
    }

    public static RegisterState state(PpbaRegisterActivity activity) {
        return new ViewModelProvider(activity).get(RegisterViewModel.class).getState();
    }

    /**
     * Waits until the register screen shows something the person acts on (introduction, a scan, the
     * face photos, an error) or the activity has finished; returns that state (null when finished).
     */
    public static RegisterState settle(PpbaRegisterActivity activity) {
        Flows.await(() -> activity.isFinishing() || onRegisterScreen(activity) && waitsForPerson(state(activity)),
                Flows.WAIT_MS);
        return activity.isFinishing() ? null : state(activity);
    }

    /** Clicks the shown view with this id. */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no shown, enabled view " + activity.getResources().getResourceEntryName(id),
                view != null && view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** On the MRZ or portrait scan screen: continue, then wait until the back camera runs. */
    public static void openDocumentCamera(PpbaRegisterActivity activity) {
        tap(activity, R.id.retryButton);
        Flows.await(() -> destination(activity) == R.id.registerDocumentScanFragment
                && shown(activity, R.id.documentScanPreviewView), Flows.WAIT_MS);
    }

    /**
     * On the camera screen: take the photo and wait until the document is processed; returns the
     * error the screen shows, or null when it closed with the document read.
     */
    public static String takeDocumentPhoto(PpbaRegisterActivity activity) {
        tap(activity, R.id.takePhotoButton);
        Flows.await(() -> onRegisterScreen(activity) || shown(activity, R.id.errorLabel), Flows.WAIT_MS);
        return onRegisterScreen(activity) ? null : activity.<TextView>findViewById(R.id.errorLabel).getText().toString();
    }

    public static String scanDocument(PpbaRegisterActivity activity) {
        openDocumentCamera(activity);
        return takeDocumentPhoto(activity);
    }

    /** On the selfie screen: wait until the front camera's face is seen (the take-photo button turns on). */
    public static void awaitFace(PpbaRegisterActivity activity) {
        Flows.await(() -> destination(activity) == R.id.selfieRegisterFragment
                && shown(activity, R.id.captureImageButton) && activity.findViewById(R.id.captureImageButton).isEnabled(),
                Flows.WAIT_MS);
    }

    /** On the selfie screen: take the photo and wait until it is processed. */
    public static RegisterState capture(PpbaRegisterActivity activity) {
        tap(activity, R.id.captureImageButton);
        return settle(activity);
    }

    /** On the face-photo screen: its button, then the selfie screen's photo. */
    public static RegisterState takeFacePhoto(PpbaRegisterActivity activity) {
        tap(activity, R.id.action_button);
        awaitFace(activity);
        return capture(activity);
    }

    /** Introduction and document scans, up to the face-photo screen (or an error screen, or the end). */
    public static RegisterState toFacePhotos(PpbaRegisterActivity activity) {
        RegisterState state;
        while ((state = settle(activity)) != null && !(state instanceof RegisterState.Error)
                && !(state instanceof RegisterState.AwaitingFacePhotos)) {
            if (state instanceof RegisterState.Introduction) {
                tap(activity, R.id.continueButton);
                Flows.await(() -> !(state(activity) instanceof RegisterState.Introduction), Flows.WAIT_MS);
            } else {
                String error = scanDocument(activity);
                if (error != null) {
                    throw new AssertionError("document not read: " + error);
                }
            }
        }
        return state;
    }

    /** Goes through the screens until the activity finishes or an error screen shows; returns that error state or null. */
    public static RegisterState walk(PpbaRegisterActivity activity) {
        RegisterState state;
        while ((state = toFacePhotos(activity)) instanceof RegisterState.AwaitingFacePhotos) {
            takeFacePhoto(activity);
        }
        return state;
    }

    /** Back, then yes to the cancel question when it is asked. */
    public static void cancel(PpbaRegisterActivity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        activity.getOnBackPressedDispatcher().onBackPressed();
        Flows.await(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != before, Flows.WAIT_MS);
        if (!activity.isFinishing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Flows.await(activity::isFinishing, Flows.WAIT_MS);
        }
    }

    /** Hands the finished activity's result to the React context, as the host does. */
    public static void handBack(ReactApplicationContext context, Activity host, int requestCode, PpbaRegisterActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        context.onActivityResult(host, requestCode, shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * The whole flow from the activity the host was last asked to start: every screen as a person
     * goes through it; on an error screen the person gives up (back). The result goes back to the context.
     */
    public static void run(ReactApplicationContext context, Activity host) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        ActivityController<PpbaRegisterActivity> controller = Flows.open(PpbaRegisterActivity.class, started.intent);
        PpbaRegisterActivity activity = controller.get();
        if (walk(activity) != null) {
            cancel(activity);
        }
        handBack(context, host, started.requestCode, activity);
        controller.pause().stop().destroy();
    }

    private static boolean waitsForPerson(RegisterState state) {
        return state instanceof RegisterState.Introduction || state instanceof RegisterState.MrzDocumentScan
                || state instanceof RegisterState.PortraitDocumentScan || state instanceof RegisterState.AwaitingFacePhotos
                || state instanceof RegisterState.Error;
    }

    private static boolean onRegisterScreen(PpbaRegisterActivity activity) {
        return destination(activity) == R.id.registerFragment;
    }

    private static int destination(PpbaRegisterActivity activity) {
        return navController(activity).getCurrentDestination().getId();
    }

    private static NavController navController(PpbaRegisterActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        return host.getNavController();
    }

    /** How many destination listeners the navigation holds (the navigation library keeps them in a private list). */
    public static int destinationListeners(PpbaRegisterActivity activity) {
        try {
            Field listeners = NavController.class.getDeclaredField("onDestinationChangedListeners");
            listeners.setAccessible(true);
            return ((Collection<?>) listeners.get(navController(activity))).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
