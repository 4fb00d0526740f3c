/*
 * Downloads files over https on a fixed pool of daemon threads, writing each one to the path
 * FileUtil gives for its localRoute. download returns 0 only when the body was fully written; for
 * any other result the file is deleted. Unlike HttpChannel, both progress and the final callback
 * run on the download thread, so callbacks that touch views must post to the main thread
 * themselves.
 */
package com.zl.ksassist.network.http.file;

import com.zl.ksassist.network.http.HttpChannel;
import com.zl.ksassist.util.FileUtil;
import com.zl.ksassist.util.Loger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文件下载：workers 个下载线程，GET 到 FileUtil.getFileByName(localRoute)，
 * 边下边报进度，结束后在下载线程上调用 UDCallback（0 成功）。
 */
public class DownloadChannel {
    private final ExecutorService pool;

    public DownloadChannel(int workers) {
        // A workers value of 0 or less still gets one thread, because newFixedThreadPool rejects
        // sizes below 1.
        pool = Executors.newFixedThreadPool(Math.max(1, workers), HttpChannel.daemonThreads("download"));
    }

    public void request(final UDRequest request) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                int code = download(request);
                if (request.callback != null) {
                    try {
                        request.callback.callback(request.indicator, code, new byte[0]);
                    } catch (RuntimeException e) {
                        Loger.print(String.valueOf(e), Loger.Level.ERROR, DownloadChannel.class.getName());
                    }
                }
            }
        });
    }

    /** @return 0 成功，HTTP 状态码（非 200）或 -1 */
    private static int download(UDRequest request) {
        HttpURLConnection conn = null;
        File file = null;
        int code = -1;
        try {
            file = FileUtil.getFileByName(request.localRoute);
            File parent = file.getParentFile();
            // The parent directory is created before connecting, so a path such as
            // key/MedicalDB.zip can be opened for writing.
            if (parent != null && !parent.exists())
                parent.mkdirs();
            conn = HttpChannel.open(request.url);
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                code = status;
                return code;
            }
            long total = 0;
            try {
                // A missing header makes parseLong(null) throw NumberFormatException, which leaves
                // total at 0.
                total = Long.parseLong(conn.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                // unknown size: reported as 0
            }
            long cur = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    cur += len;
                    if (request.progress != null)
                        request.progress.publishProgress(request.indicator, cur, total);
                }
            } finally {
                out.close();
                in.close();
            }
            // When the size is known, a short body returns -1 and the finally block deletes the
            // file; when total is 0, any length is accepted.
            if (total > 0 && cur != total)
                return code; // truncated
            code = 0;
            return code;
        } catch (Exception e) {
            Loger.print(request.url + " : " + e, Loger.Level.ERROR, DownloadChannel.class.getName());
            return code;
        } finally {
            if (conn != null)
                conn.disconnect();
            // Any result other than 0, including a non-200 status, removes the file, so a partial
            // archive is not left at localRoute.
            if (code != 0 && file != null)
                file.delete();
        }
    }
}
