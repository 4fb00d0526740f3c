package com.zl.ksassist.video;

import android.content.Context;

import com.zl.ksassist.util.FileUtil;

/**
 * 离线视频：每个视频（以视频编号为 key）下载后的文件 files/zhukao/video/&lt;key&gt;.mp4。
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager instance(Context context) {
        return INSTANCE;
    }

    /** 该视频下载后的文件的绝对路径（文件可能不存在） */
    public String localPath(String key) {
        return FileUtil.getFileByName("video/" + key + ".mp4").getAbsolutePath();
    }
}
