/*
 * Runs PpbaLoginActivity through whole login flows under Robolectric: started from the host module
 * or a deep link, scanning a face from a file given to the front lens, entering or mistyping a
 * PIN, letting timers run out, denying the camera and meeting startup errors. Each test starts a
 * PpbaConnectorServer with chosen settings, usually registering the device first, then checks the
 * screen shown, its message and whether retry is visible, or the value or code the host's promise
 * settles with. tearDown stops the server and clears the front lens image so no test leaks into
 * the next.
 */
package ro.renriza.ppbaui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.Properties;

import connector.PpbaConnectorServer;
import ro.renriza.ppbacore.PpbaConfig;
import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.login.views.ErrorLoginView;
import ro.renriza.ppbaui.login.views.IntroductionLoginView;
import ro.renriza.ppbaui.login.views.PinLoginView;
import ro.renriza.testsupport.Flows;
import ro.renriza.testsupport.Host;
import ro.renriza.testsupport.LoginSteps;
import ro.renriza.testsupport.Settled;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private static final String UID = "uid-login";
    private static final String LSID = "lsid-1";

    private PpbaConnectorServer server;
    private Host host;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Clearing the lens image keeps a later test from scanning a face it did not set.
        Flows.lens(Flows.FRONT_LENS, null);
    }

    /** The connector stand-in with these settings (min_version 1.0.0), this device registered with face.png. */
    private String registeredOn(String... settings) throws Exception {
        Properties properties = Flows.settings(settings);
        // min_version is forced to 1.0.0 whatever the settings say, so the default configuration
        // passes the version check.
        properties.setProperty("min_version", "1.0.0");
        server = PpbaConnectorServer.start(0, properties);
        // Registering before the activity opens means it finds the device registered; without it
        // the flow shows err_not_registered_on_device, as the startup test checks.
        Flows.registerDevice(server.getUrl(), UID);
        return server.getUrl();
    }

    /** The host's part: module over a plain activity, initialize, startLogin; the started activity is opened. */
    private IntentForResult startLogin(Settled promise) {
        host = new Host();
        host.initialize(server.getUrl());
        // started() returns the intent the module started for a result, with its request code; the
        // test opens that intent itself and later hands the result back.
        host.module.startLogin(LSID, promise);
        return host.started();
    }

    private static ActivityController<PpbaLoginActivity> open(PpbaConfig config) {
        return Flows.open(PpbaLoginActivity.class,
                PpbaLoginActivity.createIntent(RuntimeEnvironment.getApplication(), config, LSID));
    }

    /** The error screen with this message; retry shown or not. */
    private static ErrorLoginView assertError(Activity activity, int message, boolean retry) {
        ErrorLoginView error = LoginSteps.awaitScreen(activity, ErrorLoginView.class);
        assertEquals(activity.getString(message), ((TextView) error.findViewById(R.id.messageLabel)).getText().toString());
        assertEquals(retry, error.findViewById(R.id.retryButton).getVisibility() == View.VISIBLE);
        return error;
    }

    private static void retry(ErrorLoginView error) {
        error.findViewById(R.id.retryButton).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void faceLoginFromModuleResolvesWithTheServersFinalToken() throws Exception {
        for (boolean otp : new boolean[]{false, true}) {
            // Each pass, otp false then true, starts its own server and stops it at the end of the
            // pass.
            registeredOn("otp", String.valueOf(otp));
            Flows.lens(Flows.FRONT_LENS, "face.png");
            Settled promise = new Settled();
            IntentForResult started = startLogin(promise);
            ActivityController<PpbaLoginActivity> login = Flows.open(PpbaLoginActivity.class, started.intent);

            LoginSteps.tapLogin(login.get());
            if (otp) {
                // With otp the face scan leads to a PIN screen, filled with the PIN the server
                // issued last.
                LoginSteps.enterPin(login.get(), server::lastPin);
            }
            // handBack returns the login activity's result to the host under the original request
            // code, which settles the promise.
            LoginSteps.handBack(host.context, host.activity, started.requestCode, login);

            assertNotNull("rejected " + promise.code, promise.value);
            // Only a final login token (not the pending PIN token) opens an SSI login.
            Settled ssi = new Settled();
            // The promise value is the token the host receives, and an SSI login with it must
            // succeed in both passes.
            host.module.loginUserWithSsi((String) promise.value, "ssi-token", ssi);
            Flows.await(ssi::isSettled, Flows.WAIT_MS);
            assertNotNull("otp=" + otp + " rejected " + ssi.code, ssi.value);
            server.stop();
        }
    }

    @Test
    public void pinScreenWrongPinRetriesTheScanTimerExpiresAndBackCancels() throws Exception {
        // otp_lifetime 30 gives the PIN screen a 30-second timer, shown through the plural
        // resource.
        registeredOn("otp", "true", "otp_lifetime", "30");
        Flows.lens(Flows.FRONT_LENS, "face.png");
        Settled promise = new Settled();
        IntentForResult started = startLogin(promise);
        ActivityController<PpbaLoginActivity> login = Flows.open(PpbaLoginActivity.class, started.intent);
        PpbaLoginActivity activity = login.get();

        LoginSteps.tapLogin(activity);
        PinLoginView pin = LoginSteps.awaitScreen(activity, PinLoginView.class);
        assertEquals(activity.getResources().getQuantityString(R.plurals.second, 30, 30),
                ((TextView) pin.findViewById(R.id.lblTimer)).getText().toString());
        // Whatever PIN was issued, four different digits are typed: "1111" if it is "0000",
        // otherwise "0000".
        LoginSteps.enterPin(activity, () -> server.lastPin().equals("0000") ? "1111" : "0000");
        retry(assertError(activity, R.string.err_msg_login_failed_invalid_pin, true));

        // Retry scanned the face again: a new PIN screen, whose timer now runs out.
        LoginSteps.awaitScreen(activity, PinLoginView.class);
        // Idling the main looper for 31 seconds moves the clock past the 30-second lifetime, so
        // the timer fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        retry(assertError(activity, R.string.err_msg_login_failed_expired_pin, true));

        LoginSteps.awaitScreen(activity, PinLoginView.class);
        LoginSteps.cancel(activity);
        LoginSteps.handBack(host.context, host.activity, started.requestCode, login);
        // Cancelling from the PIN screen rejects the promise with this code.
        assertEquals("E_NATIVE_CANCELED_PPBA_LOGIN", promise.code);
    }

    @Test
    public void deepLinkWithoutTheSessionExtraTakesTheLinksLsid() throws Exception {
        String url = registeredOn();
        Intent link = PpbaLoginActivity.createIntent(RuntimeEnvironment.getApplication(), Flows.config(url), null)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("ppba://app/login?lsid=" + LSID));
        ActivityController<PpbaLoginActivity> login = Flows.open(PpbaLoginActivity.class, link);
        LoginSteps.awaitScreen(login.get(), IntroductionLoginView.class);
        login.destroy();
    }

    @Test
    public void faceScanShowsDeniedWithRetryThenSettingsWhenDeniedForGood() throws Exception {
        String url = registeredOn();
        ActivityController<PpbaLoginActivity> login = Robolectric.buildActivity(PpbaLoginActivity.class,
                PpbaLoginActivity.createIntent(RuntimeEnvironment.getApplication(), Flows.config(url), LSID)).setup();
        PpbaLoginActivity activity = login.get();
        LoginSteps.tapLogin(activity);

        // After the first denial, with true, the screen offers retry; after the second, with
        // false, it reports permanent denial and offers the application settings instead.
        Flows.denyCamera(activity, true);
        assertEquals(activity.getString(R.string.txt_required_permissions_denied), text(activity, R.id.permissionsDeniedLabel));
        assertEquals(activity.getString(R.string.btn_title_retry), text(activity, R.id.permissionsDeniedRetryButton));
        activity.findViewById(R.id.permissionsDeniedRetryButton).performClick();
        Flows.denyCamera(activity, false);
        assertEquals(activity.getString(R.string.txt_required_permissions_denied_permanently),
                text(activity, R.id.permissionsDeniedLabel));
        assertEquals(activity.getString(R.string.btn_title_open_application_settings),
                text(activity, R.id.permissionsDeniedRetryButton));
        login.destroy();
    }

    @Test
    public void startupErrorsShowTheirScreensAndOfflineRetryRestarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = PpbaConnectorServer.start(0, Flows.settings("min_version", "1.0.0"));
        String url = server.getUrl();

        ActivityController<PpbaLoginActivity> login = open(Flows.config(url));
        // With no device registration the activity shows the not-registered error, without retry.
        assertError(login.get(), R.string.err_not_registered_on_device, false);
        login.destroy();

        Flows.registerDevice(url, UID);
        // Library version 0.9.0 is below the server's min_version 1.0.0, so the update-needed
        // error shows, again without retry.
        login = open(new PpbaConfig.Builder().setApiKey("test-key").setServerUrl(url)
                .setLibraryVersion(SemanticVersion.parse("0.9.0")).build());
        assertError(login.get(), R.string.err_update_needed, false);
        login.destroy();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network puts the activity offline, whose error does offer retry; the saved
        // network is restored before retry so the restart reaches the introduction screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login = open(Flows.config(url));
        ErrorLoginView error = assertError(login.get(), R.string.err_no_internet_connection, true);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        retry(error);
        LoginSteps.awaitScreen(login.get(), IntroductionLoginView.class);
        login.destroy();
    }

    @Test
    public void anotherFaceUntilTheBiometricTimeoutEndsInContinuousTimeout() throws Exception {
        // biometric_timeout 5 bounds how long scanning keeps trying, and face-other.png never
        // matches the registered face, so the flow ends in the timeout error.
        String url = registeredOn("biometric_timeout", "5");
        Flows.lens(Flows.FRONT_LENS, "face-other.png");
        ActivityController<PpbaLoginActivity> login = open(Flows.config(url));

        LoginSteps.tapLogin(login.get());
        // Meanwhile the scan screen's progress bar counts the timeout down.
        Flows.await(() -> {
            ProgressBar bar = login.get().findViewById(R.id.progressBar);
            // Progress strictly between 0 and 100 shows the countdown caught partway, not before
            // it starts or after it ends.
            return bar != null && bar.getProgress() > 0 && bar.getProgress() < 100;
        }, Flows.WAIT_MS);
        assertError(login.get(), R.string.err_msg_continuous_login_timeout, true);
        login.destroy();
    }
}
