/*
 * Describes one request in final fields that HttpChannel reads directly within the package.
 * matchId is passed back unchanged to the callback, so a screen can ignore stale replies.
 */
package com.zl.ksassist.network.http;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

/**
 * 一次网络请求，交给 HttpChannel.request 执行。
 */
public class HttpRequest {
    final long matchId;
    final String url;
    /** 表单参数；null 表示 GET */
    final List<? extends NameValuePair> params;
    final ResponseCallback callback;

    /**
     * GET 请求，参数已拼在 url 里。callback 可为 null。
     */
    public HttpRequest(long matchId, String url, ResponseCallback callback) {
        this.matchId = matchId;
        this.url = url;
        this.params = null;
        this.callback = callback;
    }

    /**
     * 表单 POST（application/x-www-form-urlencoded, UTF-8）。callback 可为 null。
     *
     * @param flag every caller passes false; it has no effect here
     */
    public HttpRequest(long matchId, String url, boolean flag,
                       List<? extends NameValuePair> params, ResponseCallback callback) {
        this.matchId = matchId;
        this.url = url;
        // Null params become an empty list, which keeps this a POST and lets formBody loop without
        // a null check.
        this.params = params == null ? Collections.<NameValuePair>emptyList() : params;
        this.callback = callback;
    }

    /** 表单请求体 */
    byte[] formBody() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : params) {
            if (sb.length() > 0)
                sb.append('&');
            // URLEncoder turns spaces into '+'; for example, [("a","x y"),("b",null)] encodes to
            // "a=x+y&b=".
            sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
            if (p.getValue() != null)
                sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        return sb.toString().getBytes("UTF-8");
    }
}
