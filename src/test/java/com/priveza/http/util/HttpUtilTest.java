/*
 * Checks HttpUtil.sendPost against a local server started for each call. post() registers a
 * handler that echoes the X-Test header and the form body, and it sends status 200 only when the
 * requested path is /app. It then waits up to five seconds for either callback through a
 * CompletableFuture and stops the server in every case.
 */
package com.priveza.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priveza.http.inter.HttpCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class HttpUtilTest {

    // Posts to a server on 127.0.0.1 that answers 200 on /app and 500 elsewhere, echoing the header and the form.
    private Object post(String path, Map<String, String> headers) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            // The status depends on the path given to post(), which the handler captures, not on
            // the request it receives.
            exchange.sendResponseHeaders(path.equals("/app") ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        HttpUtil.sendPost("http://127.0.0.1:" + server.getAddress().getPort() + path,
                Map.of("note", "a b&c"), headers, new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        outcome.complete(result);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        outcome.complete(e);
                    }
                });
        try {
            // Throws a TimeoutException if neither callback fires within 5 s; the finally block
            // still stops the server.
            return outcome.get(5, TimeUnit.SECONDS);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void postSendsTheFormAndHeadersAndReturnsTheBody() throws Exception {
        assertEquals("yes note=a+b%26c", post("/app", Map.of("X-Test", "yes")));
        // With null headers the request still goes out, and the 500 status makes onFailed deliver
        // an Exception.
        assertTrue(post("/missing", null) instanceof Exception);
    }
}
