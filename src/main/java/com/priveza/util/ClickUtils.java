/*
 * Wraps a click listener so that clicks arriving too soon after the last accepted one are dropped.
 */
package com.priveza.util;

import android.os.SystemClock;
import android.view.View;

public class ClickUtils {

    // 间隔 interval 毫秒内的多次点击只算一次
    public static void setOnClickListener(View view, long interval, View.OnClickListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            // Starting at -interval lets the first click through. Only accepted clicks move this
            // mark: with an interval of 500, clicks at 1000, 1300 and 1600 give accept, drop (300)
            // and accept (600).
            private long lastClickTime = -interval;

            @Override
            public void onClick(View v) {
                // Time since boot, so changes to the wall clock don't affect the window.
                long now = SystemClock.elapsedRealtime();
                if (now - lastClickTime >= interval) {
                    lastClickTime = now;
                    listener.onClick(v);
                }
            }
        });
    }
}
