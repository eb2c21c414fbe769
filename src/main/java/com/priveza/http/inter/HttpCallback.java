/*
 * Receives exactly one outcome of a request: body text or failure.
 */
package com.priveza.http.inter;

public interface HttpCallback {

    void onSuccess(String result);

    void onFailed(Exception e);
}
