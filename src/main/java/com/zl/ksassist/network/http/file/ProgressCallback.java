package com.zl.ksassist.network.http.file;

/**
 * 下载进度，在下载线程上调用。
 */
public interface ProgressCallback {

    /**
     * @param curSize   已收到的字节数
     * @param totalSize 总字节数（Content-Length），未知时为 0
     */
    void publishProgress(String indicator, long curSize, long totalSize);
}
