/*
 * Parses JSON with one shared Gson and turns malformed input into null.
 */
package com.priveza.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class GsonUtils {

    private static final Gson GSON = new Gson();

    // 读不了的 JSON 返回 null
    public static <T> T fromJson(String json, Type type) {
        try {
            // Gson also returns null for empty input.
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
