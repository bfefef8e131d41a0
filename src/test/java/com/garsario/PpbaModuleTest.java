/*
 * Robolectric tests of PpbaModule, driven through a Host test harness against a connector server
 * that is started before each test and stopped after it. Each module call is given a Settled
 * promise, and the test reads its code or value once it has settled. Calls that go to the server
 * are awaited with Flows.await. Calls that start an activity are followed by taking the started
 * intent from the host, building that activity, and handing its result back through
 * host.context.onActivityResult. The last test drives the popup-menu delegate against a stub
 * manager, with no server or host.
 */
package com.garsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.viewmanagers.AndroidPopupMenuManagerDelegate;
import com.facebook.react.viewmanagers.AndroidPopupMenuManagerInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import connector.PpbaConnectorServer;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.qrscanner.PpbaQrScannerActivity;
import ro.renriza.testsupport.Flows;
import ro.renriza.testsupport.Host;
import ro.renriza.testsupport.Settled;

@RunWith(RobolectricTestRunner.class)
public class PpbaModuleTest {

    private PpbaConnectorServer server;
    private Host host;
    private PpbaModule module;

    @Before
    public void setUp() throws Exception {
        // The server starts before the Host so that each test can pass its URL to host.initialize.
        // JUnit runs tearDown even when a test fails, so the server is always stopped.
        server = PpbaConnectorServer.start(0, null);
        host = new Host();
        module = host.module;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeEnablesTheCallsAndRefusesAConfigWithoutLibraryVersion() throws Exception {
        Settled before = new Settled();
        module.isRegistered(before);
        // Before initialize, the calls reject with E_NATIVE_NOT_INITIALIZED instead of throwing.
        assertEquals("E_NATIVE_NOT_INITIALIZED", before.code);

        // The config holds only androidApiKey and serverUrl, with no library version, and
        // initialize must throw IllegalStateException on it.
        assertThrows(IllegalStateException.class,
                () -> module.initialize("{\"androidApiKey\":\"k\",\"serverUrl\":\"" + server.getUrl() + "\"}"));

        host.initialize(server.getUrl());
        Settled after = new Settled();
        module.isRegistered(after);
        // After a successful initialize, isRegistered resolves with FALSE because nothing has
        // registered with this fresh server yet.
        assertEquals(Boolean.FALSE, after.value);
    }

    @Test
    public void qrScannerStartsForResultAndBackRejectsCanceled() {
        host.initialize(server.getUrl());
        Settled scan = new Settled();
        module.startQrCodeScanner(scan);

        // The module must start the scanner with request code 1003; startedQrScanner asserts this
        // and builds the scanner from the captured intent.
        ActivityController<PpbaQrScannerActivity> controller = startedQrScanner(1003);
        PpbaQrScannerActivity scanner = controller.get();
        scanner.getOnBackPressedDispatcher().onBackPressed();
        ShadowActivity shadow = shadowOf(scanner);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());

        // The scanner's result code and intent are passed to the context by hand, on the same path
        // as any activity result. A canceled result must reject with E_NATIVE_CANCELED_QR_SCANNER.
        host.context.onActivityResult(host.activity, 1003, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("E_NATIVE_CANCELED_QR_SCANNER", scan.code);
        controller.destroy();
    }

    @Test
    public void startCallsWithNoForegroundActivityRejectTheirPromises() {
        host.initialize(server.getUrl());
        // With no current activity, each start call must reject with E_NATIVE_NO_ACTIVITY. The
        // codes are asserted straight after the calls, so the rejection has to happen before each
        // call returns.
        host.context.setCurrentActivity(null);
        Settled scan = new Settled();
        Settled login = new Settled();
        Settled register = new Settled();

        module.startQrCodeScanner(scan);
        module.startLogin("lsid", login);
        module.startRegister("rsid", null, register);
        assertEquals("E_NATIVE_NO_ACTIVITY", scan.code);
        assertEquals("E_NATIVE_NO_ACTIVITY", login.code);
        assertEquals("E_NATIVE_NO_ACTIVITY", register.code);
    }

    @Test
    public void qrScannerShowsDeniedWithRetryThenOpensSettingsWhenDeniedForGood() {
        host.initialize(server.getUrl());
        module.startQrCodeScanner(new Settled());
        ActivityController<PpbaQrScannerActivity> controller = startedQrScanner(1003);
        PpbaQrScannerActivity scanner = controller.get();
        ShadowActivity shadow = shadowOf(scanner);
        Button button = scanner.findViewById(R.id.retryButton);
        TextView label = scanner.findViewById(R.id.messageLabel);

        // Denied while Android would still explain why: the denied view offers a retry that asks again.
        Flows.denyCamera(scanner, true);
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.permissionsDeniedView).getVisibility());
        assertEquals(scanner.getString(R.string.txt_required_permissions_denied), label.getText().toString());
        assertEquals(scanner.getString(R.string.btn_title_retry), button.getText().toString());
        button.performClick();

        // Denied for good: the button opens this app's settings page.
        Flows.denyCamera(scanner, false);
        assertEquals(scanner.getString(R.string.txt_required_permissions_denied_permanently), label.getText().toString());
        assertEquals(scanner.getString(R.string.btn_title_open_application_settings), button.getText().toString());
        button.performClick();
        // The settings screen is started for a result, so it is read with
        // getNextStartedActivityForResult. Its data must be a package: URI naming this app.
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + scanner.getPackageName(), settings.getDataString());
        controller.destroy();
    }

    @Test
    public void loginUserWithSsiResolvesWithTheAuthPayloadOnlyForAnIssuedToken() throws Exception {
        host.initialize(server.getUrl());
        // registerDevice registers with the server and returns a token the server issued. That
        // token is the first argument of the SSI call that is expected to succeed.
        String token = Flows.registerDevice(server.getUrl(), "uid");

        Settled login = new Settled();
        module.loginUserWithSsi(token, "ssi-token", login);
        // The SSI login goes to the server, so the test polls until the promise settles or
        // Flows.WAIT_MS runs out.
        Flows.await(login::isSettled, Flows.WAIT_MS);
        // The resolved value is a JSON string. It is parsed here to check for a Bearer token type
        // and a non-empty access token.
        JSONObject payload = new JSONObject((String) login.value);
        assertEquals("Bearer", payload.getString("tokenType"));
        assertTrue(payload.getString("accessToken").length() > 0);

        Settled refused = new Settled();
        // A token the server never issued must reject with E_NATIVE_SSI_LOGIN_FAILED rather than
        // resolve.
        module.loginUserWithSsi("not-issued", "ssi-token", refused);
        Flows.await(refused::isSettled, Flows.WAIT_MS);
        assertEquals("E_NATIVE_SSI_LOGIN_FAILED", refused.code);
    }

    @Test
    public void handleSsiRegistrationFinishResolvesTrueOnlyForAnIssuedToken() throws Exception {
        host.initialize(server.getUrl());
        String token = Flows.registerDevice(server.getUrl(), "uid");

        Settled finish = new Settled();
        module.handleSsiRegistrationFinish(token, "ssi-token", finish);
        Flows.await(finish::isSettled, Flows.WAIT_MS);
        assertEquals(Boolean.TRUE, finish.value);

        Settled refused = new Settled();
        // An unissued token must reject with E_NATIVE_SSI_REGISTRATION_FAILED instead of resolving
        // with FALSE.
        module.handleSsiRegistrationFinish("not-issued", "ssi-token", refused);
        Flows.await(refused::isSettled, Flows.WAIT_MS);
        assertEquals("E_NATIVE_SSI_REGISTRATION_FAILED", refused.code);
    }

    @Test
    public void isRegisteredTurnsTrueAfterARegistration() throws Exception {
        host.initialize(server.getUrl());
        Settled before = new Settled();
        module.isRegistered(before);
        assertEquals(Boolean.FALSE, before.value);

        // isRegistered is asserted with no await both before and after this call, so it must
        // settle before it returns. The registration must be complete once registerDevice returns.
        Flows.registerDevice(server.getUrl(), "uid");
        Settled after = new Settled();
        module.isRegistered(after);
        assertEquals(Boolean.TRUE, after.value);
    }

    @Test
    public void popupMenuDelegateRoutesMenuItemsAndShowToTheManagerAndOtherPropsToTheBase() {
        View view = new View(RuntimeEnvironment.getApplication());
        PopupMenuManager manager = new PopupMenuManager();
        AndroidPopupMenuManagerDelegate<View, PopupMenuManager> delegate = new AndroidPopupMenuManagerDelegate<>(manager);
        // This ReadableArray overrides nothing and serves only as an identity, which assertSame
        // checks once it reaches the manager.
        ReadableArray items = new ReadableArray() {
        };

        delegate.setProperty(view, "menuItems", items);
        delegate.receiveCommand(view, "show", null);
        // opacity is not a popup-menu prop, so the delegate must pass it to BaseViewManager, and
        // that sets the view's alpha to 0.5.
        delegate.setProperty(view, "opacity", 0.5);

        assertSame(items, manager.menuItems);
        assertEquals(Collections.singletonList(view), manager.shown);
        assertEquals(0.5f, view.getAlpha(), 0f);
    }

    /** The scanner the module started from the host, built from the intent it started with. */
    private ActivityController<PpbaQrScannerActivity> startedQrScanner(int requestCode) {
        // The activity is built from the very intent the module launched, so any extras the module
        // set reach the scanner.
        ShadowActivity.IntentForResult started = host.started();
        assertEquals(requestCode, started.requestCode);
        assertEquals(PpbaQrScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(PpbaQrScannerActivity.class, started.intent).setup();
    }

    /**
     * Records what the delegate routes to it: the last menu items set, and each view shown, in
     * call order.
     */
    private static class PopupMenuManager extends BaseViewManager<View, LayoutShadowNode>
            implements AndroidPopupMenuManagerInterface<View> {
        ReadableArray menuItems;
        final List<View> shown = new ArrayList<>();

        @Override
        public void setMenuItems(View view, ReadableArray value) {
            menuItems = value;
        }

        @Override
        public void show(View view) {
            shown.add(view);
        }
    }
}
