/*
 * Downloads complete videos to a per-key .mp4 path under the files folder, skipping keys that
 * already have a file or are in flight. The shared loading set is synchronized because download is
 * called from the UI while the end callback runs on the download thread.
 */
package com.zl.ksassist.video;

import android.content.Context;

import com.zl.ksassist.network.http.file.DownloadChannel;
import com.zl.ksassist.network.http.file.UDCallback;
import com.zl.ksassist.network.http.file.UDRequest;
import com.zl.ksassist.util.FileUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 离线视频：每个视频（以视频编号为 key）下载后的文件 files/zhukao/video/&lt;key&gt;.mp4。
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    private final DownloadChannel channel = new DownloadChannel(1);
    /** 正在下载的视频编号 */
    private final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The context is not used; every caller gets the same instance.
     */
    public static DownloadManager instance(Context context) {
        return INSTANCE;
    }

    /** 该视频下载后的文件的绝对路径（文件可能不存在） */
    public String localPath(String key) {
        return FileUtil.getFileByName("video/" + key + ".mp4").getAbsolutePath();
    }

    /**
     * 没有本地文件时把完整视频下载到 localPath(key)：先下到 .tmp，下完才改名，列表因此只对完整的文件提供删除
     */
    public void download(final String key, String url) {
        // Set.add returns false for a key already present, so a second call during a download
        // returns without queuing a duplicate.
        if (new File(localPath(key)).exists() || !loading.add(key)) {
            return;
        }
        final String route = "video/" + key + ".mp4";
        channel.request(new UDRequest(route + ".tmp", url, key, new UDCallback() {
            @Override
            public void callback(String indicator, int code, byte[] data) {
                if (code == 0) {
                    FileUtil.renameFile(route + ".tmp", route);
                }
                // Removed after failure as well, so a later call can start the download again.
                loading.remove(key);
            }
        }, null));
    }
}
