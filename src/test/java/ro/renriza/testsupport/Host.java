package ro.renriza.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.garsario.PpbaModule;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The React Native host's part: a plain activity, the React context over it and PpbaModule. */
public final class Host {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext context = new ReactApplicationContext(activity);
    public final PpbaModule module;

    public Host() {
        context.setCurrentActivity(activity);
        module = new PpbaModule(context);
    }

    public void initialize(String serverUrl) {
        module.initialize("{\"androidApiKey\":\"test-key\",\"serverUrl\":\"" + serverUrl
                + "\",\"libraryVersion\":\"1.0.0\"}");
    }

    /** The activity the module last asked the host to start for a result. */
    public IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
