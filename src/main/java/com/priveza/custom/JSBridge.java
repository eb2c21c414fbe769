/*
 * Exposes `retry()` to page JavaScript and reposts the call to the main thread, where it invokes
 * CallBack.retry.
 */
package com.priveza.custom;

import android.content.Context;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import com.priveza.inter.CallBack;

// 页面通过 window.external 调用
public class JSBridge {

    private final Context context;
    private final CallBack callBack;

    public JSBridge(Context context, CallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    // JavaScript 在后台线程调用, 切回 UI 线程
    @JavascriptInterface
    public void retry() {
        // Returns right away; the callback runs later on the main looper.
        ContextCompat.getMainExecutor(context).execute(callBack::retry);
    }
}
