/*
 * Sends a form-encoded POST and reports the result through HttpCallback. Each call starts its own
 * thread, which encodes `params`, writes the body, and accepts only 2xx status codes. The body is
 * decoded as UTF-8 and passed to onSuccess, while any exception on the way, including a non-2xx
 * status, goes to onFailed. Nothing is shared between calls.
 */
package com.priveza.http.util;

import com.priveza.http.inter.HttpCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

public class HttpUtil {

    // 在后台线程发送表单 POST, 回调也在该线程
    public static void sendPost(String url, Map<String, Object> params, Map<String, String> headers, HttpCallback callback) {
        new Thread(() -> {
            String body;
            try {
                // Each pair is URL-encoded as UTF-8 and the pairs are joined with '&': {note: "a
                // b&c"} becomes note=a+b%26c. An empty map sends an empty body.
                StringJoiner form = new StringJoiner("&");
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // String.valueOf turns a null value into the text "null".
                    form.add(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Set before the caller's headers, so a caller-supplied Content-Type replaces it.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (headers != null) {
                    headers.forEach(connection::setRequestProperty);
                }
                // Writing and closing the output stream sends the request; getResponseCode below
                // then waits for the reply.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Integer division keeps 200 to 299: 204 / 100 is 2 and passes, while 404 and 500
                // throw.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code);
                }
                try (InputStream in = connection.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                callback.onFailed(e);
                // Returning here means that at most one of the two callbacks runs.
                return;
            }
            // Called outside the try, so an exception thrown by onSuccess is not reported through
            // onFailed.
            callback.onSuccess(body);
        }).start();
    }
}
