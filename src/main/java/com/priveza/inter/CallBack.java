/*
 * Receives page start, finish and main-frame error events, plus a retry request.
 */
package com.priveza.inter;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface CallBack {

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    void onPageFinished(WebView view, String url);

    void retry();
}
