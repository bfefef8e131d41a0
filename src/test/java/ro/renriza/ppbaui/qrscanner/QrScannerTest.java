/*
 * Robolectric tests of the QR scanner activity, which is built from a config and never given a
 * running server. Each test points the back lens at one image and sets the activity up with camera
 * permission already granted. It then either waits for the activity to finish and reads the
 * decoded text through parseResult, or keeps the main looper running and checks that the activity
 * stays open. start keeps the controller so that tearDown can destroy it and clear the lens, so no
 * image carries over to the next test.
 */
package ro.renriza.ppbaui.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ro.renriza.testsupport.Flows;

/** J5: the back lens sees a QR code and the scanner hands its text back. The QR flow contacts no server. */
@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PpbaQrScannerActivity> controller;

    @Before
    public void setUp() {
        // Granted before start builds the activity, so the scanner finds the camera already
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // controller is set only in start, and every test calls start, so it is non-null here.
        controller.destroy();
        // A null image clears the system property that Flows.lens set, so a later test does not
        // see this test's image.
        Flows.lens(Flows.BACK_LENS, null);
    }

    @Test
    public void scansTheQrCodeAndReturnsItsText() {
        PpbaQrScannerActivity activity = start("qr.png");
        // Flows.await idles the main looper every 20 ms, so the result posted there can finish the
        // activity; it fails the test after WAIT_MS.
        Flows.await(activity::isFinishing, Flows.WAIT_MS);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("PPBA-EXAMPLE-QR", PpbaQrScannerActivity.parseResult(shadowOf(activity).getResultIntent()));
    }

    @Test
    public void aBlankImageGivesNoResult() throws InterruptedException {
        PpbaQrScannerActivity activity = start("blank.png");
        // An absence cannot be awaited, so the looper runs for a fixed two seconds; a code decoded
        // in that window would finish the activity and fail the check below.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep leaves time for the background camera and decoding threads between idles.
            Thread.sleep(50);
        }
        assertFalse(activity.isFinishing());
    }

    private PpbaQrScannerActivity start(String image) {
        Flows.lens(Flows.BACK_LENS, image);
        // setup runs create, start and resume; the test then reads the activity through
        // controller.get().
        controller = Robolectric.buildActivity(PpbaQrScannerActivity.class,
                PpbaQrScannerActivity.createIntent(app, Flows.config("http://localhost/"))).setup();
        return controller.get();
    }
}
