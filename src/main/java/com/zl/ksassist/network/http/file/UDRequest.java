/*
 * Holds what one file download needs: the save path, the source URL, the indicator passed back to
 * both callbacks, the end callback and the progress callback, all fixed at construction.
 */
package com.zl.ksassist.network.http.file;

/**
 * 一次文件下载，交给 DownloadChannel.request 执行。
 */
public class UDRequest {
    /** 保存位置，相对 files/zhukao（FileUtil.getFileByName） */
    final String localRoute;
    final String url;
    final String indicator;
    final UDCallback callback;
    final ProgressCallback progress;

    public UDRequest(String localRoute, String url, String indicator,
                     UDCallback callback, ProgressCallback progress) {
        this.localRoute = localRoute;
        this.url = url;
        this.indicator = indicator;
        this.callback = callback;
        this.progress = progress;
    }
}
