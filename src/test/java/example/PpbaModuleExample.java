package example;

import static org.robolectric.Shadows.shadowOf;

import com.garsario.PpbaModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Properties;

import connector.PpbaConnectorServer;
import ro.renriza.ppbaui.login.PpbaLoginActivity;
import ro.renriza.ppbaui.qrscanner.PpbaQrScannerActivity;
import ro.renriza.testsupport.Flows;
import ro.renriza.testsupport.Host;
import ro.renriza.testsupport.LoginSteps;
import ro.renriza.testsupport.RegisterSteps;
import ro.renriza.testsupport.Settled;

/**
 * The host's part of a React Native app, with Robolectric as Android: a plain host activity, the React context
 * over it, PpbaModule, and each of its @ReactMethods called as JS calls them; each started activity's result goes
 * back through the context, and how each promise settled is printed. On the SDK's screens it does what the person
 * does (allow the camera, tap); the lenses see the images named by ppba.camera.front and
 * ppba.camera.back, by default example/images face.png (front), qr.png and document.png (back).
 * <p>
 * Run: mvn -B -ntp test -Dtest=PpbaModuleExample -Dsurefire.failIfNoSpecifiedTests=false [-Dppba.serverUrl=URL]
 * Without ppba.serverUrl the connector stand-in runs in-process with its default settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PpbaModuleExample {
    private final String frontLens = System.getProperty(Flows.FRONT_LENS);
    private final String backLens = System.getProperty(Flows.BACK_LENS);

    @Test
    public void run() throws Exception {
        String serverUrl = System.getProperty("ppba.serverUrl");
        PpbaConnectorServer server = serverUrl == null ? PpbaConnectorServer.start(0, new Properties()) : null;
        if (server != null) {
            serverUrl = server.getUrl();
        }
        try {
            Host host = new Host();
            PpbaModule module = host.module;

            host.initialize(serverUrl);
            System.out.println("initialize -> done (serverUrl " + serverUrl + ")");

            module.isRegistered(new Printed("isRegistered"));

            see(Flows.BACK_LENS, backLens, "qr.png");
            module.startQrCodeScanner(new Printed("startQrCodeScanner"));
            ShadowActivity.IntentForResult started = host.started();
            ActivityController<PpbaQrScannerActivity> scanner = Flows.open(PpbaQrScannerActivity.class, started.intent);
            Flows.await(scanner.get()::isFinishing, Flows.WAIT_MS);
            host.context.onActivityResult(host.activity, started.requestCode, shadowOf(scanner.get()).getResultCode(),
                    shadowOf(scanner.get()).getResultIntent());
            scanner.pause().stop().destroy();

            see(Flows.BACK_LENS, backLens, "document.png");
            see(Flows.FRONT_LENS, frontLens, "face.png");
            Printed register = new Printed("startRegister");
            module.startRegister("example-" + System.currentTimeMillis(), null, register);
            RegisterSteps.run(host.context, host.activity);

            module.isRegistered(new Printed("isRegistered"));

            Printed login = new Printed("startLogin");
            module.startLogin("example-lsid", login);
            started = host.started();
            ActivityController<PpbaLoginActivity> loginActivity = Flows.open(PpbaLoginActivity.class, started.intent);
            LoginSteps.tapLogin(loginActivity.get());
            LoginSteps.handBack(host.context, host.activity, started.requestCode, loginActivity);

            Printed ssiLogin = new Printed("loginUserWithSsi");
            module.loginUserWithSsi((String) login.value, "example-ssi-token", ssiLogin);
            Flows.await(ssiLogin::isSettled, Flows.WAIT_MS);

            Printed ssiRegistration = new Printed("handleSsiRegistrationFinish");
            module.handleSsiRegistrationFinish((String) register.value, "example-ssi-token", ssiRegistration);
            Flows.await(ssiRegistration::isSettled, Flows.WAIT_MS);
        } finally {
            see(Flows.FRONT_LENS, frontLens, null);
            see(Flows.BACK_LENS, backLens, null);
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Shows the image on the lens unless the command named the lens's image. */
    private static void see(String lens, String given, String image) {
        if (given == null) {
            Flows.lens(lens, image);
        }
    }

    /** A JS promise that prints how it settled. */
    private static final class Printed extends Settled {
        private final String call;

        Printed(String call) {
            this.call = call;
        }

        @Override
        public void resolve(Object value) {
            super.resolve(value);
            System.out.println(call + " -> resolved " + value);
        }

        @Override
        public void reject(String code, String message) {
            super.reject(code, message);
            System.out.println(call + " -> rejected " + code + ": " + message);
        }
    }
}
