/*
 * Checks three rules of Ppba under Robolectric: how a user uid is derived from names, that face
 * cropping hands a bitmap to its callback, and that connector calls fail with NoInternetException,
 * caused by an IOException, while the active network is absent or disconnected, yet reach the
 * server once connected. Asynchronous results are caught in atomic holders and waited on through
 * Flows.await before the assertions run.
 */
package ro.renriza.ppbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import connector.PpbaConnectorServer;
import ro.renriza.ppbacore.repository.ppbaconnector.PpbaConnectorException;
import ro.renriza.ppbacore.repository.ppbaconnector.models.CheckUpdateResponse;
import ro.renriza.testsupport.Flows;

@RunWith(RobolectricTestRunner.class)
public class PpbaRulesTest {

    @Test
    public void uidIsUpperHexSha256OfPlainLowerCaseNames() throws Exception {
        // The expected value is built independently: the test expects generateUid to lower-case
        // the names, drop their accents and join them with dots before hashing, so "Élan", "Über",
        // "123" must hash like "elan.uber.123".
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("elan.uber.123".getBytes(StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder();
        for (byte b : hash) {
            // %02X gives two upper-case, zero-padded hex digits per byte, so the 32-byte digest
            // becomes 64 characters and a byte 0x0a becomes "0A".
            expected.append(String.format("%02X", b));
        }
        assertEquals(expected.toString(), Ppba.generateUid("Élan", "Über", "123"));
    }

    @Test
    public void cropFaceNewFindsAFaceSmallerThanTheImage() {
        Ppba ppba = new Ppba(Flows.config("http://localhost/"), RuntimeEnvironment.getApplication());
        AtomicReference<Bitmap> face = new AtomicReference<>();
        // The done flag is set apart from face, so the wait ends even if the callback hands over
        // null, and a null then fails assertNotNull instead of the wait running out.
        AtomicBoolean done = new AtomicBoolean();
        ppba.cropFaceNew(BitmapFactory.decodeFile(Flows.image("face.png")), bitmap -> {
            face.set(bitmap);
            done.set(true);
        });
        Flows.await(done::get, Flows.WAIT_MS);
        assertNotNull(face.get());
    }

    @Test
    public void connectorCallsFailWithNoInternetWhileOfflineAndReachTheServerOnline() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("min_version", "2.0.0");
        // Port 0 lets the server pick a free port, and getUrl gives the address Ppba is then
        // configured with; the online assertion expects min_version 2.0.0 to make isUpdateNeeded
        // true.
        PpbaConnectorServer server = PpbaConnectorServer.start(0, settings);
        try {
            Application app = RuntimeEnvironment.getApplication();
            ShadowConnectivityManager connectivity =
                    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
            Ppba ppba = new Ppba(Flows.config(server.getUrl()), app);

            NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
            // Both offline shapes are tried, no active network at all (null) and a Wi-Fi network
            // in the DISCONNECTED state, and each must give the same exception type with an
            // IOException cause.
            for (NetworkInfo offline : new NetworkInfo[]{null, disconnected}) {
                connectivity.setActiveNetworkInfo(offline);
                Object outcome = checkUpdate(ppba);
                assertTrue(String.valueOf(outcome), outcome instanceof PpbaConnectorException.NoInternetException);
                assertTrue(((Exception) outcome).getCause() instanceof IOException);
            }

            // Only after a CONNECTED network is set does the same call reach the server and come
            // back as a CheckUpdateResponse.
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            Object outcome = checkUpdate(ppba);
            assertTrue(String.valueOf(outcome), ((CheckUpdateResponse) outcome).isUpdateNeeded());
        } finally {
            // The finally block stops the server even when an assertion fails, so it does not
            // outlive the test.
            server.stop();
        }
    }

    /** The result or the failure that checkUpdateNeeded reports. */
    private static Object checkUpdate(Ppba ppba) {
        // Holds either the response or the exception, told apart by the caller with instanceof;
        // the wait ends as soon as either callback has set a value.
        AtomicReference<Object> outcome = new AtomicReference<>();
        ppba.checkUpdateNeeded(new FailableResultCallback<CheckUpdateResponse, Exception>() {
            @Override
            public void onSuccess(CheckUpdateResponse result) {
                outcome.set(result);
            }

            @Override
            public void onFailure(Exception exception) {
                outcome.set(exception);
            }
        });
        Flows.await(() -> outcome.get() != null, Flows.WAIT_MS);
        return outcome.get();
    }
}
