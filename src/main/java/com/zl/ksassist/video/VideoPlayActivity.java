/*
 * Plays one video URL in a VideoView with standard controls. For a full video it prefers the
 * downloaded copy and otherwise streams the URL and asks DownloadManager for a copy; demos always
 * stream. Callers start it through actionLaunch, which passes the URL and demo flag as extras.
 */
package com.zl.ksassist.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

import java.io.File;

/**
 * 播放一个视频：完整视频有下载的文件时播放该文件，否则从服务器播放并下载一份；demo 为免费试看片段。
 */
public class VideoPlayActivity extends SecondaryBaseActivity {

    public static void actionLaunch(Activity activity, String video, boolean demo) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        intent.putExtra("video", video);
        intent.putExtra("demo", demo);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        boolean demo = getIntent().getBooleanExtra("demo", false);
        initTitleBar(getString(demo ? R.string.video_demo : R.string.video_play));
        String video = getIntent().getStringExtra("video");
        // 下载的文件以倒数第二段（视频编号）为 key，与 VideoListActivity 相同
        String[] vs = video.split("/");
        DownloadManager dm = DownloadManager.instance(getApplicationContext());
        // Needs at least three path segments so the second-to-last exists; for …/1234/index.mp4
        // the key is 1234. With fewer, local is "", which names no existing file, so it streams
        // and no download starts.
        String local = vs.length > 2 ? dm.localPath(vs[vs.length - 2]) : "";
        // A demo streams even when a full copy is on disk.
        boolean offline = !demo && new File(local).exists();
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(offline ? local : video);
        videoView.start();
        // 从服务器播放完整视频时，同时下载一份供离线播放
        if (!demo && !offline && vs.length > 2) {
            dm.download(vs[vs.length - 2], video);
        }
    }
}
