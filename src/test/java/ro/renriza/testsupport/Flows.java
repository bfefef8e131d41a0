package ro.renriza.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import ro.renriza.ppbacore.PpbaConfig;
import ro.renriza.ppbacore.SemanticVersion;

/** What the tests and the example share: the SDK config and waiting for work that ends on the main looper. */
public final class Flows {
    /** The camera stand-in's settings: image files seen by each lens. */
    public static final String FRONT_LENS = "ppba.camera.front";
    public static final String BACK_LENS = "ppba.camera.back";

    private Flows() {
    }

    public static PpbaConfig config(String serverUrl) {
        return new PpbaConfig.Builder().setApiKey("test-key").setServerUrl(serverUrl)
                .setLibraryVersion(SemanticVersion.parse("1.0.0")).build();
    }

    /** Path of an image shipped with the example (example/images). */
    public static String image(String name) {
        return new java.io.File("example/images", name).getAbsolutePath();
    }

    public static void lens(String lens, String imageName) {
        if (imageName == null) {
            System.clearProperty(lens);
        } else {
            System.setProperty(lens, image(imageName));
        }
    }

    /** Runs the main looper until the condition holds; background threads (camera, connector, pool) go on meanwhile. */
    public static void await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
