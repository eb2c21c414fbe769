package com.priveza.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priveza.http.inter.HttpCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class HttpUtilTest {

    private HttpServer server;
    private String base;
    private final CompletableFuture<String> received = new CompletableFuture<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.complete(exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"url\":\"https://other.example/\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/app") ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private CompletableFuture<Object> post(String path, Map<String, String> headers) {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        HttpUtil.sendPost(base + path, Map.of("app_id", "com.priveza.wbcl", "note", "a b&c"), headers, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                outcome.complete(result);
            }

            @Override
            public void onFailed(Exception e) {
                outcome.complete(e);
            }
        });
        return outcome;
    }

    @Test
    public void postSendsFormFieldsAndHeadersAndReturnsTheBody() throws Exception {
        Object outcome = post("/app", Map.of("X-Test", "yes")).get(5, TimeUnit.SECONDS);
        assertEquals("{\"url\":\"https://other.example/\"}", outcome);
        String request = received.get();
        assertTrue(request, request.startsWith("yes "));
        assertTrue(request, request.contains("app_id=com.priveza.wbcl"));
        assertTrue(request, request.contains("note=a+b%26c"));
    }

    @Test
    public void errorAnswerFails() throws Exception {
        assertTrue(post("/missing", null).get(5, TimeUnit.SECONDS) instanceof Exception);
    }
}
