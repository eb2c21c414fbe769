package com.priveza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.priveza.custom.JSBridge;
import com.priveza.wbcl.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ENTRY_URL = "https://www.site.example:9174/entry/register48917/?i_code=4122690";
    private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

    // The app service's reply; null answers 404. Every https request goes to this server on 127.0.0.1.
    private static volatile String reply;
    private static volatile String request;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @BeforeClass
    public static void serveAppService() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected java.net.URLConnection openConnection(URL url) throws java.io.IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    @Before
    public void reset() {
        reply = null;
        request = null;
    }

    @After
    public void tearDown() {
        if (controller != null && !activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private void start(boolean agreed) {
        RuntimeEnvironment.getApplication().getSharedPreferences("PrivacyPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("isPrivacyAgreed", agreed).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.wv);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for the service's answer to reach loadUrl() on the UI thread.
    private String awaitLoadedUrl() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    private AlertDialog latestAlertDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void launchSetsUpTheWebViewAndCloseReleasesIt() throws Exception {
        start(true);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(webView).getJavascriptInterface("external") instanceof JSBridge);

        // the app service answers 404: the default entry URL loads
        assertEquals(ENTRY_URL, awaitLoadedUrl());
        assertTrue(request.contains("app_id=com.priveza.wbcl"));
        assertTrue(request.contains("app_type=1") && request.contains("platform=1"));

        // close with the menu and the exit dialog open
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        back();
        back();
        controller.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(menu().isShowing());
        assertFalse(latestAlertDialog().isShowing());
    }

    @Test
    public void entryUrlComesFromTheServiceReply() throws Exception {
        reply = "{\"url\":\"https://other.example/start\"}";
        start(true);
        assertEquals("https://other.example/start", awaitLoadedUrl());
        for (String fallback : new String[]{"", "{}", "{\"url\":\"\"}", "not json ["}) {
            controller.destroy();
            reply = fallback;
            start(true);
            assertEquals(fallback, ENTRY_URL, awaitLoadedUrl());
        }
    }

    @Test
    public void pageEventsErrorPageAndRetry() throws Exception {
        start(true);
        ShadowWebView shadow = shadowOf(webView);
        awaitLoadedUrl();
        View error = activity.findViewById(R.id.error);
        error.setVisibility(View.VISIBLE);
        shadow.getWebViewClient().onPageStarted(webView, ENTRY_URL, null);
        assertEquals(View.GONE, error.getVisibility());
        shadow.getWebViewClient().onPageFinished(webView, ENTRY_URL);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("pwa-btn"));

        shadow.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", ENTRY_URL);
        assertEquals(ERROR_PAGE, shadow.getLastLoadedUrl());
        assertTrue(shadow.wasClearHistoryCalled());

        // the error page's control calls the bridge from the JavaScript thread
        Thread page = new Thread(((JSBridge) shadow.getJavascriptInterface("external"))::retry);
        page.start();
        page.join();
        idle();
        assertEquals(ENTRY_URL, shadow.getLastLoadedUrl());
        assertEquals(0, shadow.getReloadInvocations());

        View retry = activity.findViewById(R.id.retry);
        retry.performClick();
        retry.performClick();
        assertEquals(1, shadow.getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        retry.performClick();
        assertEquals(2, shadow.getReloadInvocations());
    }

    @Test
    public void backGoesBackThenAsksBeforeExit() {
        start(true);
        shadowOf(webView).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        back();
        assertEquals(activity.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        back();
        AlertDialog exit = latestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        back();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private PopupWindow menu() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void floatingMenuActsOnTheWebView() {
        start(true);
        View fab = activity.findViewById(R.id.fab);
        fab.performClick();
        assertTrue(menu().isShowing());
        menu().getContentView().findViewById(R.id.refresh).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(menu().isShowing());

        fab.performClick();
        menu().getContentView().findViewById(R.id.exit).performClick();
        assertFalse(menu().isShowing());
        assertTrue(latestAlertDialog().isShowing());
        TextView title = latestAlertDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.confirm_title), title.getText().toString());
    }

    private void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void dragMovesTheButtonAndATapStillClicks() {
        start(true);
        View fab = activity.findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        idle();
        float x = fab.getX(), y = fab.getY();
        touch(fab, MotionEvent.ACTION_DOWN, x + 10, y + 10);
        touch(fab, MotionEvent.ACTION_MOVE, x - 90, y - 190);
        touch(fab, MotionEvent.ACTION_UP, x - 90, y - 190);
        assertEquals(x - 100, fab.getX(), 1);
        assertEquals(y - 200, fab.getY(), 1);
        assertEquals(null, menu());

        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fab, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(menu().isShowing());
    }

    @Test
    public void noNetworkPromptsOnceAndOpensWifiSettings() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(true);
        AlertDialog prompt = latestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse(prompt.isShowing());
        assertEquals(prompt, ShadowDialog.getLatestDialog());

        controller.destroy();
        start(true);
        latestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withNetworkNoPrompt() {
        start(true);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadIsQueuedWithTheDownloadManager() {
        start(true);
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "https://files.example/report.pdf", "TestAgent/1.0", "attachment; filename=report.pdf", "application/pdf", 100);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request queued = shadowOf(manager).getRequest(0);
        assertEquals("application/pdf", shadowOf(queued).getMimeType().toString());
        assertTrue(shadowOf(queued).getRequestHeaders().toString().contains("TestAgent/1.0"));
        assertEquals("Downloading File...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyPolicyOnFirstLaunchOnly() throws Exception {
        start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View agree = dialog.findViewById(R.id.agreeButton);
        WebView policy = dialog.findViewById(R.id.privacyWebView);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(policy).getLastLoadedUrl());
        assertFalse(agree.isEnabled());

        // the page calls AndroidInterface.enableAgree() once it is scrolled to its end
        Object bridge = shadowOf(policy).getJavascriptInterface("AndroidInterface");
        java.lang.reflect.Method enableAgree = bridge.getClass().getMethod("enableAgree");
        enableAgree.setAccessible(true);
        enableAgree.invoke(bridge);
        idle();
        assertTrue(agree.isEnabled());
        agree.performClick();
        assertFalse(dialog.isShowing());

        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
