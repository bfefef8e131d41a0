package ro.renriza.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaConfig;
import ro.renriza.ppbacore.PpbaDataResult;
import ro.renriza.ppbacore.PpbaRegisterData;
import ro.renriza.ppbacore.SemanticVersion;

/**
 * What the tests and the example share: the SDK config, connector settings, registering this device, opening a started
 * activity and waiting for work that ends on the main looper.
 */
public final class Flows {
    /** The camera stand-in's settings: image files seen by each lens. */
    public static final String FRONT_LENS = "ppba.camera.front";
    public static final String BACK_LENS = "ppba.camera.back";
    /** How long a wait for something that should happen may take (generous for slow CI machines). */
    public static final long WAIT_MS = 60000;

    private Flows() {
    }

    public static PpbaConfig config(String serverUrl) {
        return new PpbaConfig.Builder().setApiKey("test-key").setServerUrl(serverUrl)
                .setLibraryVersion(SemanticVersion.parse("1.0.0")).build();
    }

    /** Connector stand-in settings from name, value pairs. */
    public static Properties settings(String... nameValuePairs) {
        Properties properties = new Properties();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            properties.setProperty(nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return properties;
    }

    /** Registers this device through the SDK with face.png as uid, as the register flow ends; the server's token. */
    public static String registerDevice(String serverUrl, String uid) {
        Ppba ppba = new Ppba(config(serverUrl), RuntimeEnvironment.getApplication());
        Bitmap photo = BitmapFactory.decodeFile(image("face.png"));
        // The registration's min face size, as RegisterManager crops.
        Bitmap face = ppba.cropFace(photo, (int) (photo.getWidth() * 0.6)).get();
        AtomicReference<PpbaDataResult<PpbaRegisterData>> result = new AtomicReference<>();
        ppba.registerUserWithPpbaMultiple("rsid-" + System.nanoTime(), uid,
                Collections.singletonList(ppba.convertFacePhotoToFaceVector(face)), result::set);
        await(() -> result.get() != null, WAIT_MS);
        if (!result.get().isSuccess()) {
            throw new IllegalStateException("registration failed: " + result.get().getError());
        }
        return result.get().getData().getToken();
    }

    /** Opens the activity of a started intent; the person allows the camera. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Answers the activity's next camera permission request (the system's dialog) with "deny"; rationale is what
     * Android then says of asking again (false: denied for good).
     */
    public static void denyCamera(Activity activity, boolean rationale) {
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale);
        await(() -> shadow.peekNextStartedActivityForResult() != null, WAIT_MS);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
            fail("not a permission request: " + request);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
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
