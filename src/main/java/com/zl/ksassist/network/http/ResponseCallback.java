package com.zl.ksassist.network.http;

/**
 * 网络请求结果回调，在主线程调用。
 */
public interface ResponseCallback {

    /**
     * @param matchId 发起请求时给的编号，用来区分同时进行的请求
     * @param data    响应体，失败时也不为 null（可能为空数组）
     * @param code    HTTP 状态码；网络/读写失败时为 -1
     */
    void callback(long matchId, byte[] data, int code);
}
