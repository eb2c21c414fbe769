/*
 * Hosts a full-screen WebView whose start address comes from a remote config POST, falling back to
 * the built-in default whenever that request fails or returns no usable address. This activity is
 * handed as the CallBack to CustomWebClient and JSBridge, and its onPageStarted, onReceivedError,
 * onPageFinished and retry implementations toggle the loading and error overlays through the
 * shared isError flag. A main-looper handler repeats a network check every three minutes while
 * offline and shows a settings dialog on the first offline result. Back presses walk WebView
 * history first, then need a second press within two seconds to open an exit confirmation. On
 * first launch a privacy dialog appears, and it stays until agreement is saved in shared
 * preferences.
 */
package com.priveza.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.priveza.custom.CustomTouchListener;
import com.priveza.custom.CustomWebClient;
import com.priveza.custom.JSBridge;
import com.priveza.http.bean.Result;
import com.priveza.http.inter.HttpCallback;
import com.priveza.http.util.HttpUtil;
import com.priveza.inter.CallBack;
import com.priveza.util.ClickUtils;
import com.priveza.util.GsonUtils;
import com.priveza.util.NetworkUtils;
import com.priveza.wbcl.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The UI fields are assigned in onCreate, and the callbacks below read them without null checks on
 * the overlays, so onCreate must finish before any page event arrives.
 */
public class MainActivity extends AppCompatActivity implements CallBack {

    private WebView webView;
    private View error;
    private View loading;

    /**
     * True while the bundled error page is shown or after a load error; onPageFinished reads it to
     * decide whether history should be wiped.
     */
    private boolean isError = false;

    // 退出确认间隔
    private static final int EXIT_INTERVAL = 2000;
    /**
     * Elapsed-realtime stamp of the last back press that showed the toast. For example, a press at
     * 10,000 ms stores 10,000; a press at 11,500 gives 1,500 < 2,000 and opens the dialog, while
     * one at 12,500 gives 2,500, toasts again and re-stamps.
     */
    private long lastBackPressedTime = 0;

    /**
     * Default start address; requestUrl may overwrite it with the server's url, and retry reloads
     * it when leaving the error page.
     */
    private String load_url = "https://www.site.example:9174/entry/register48917/?i_code=4122690";

    /**
     * Built lazily on the first FAB click and reused afterwards, so the item listeners are
     * attached only once.
     */
    private PopupWindow popupWindow;

    /**
     * Built once on the first offline prompt, then reshown instead of rebuilt.
     */
    private AlertDialog networkStateDialog;

    // 网络检查间隔 - 3分钟
    private static final int NETWORK_CHECK_INTERVAL = 180000;

    // Handler 定义
    private final NetworkHandler handler = new NetworkHandler(this);

    /**
     * Shared between runs of the check so that repeated offline results every three minutes do not
     * stack new prompts.
     */
    private boolean hasShownPrompt = false;

    // 网络状态检查任务
    private final Runnable networkCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // The activity is read through the handler's weak reference, and the run stops if it
            // is gone or finishing.
            MainActivity activity = handler.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // The offline branch reschedules itself 180,000 ms later. The online branch does not
            // repost, so the loop ends at the first online result. For example, starting offline
            // gives a prompt at 0 and checks at 3, 6, 9 minutes until the network returns.
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                if (!hasShownPrompt) {
                    activity.showNetworkSettingPrompt();
                    hasShownPrompt = true;
                }
                handler.postDelayed(this, NETWORK_CHECK_INTERVAL);
            } else {
                // 网络恢复
                handler.removeCallbacks(this);
                // Reset here so a later offline run started through checkNetworkState would prompt
                // again.
                hasShownPrompt = false;

            }
        }
    };

    /**
     * Setup order matters: views and listeners first, then WebView settings, bridge and clients,
     * and only then the first load. Any page event arriving through the clients therefore finds
     * error and loading already assigned.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Android 10 (Q) and newer the theme follows the system dark setting; older versions
        // are forced to light mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        setContentView(R.layout.activity_main);
        error = findViewById(R.id.error);
        loading = findViewById(R.id.loading);
        FloatingActionButton button = findViewById(R.id.fab);
        webView = findViewById(R.id.wv);

        // Passes a 1000 ms interval to ClickUtils for the retry view. Unlike retry(), it always
        // reloads the current page, even when that is the bundled error page.
        ClickUtils.setOnClickListener(findViewById(R.id.retry), 1000, view -> {
            if (webView != null) {
                if (loading.getVisibility() != View.VISIBLE) {
                    loading.setVisibility(View.VISIBLE);
                }
                if (error.getVisibility() == View.VISIBLE) {
                    error.setVisibility(View.GONE);
                }
                webView.reload();
            }
        });


        // The FAB gets a custom touch handler and opens the navigation popup, but it starts
        // hidden.
        button.setOnTouchListener(new CustomTouchListener(this));
        button.setOnClickListener(this::showPopupMenu);
        button.setVisibility(View.GONE);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null) {
                    // History is consumed before the exit logic is reached, so the double-press
                    // window only applies on the first page.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        // 双击返回键退出
                        long currentTime = SystemClock.elapsedRealtime();
                        // A second press within EXIT_INTERVAL opens the confirmation instead of
                        // exiting directly.
                        if (currentTime - lastBackPressedTime < EXIT_INTERVAL) {
                            showExitConfirmationDialog();
                        } else {
                            Toast.makeText(MainActivity.this, R.string.exit_app, Toast.LENGTH_SHORT).show();
                            lastBackPressedTime = currentTime;
                        }
                    }
                }
            }
        });

        // 初始化 WebView 设置
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        // Mixed content is allowed in compatibility mode, and JavaScript is enabled for the site
        // and bridge. File access is off, and the cache is disabled so every load goes to the
        // network.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        // 设置 Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies, including third-party ones for this WebView, are accepted. Remote content
        // debugging is then enabled only for debuggable builds. The activity is passed as CallBack
        // to both the JSBridge, which page scripts see as window.external, and CustomWebClient.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // 启用调试
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // 添加 JavaScript 接口
        webView.addJavascriptInterface(new JSBridge(this, this), "external");

        // 设置 WebView 客户端
        webView.setWebViewClient(new CustomWebClient(this, this));
        // A plain WebChromeClient is still needed so that page-level browser features are handled
        // by WebView defaults.
        webView.setWebChromeClient(new WebChromeClient());

        // 设置下载监听器
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // DownloadManager 只能下载 http/https 地址
            if (!URLUtil.isNetworkUrl(url)) {
                // Only http and https links are handed to DownloadManager; any other scheme is
                // silently ignored.
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            request.addRequestHeader("User-Agent", userAgent);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // The filename is guessed from the URL, Content-Disposition and MIME type, and the
            // file is saved to the public Downloads folder with a notification that stays after
            // completion.
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(getApplicationContext(), "Downloading File...", Toast.LENGTH_LONG).show();
        });

        // 启动网络状态检查
        checkNetworkState();

        // The overlay stays up until onPageFinished hides it, which covers the time the async
        // config request takes.
        loading.setVisibility(View.VISIBLE);

        // The privacy dialog is shown only while KEY_AGREED is missing or false, so it reappears
        // on every launch until the user agrees.
        requestUrl();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_AGREED, false)) {
            showPrivacyPolicyDialog(prefs);
        }
    }

    /**
     * Posts the package name plus fixed app_type and platform values. Every outcome ends in
     * loadUrl, but load_url is replaced only when the body parses into a Result with a non-empty
     * url. An empty body, a null parse, an empty url or a request failure all load the default.
     */
    private void requestUrl() {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getPackageName());
        params.put("app_type", "1");
        params.put("platform", "1");

        HttpUtil.sendPost("https://app.service.example/app", params, null, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                if (result == null || result.isEmpty()) {
                    loadUrl();
                } else {
                    Result r = GsonUtils.fromJson(result, new TypeToken<Result>() {
                    }.getType());
                    if (r != null) {
                        if (r.getUrl() == null || r.getUrl().isEmpty()) {
                            loadUrl();
                        } else {
                            load_url = r.getUrl();
                            loadUrl();
                        }
                    } else {
                        loadUrl();
                    }
                }
            }

            @Override
            public void onFailed(Exception e) {
                loadUrl();
            }
        });
    }



    /**
     * WebView must be driven from the UI thread, and the HTTP callbacks are not guaranteed to run
     * there. runOnUiThread runs the load immediately if already on the UI thread, otherwise it
     * posts it.
     */
    private void loadUrl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(load_url);
            }
        });
    }

    /**
     * Pending network checks are removed so the runnable cannot fire on a destroyed activity.
     * Dialogs and the popup are dismissed and cleared to avoid leaked windows.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
        if (handler != null) {
            if (networkCheckRunnable != null) {
                handler.removeCallbacks(networkCheckRunnable);
            }
        }
        if (networkStateDialog != null) {
            if (networkStateDialog.isShowing()) {
                networkStateDialog.dismiss();
            }
            networkStateDialog = null;
        }

        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }

        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
        }
    }


    /**
     * Posts the first check immediately; later runs reschedule themselves only while offline.
     */
    private void checkNetworkState() {
        handler.post(networkCheckRunnable);
    }

    @SuppressLint("InflateParams")
    private void showPopupMenu(View anchorView) {
        if (popupWindow == null) {
            View popupView = LayoutInflater.from(MainActivity.this).inflate(R.layout.popup_menu, null);
            popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Set item click listeners
            popupView.findViewById(R.id.forward).setOnClickListener(view -> {
                // Forward and back are no-ops at the ends of history, but the popup still closes.
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
                popupWindow.dismiss();
            });

            popupView.findViewById(R.id.back).setOnClickListener(view -> {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
                popupWindow.dismiss();
            });

            popupView.findViewById(R.id.refresh).setOnClickListener(view -> {
                if (webView != null) {
                    webView.reload();
                }
                popupWindow.dismiss();
            });

            // Exit only opens the confirmation; finishing happens from that dialog.
            popupView.findViewById(R.id.exit).setOnClickListener(view -> {
                if (webView != null) {
                    showExitConfirmationDialog();
                }
                popupWindow.dismiss();
            });

            // Show the popup window
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, (int) anchorView.getX(), (int) (anchorView.getY() + popupWindow.getHeight()));
        } else {
            // If the popup window already exists, show it again unless it is showing
            if (!popupWindow.isShowing()) {
                // Reshowing an already visible popup is skipped, because showAtLocation on a
                // showing window is not allowed.
                popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, (int) anchorView.getX(), (int) (anchorView.getY() + popupWindow.getHeight()));
            }
        }
    }

    private AlertDialog exitDialog;

    /**
     * Confirm calls finishAffinity, closing every activity in this task, while cancel only
     * dismisses the dialog.
     */
    private void showExitConfirmationDialog() {
        if (exitDialog == null) {
            exitDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.confirm_title))
                    .setMessage(getResources().getString(R.string.msg))
                    .setPositiveButton(getResources().getString(R.string.confirm), (dialog, which) -> finishAffinity())
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            if (!exitDialog.isShowing()) {
                exitDialog.show();
            }
        }
    }


    /**
     * The dialog is not cancelable, so only its buttons close it. "Set Network" opens Wi-Fi
     * settings and "Remind later" just closes it.
     */
    private void showNetworkSettingPrompt() {
        if (networkStateDialog == null) {
            networkStateDialog = new AlertDialog.Builder(this)
                    .setTitle("Network Settings")
                    .setMessage("There is currently no network connection, please set up the network")
                    .setCancelable(false)
                    .setPositiveButton("Set Network", (dialogInterface, i) -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
                    .setNegativeButton("Remind later", (dialogInterface, i) -> {
                    })
                    .show();
        } else {
            if (!networkStateDialog.isShowing()) {
                networkStateDialog.show();
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Recomputed on every start, so a normal page clears the flag and only the bundled error
        // page sets it.
        isError = "file:///android_asset/error_page.html".equals(url);
        view.setBackgroundColor(Color.parseColor(getResources().getString(R.color.black)));
        if (error.getVisibility() == View.VISIBLE) {
            error.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        isError = true;
        view.setBackgroundColor(Color.parseColor(getResources().getString(R.color.black)));
        // Swaps in the bundled error page. History is cleared here and again in onPageFinished, so
        // back does not return to the failing page.
        webView.loadUrl("file:///android_asset/error_page.html");
        webView.clearHistory();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Hides every element whose class contains "pwa-btn" after each load; elements added later
        // by the page are not affected.
        view.evaluateJavascript(
                "document.querySelectorAll('div[class*=\"pwa-btn\"]').forEach(function(element) { element.style.display='none'; });",
                null
        );
        view.setBackgroundColor(Color.parseColor(getResources().getString(R.color.black)));
        // The loading overlay is hidden on any finished page, including the error page.
        if (loading.getVisibility() == View.VISIBLE) {
            loading.setVisibility(View.GONE);
        }

        if (!isError) {
            if (error.getVisibility() == View.VISIBLE) {
                error.setVisibility(View.GONE);
            }
        }
        // Wiping history while on the error page keeps back presses from landing on the failed
        // entry.
        if (isError) {
            view.clearHistory();
        }

    }

    @Override
    public void retry() {
        if (webView != null) {
            if (loading.getVisibility() != View.VISIBLE) {
                loading.setVisibility(View.VISIBLE);
            }
            if (error.getVisibility() == View.VISIBLE) {
                error.setVisibility(View.GONE);
            }
            // When the error page is showing, a reload would only reload that page, so the saved
            // load_url is requested instead.
            if (Objects.requireNonNull(webView.getUrl()).equalsIgnoreCase("file:///android_asset/error_page.html")) {
                webView.loadUrl(load_url);
            } else {
                webView.reload();
            }
        }
    }

    /**
     * Stores whether the privacy dialog was accepted; a missing key counts as not agreed.
     */
    private static final String PREFS_NAME = "PrivacyPrefs";
    private static final String KEY_AGREED = "isPrivacyAgreed";


    /**
     * Opens a non-cancelable dialog with its own WebView showing the bundled policy. After each
     * page load, a scroll handler calls enableAgree once the bottom is reached. For example,
     * innerHeight 800 plus scrollY 1200 is at least scrollHeight 2000, so the call fires.
     */
    private void showPrivacyPolicyDialog(SharedPreferences prefs) {
        Dialog dialog = new Dialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_webview, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);

        WebView webView = view.findViewById(R.id.privacyWebView);
        Button agreeButton = view.findViewById(R.id.agreeButton);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/privacy_policy.html");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String js = "(function() {" +
                        "  window.onscroll = function() {" +
                        "    if ((window.innerHeight + window.scrollY) >= document.body.scrollHeight) {" +
                        "      AndroidInterface.enableAgree();" +
                        "    }" +
                        "  };" +
                        "})()";
                webView.evaluateJavascript(js, null);
            }
        });

        // JavaScript interface methods run on a WebView background thread, so the button change is
        // posted to the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void enableAgree() {
                runOnUiThread(() -> agreeButton.setEnabled(true));
            }
        }, "AndroidInterface");

        // Agreement is written with apply, which writes asynchronously, before the dialog closes;
        // no other path sets the flag.
        agreeButton.setOnClickListener(v -> {
            prefs.edit().putBoolean(KEY_AGREED, true).apply();
            dialog.dismiss();
        });

        dialog.show();
    }


    // 自定义 Handler 类
    private static class NetworkHandler extends Handler {
        /**
         * Bound to the main looper so the network check runs on the UI thread and can show
         * dialogs. The activity is held weakly.
         */
        private final WeakReference<MainActivity> activityRef;

        public NetworkHandler(MainActivity activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }
    }
}
