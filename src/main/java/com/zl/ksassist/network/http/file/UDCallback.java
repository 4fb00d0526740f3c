package com.zl.ksassist.network.http.file;

/**
 * 文件下载结束回调，在下载线程上调用。
 */
public interface UDCallback {

    /**
     * @param indicator 请求的标识（UDRequest 给的）
     * @param code      0 成功；否则为 HTTP 状态码或 -1（网络/读写失败）
     * @param data      不使用（空数组）
     */
    void callback(String indicator, int code, byte[] data);
}
