/*
 * Passes WebView page-start, page-finish and load-error events unchanged to a CallBack, so that
 * the owner of the WebView reacts to them in one place. It keeps no state of its own apart from
 * that CallBack.
 */
package com.priveza.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priveza.inter.CallBack;

// 把页面事件交给 CallBack
public class CustomWebClient extends WebViewClient {

    /**
     * Receives every forwarded event; each override calls it on the thread WebView uses for client
     * callbacks.
     */
    private final CallBack callBack;

    public CustomWebClient(Context context, CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        callBack.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        callBack.onPageFinished(view, url);
    }

    // 主页面加载失败 (新版 onReceivedError 的默认实现只为主页面调用这里)
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        callBack.onReceivedError(view, errorCode, description, failingUrl);
    }
}
