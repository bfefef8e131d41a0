package ro.renriza.ppbaui.register;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.garsario.PpbaModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import connector.PpbaConnectorServer;
import ro.renriza.ppbacore.register.RegisterState;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.register.viewmodel.RegisterViewModel;
import ro.renriza.ppbaui.utils.ViewUtils;
import ro.renriza.testsupport.Flows;

@RunWith(RobolectricTestRunner.class)
public class RegisterProbeTest {
    @Test
    public void probe() throws Exception {
        PpbaConnectorServer server = PpbaConnectorServer.start(0, null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext ctx = new ReactApplicationContext(host);
        ctx.setCurrentActivity(host);
        PpbaModule module = new PpbaModule(ctx);
        module.initialize("{\"androidApiKey\":\"k\",\"serverUrl\":\"" + server.getUrl() + "\",\"libraryVersion\":\"1.0.0\"}");
        module.startRegister("rs1", null, new Promise() {
            public void resolve(Object v) { System.out.println("RESOLVE " + v); }
            public void reject(String c, String m) { System.out.println("REJECT " + c); }
            public void reject(String c, Throwable t) { System.out.println("REJECT " + c + t); }
        });
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<PpbaRegisterActivity> c = Robolectric.buildActivity(PpbaRegisterActivity.class, intent).setup();
        PpbaRegisterActivity a = c.get();
        RegisterViewModel vm = new ViewModelProvider(a).get(RegisterViewModel.class);
        Flows.await(() -> vm.getState() instanceof RegisterState.Introduction || vm.getState() instanceof RegisterState.Error, 10000);
        System.out.println("STATE " + vm.getState());
        a.findViewById(R.id.continueButton).performClick();
        Flows.await(() -> vm.getState() instanceof RegisterState.MrzDocumentScan, 5000);
        a.findViewById(R.id.retryButton).performClick();
        Flows.await(() -> a.findViewById(R.id.rectangularFrameView) != null && a.findViewById(R.id.rectangularFrameView).isLaidOut(), 5000);
        View pv = a.findViewById(R.id.previewView);
        View fr = a.findViewById(R.id.rectangularFrameView);
        System.out.println("DOC preview " + ViewUtils.getRect(pv) + " frame " + ViewUtils.getRect(fr) + " density " + a.getResources().getDisplayMetrics());
        c.destroy();
        server.stop();
    }
}
