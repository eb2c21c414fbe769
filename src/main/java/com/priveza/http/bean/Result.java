/*
 * Holds the url read from a JSON reply; a missing key leaves null.
 */
package com.priveza.http.bean;

// 应用服务的回复
public class Result {

    private String url;

    public String getUrl() {
        return url;
    }
}
