/*
 * Drives MainActivity under Robolectric, covering start-up, the service request, page events, back
 * navigation, the floating button, the offline prompt, downloads and the first-launch privacy
 * dialog. Once per JVM, a URL stream handler factory sends every https connection to a local
 * HttpServer. Each test sets `reply` before the activity starts and reads `form` afterwards.
 * start() stores the privacy flag and builds the activity, and the ShadowWebView records loads,
 * reloads, back calls and scripts for the assertions. Work from background threads arrives through
 * the main looper, so the tests idle that looper to run it.
 */
package com.priveza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.priveza.custom.JSBridge;
import com.priveza.wbcl.R;
import com.sun.net.httpserver.HttpServer;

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

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the activity loads when the service gives no usable url; several tests compare
     * against it.
     */
    private static final String ENTRY_URL = "https://www.site.example:9174/entry/register48917/?i_code=4122690";

    // The app service's reply (null: 404) and the last form it got; every https request goes to this server on 127.0.0.1.
    private static volatile String reply;
    /**
     * Volatile because the server thread writes these fields and the test thread reads them.
     */
    private static volatile String form;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView webView;

    @BeforeClass
    public static void serveAppService() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            form = new String(exchange.getRequestBody().readAllBytes());
            byte[] body = reply == null ? new byte[0] : reply.getBytes();
            // A length of -1 tells HttpServer there is no body; 0 would mean chunked. With a null
            // reply the answer is a bare 404.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Returning null for other protocols keeps their default handlers. For https, only
        // url.getFile() (path and query) is kept, and host and port are replaced by the local
        // server's.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws java.io.IOException {
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
    }

    @Before
    public void answer404() {
        // Each test starts from a 404, so the activity falls back to ENTRY_URL unless the test
        // sets a reply.
        reply = null;
    }

    private void start(boolean agreed) {
        // commit() writes synchronously, so the flag is stored before setup() runs create, start
        // and resume.
        RuntimeEnvironment.getApplication().getSharedPreferences("PrivacyPrefs", 0)
                .edit().putBoolean("isPrivacyAgreed", agreed).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf((WebView) activity.findViewById(R.id.wv));
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock and runs the tasks that come due; idleFor(0) runs only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Waits for the service's answer to reach loadUrl() on the UI thread.
    private String awaitLoadedUrl() throws InterruptedException {
        // Polls for up to 500 × 10 ms, about 5 s. Sleeping lets the HTTP thread progress, and
        // idling runs whatever that thread posted to the main thread.
        for (int i = 0; i < 500 && webView.getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            idleFor(0);
        }
        return webView.getLastLoadedUrl();
    }

    private AlertDialog dialog() {
        // The latest dialog in the process, which may come from an earlier step or activity.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs anything the button's listener posted.
        idleFor(0);
    }

    private void back() {
        // Goes through the dispatcher, as the system back key does.
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    private PopupWindow menu() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void launchLoadsTheEntryUrlAndCloseReleasesAll() throws Exception {
        start(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(activity.<WebView>findViewById(R.id.wv).getSettings().getJavaScriptEnabled());
        assertTrue(webView.getJavascriptInterface("external") instanceof JSBridge);
        assertNull(ShadowDialog.getLatestDialog());
        // the service answers 404
        assertEquals(ENTRY_URL, awaitLoadedUrl());
        // The form is the assertion message, so a failure shows what was actually sent.
        assertTrue(form, form.contains("app_id=com.priveza.wbcl") && form.contains("app_type=1"));

        // These steps open the menu popup and a dialog; after destroy() neither may still be
        // showing.
        activity.findViewById(R.id.fab).performClick();
        idleFor(5000);
        back();
        back();
        controller.destroy();
        assertTrue(webView.wasDestroyCalled());
        assertFalse(menu().isShowing());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void serviceReplyChoosesTheEntryUrl() throws Exception {
        // Only the first reply carries a non-empty url. An empty body, an object without url, an
        // empty url and malformed JSON must all fall back to ENTRY_URL.
        String[] replies = {"{\"url\":\"https://other.example/\"}", "", "{}", "{\"url\":\"\"}", "not json ["};
        for (String answer : replies) {
            reply = answer;
            start(true);
            // `==` compares references here, which works because `answer` is the array element
            // itself.
            assertEquals(answer, answer == replies[0] ? "https://other.example/" : ENTRY_URL, awaitLoadedUrl());
        }
    }

    @Test
    public void pageEventsErrorPageAndRetry() throws Exception {
        start(true);
        WebView view = activity.findViewById(R.id.wv);
        View error = activity.findViewById(R.id.error);
        awaitLoadedUrl();
        // Forced visible so the test can see onPageStarted hide it.
        error.setVisibility(View.VISIBLE);
        webView.getWebViewClient().onPageStarted(view, ENTRY_URL, null);
        assertEquals(View.GONE, error.getVisibility());
        webView.getWebViewClient().onPageFinished(view, ENTRY_URL);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        // Page finish evaluates a script that contains this text.
        assertTrue(webView.getLastEvaluatedJavascript().contains("pwa-btn"));

        webView.getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", ENTRY_URL);
        // A main-page error loads the bundled error page and clears the WebView history.
        assertEquals("file:///android_asset/error_page.html", webView.getLastLoadedUrl());
        assertTrue(webView.wasClearHistoryCalled());
        // the error page's control calls the bridge from the JavaScript thread
        Thread page = new Thread(((JSBridge) webView.getJavascriptInterface("external"))::retry);
        page.start();
        page.join();
        // Runs the retry that JSBridge posted to the main executor, which reloads ENTRY_URL.
        idleFor(0);
        assertEquals(ENTRY_URL, webView.getLastLoadedUrl());

        View retry = activity.findViewById(R.id.retry);
        retry.performClick();
        // The second click comes within the throttle interval and is dropped; after 1000 ms a
        // click reloads again.
        retry.performClick();
        assertEquals(1, webView.getReloadInvocations());
        idleFor(1000);
        retry.performClick();
        assertEquals(2, webView.getReloadInvocations());
    }

    @Test
    public void backGoesBackThenAsksBeforeExit() {
        start(true);
        webView.setCanGoBack(true);
        back();
        assertEquals(1, webView.getGoBackInvocations());

        webView.setCanGoBack(false);
        // Lets any earlier back-press window lapse before the exit sequence starts.
        idleFor(5000);
        back();
        // With no history, the first press only shows a toast; the next press, here 1000 ms later,
        // opens the exit dialog.
        assertEquals(activity.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        idleFor(1000);
        back();
        // Negative dismisses the dialog; positive on a fresh dialog finishes the activity.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        back();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private void touch(View view, int action, float x, float y) {
        // Arguments are downTime, eventTime, action, x, y and metaState; dispatching reaches the
        // view's touch listener.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void floatingButtonDragsAndOpensTheMenu() {
        start(true);
        View fab = activity.findViewById(R.id.fab);
        // Made visible and idled so that pending work runs before the position is read.
        fab.setVisibility(View.VISIBLE);
        idleFor(0);
        float x = fab.getX(), y = fab.getY();
        touch(fab, MotionEvent.ACTION_DOWN, x, y);
        // A move of 100 and 200 px is far beyond the touch slop, so a drag starts and the view
        // follows the finger by the same amounts.
        touch(fab, MotionEvent.ACTION_MOVE, x - 100, y - 200);
        touch(fab, MotionEvent.ACTION_UP, x - 100, y - 200);
        assertEquals(x - 100, fab.getX(), 1);
        assertEquals(y - 200, fab.getY(), 1);
        // A drag ends without a click, so no menu popup exists yet.
        assertNull(menu());

        // Down and up at the same point count as a click, which opens the menu.
        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fab, MotionEvent.ACTION_UP, 10, 10);
        menu().getContentView().findViewById(R.id.refresh).performClick();
        // Refresh reloads the page and dismisses the menu; Exit dismisses it and shows the exit
        // dialog.
        assertEquals(1, webView.getReloadInvocations());
        assertFalse(menu().isShowing());
        fab.performClick();
        menu().getContentView().findViewById(R.id.exit).performClick();
        assertFalse(menu().isShowing());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void noNetworkPromptsOnceAndOpensWifiSettings() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // No active network makes the activity's connectivity check fail at start-up.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(true);
        AlertDialog prompt = dialog();
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        // Three minutes later the dismissed prompt is still the latest dialog, so it was not shown
        // again.
        idleFor(180000);
        assertFalse(prompt.isShowing());
        assertEquals(prompt, dialog());

        controller.destroy();
        // A new activity prompts again, and its positive button opens Wi-Fi settings.
        start(true);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void downloadIsQueuedWithTheDownloadManager() {
        start(true);
        webView.getDownloadListener().onDownloadStart(
                "https://files.example/report.pdf", "TestAgent/1.0", "", "application/pdf", 100);
        // The download becomes a DownloadManager request carrying the mime type and a header
        // containing the user agent.
        DownloadManager.Request queued = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("application/pdf", shadowOf(queued).getMimeType());
        assertTrue(shadowOf(queued).getRequestHeaders().toString().contains("TestAgent/1.0"));
        assertEquals("Downloading File...", ShadowToast.getTextOfLatestToast());
        // a blob address can't go to the DownloadManager: nothing is queued and the app stays up
        webView.getDownloadListener().onDownloadStart(
                "blob:https://files.example/1", "TestAgent/1.0", "", "application/pdf", 100);
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void privacyPolicyOnFirstLaunchOnly() throws Exception {
        // With the flag false, start-up shows the privacy dialog with its own WebView and a
        // disabled agree button.
        start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View agree = dialog.findViewById(R.id.agreeButton);
        ShadowWebView policy = shadowOf((WebView) dialog.findViewById(R.id.privacyWebView));
        assertEquals("file:///android_asset/privacy_policy.html", policy.getLastLoadedUrl());
        assertFalse(agree.isEnabled());
        // the page calls AndroidInterface.enableAgree() once it is scrolled to its end
        Object page = policy.getJavascriptInterface("AndroidInterface");
        // Reflection reaches the method on whatever object the dialog registered under that name.
        java.lang.reflect.Method enableAgree = page.getClass().getMethod("enableAgree");
        enableAgree.setAccessible(true);
        enableAgree.invoke(page);
        idleFor(0);
        assertTrue(agree.isEnabled());
        agree.performClick();
        assertFalse(dialog.isShowing());

        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After agreeing, a second launch shows no new dialog, so the latest one is still the old
        // one.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
