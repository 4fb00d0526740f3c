/*
 * Runs HttpRequest objects on three daemon worker threads and hands each result to its callback on
 * the main thread through a Handler. A request with params is sent as a URL-encoded POST, and one
 * without params as a GET. open forces https and escapes the URL first, and DownloadChannel reuses
 * it along with daemonThreads. A failure reaches the callback as code -1 with an empty body rather
 * than as an exception.
 */
package com.zl.ksassist.network.http;

import android.os.Handler;
import android.os.Looper;

import com.zl.ksassist.util.Loger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 执行 HttpRequest：在后台线程池里请求，结果回到主线程交给 ResponseCallback。
 */
public class HttpChannel {
    private static final String URI_CHARS = "-._~:/?#[]@!$&'()*+,;=";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * At most three requests run at once; further requests wait in the pool's queue in submission
     * order.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3, daemonThreads("http"));
    /**
     * Bound to the main looper, so callbacks may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void request(final HttpRequest request) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                byte[] data = new byte[0];
                HttpURLConnection conn = null;
                try {
                    conn = open(request.url);
                    // HttpRequest's POST constructor turns null params into an empty list, so a
                    // form with no fields still goes out as a POST with an empty body.
                    if (request.params != null) {
                        byte[] body = request.formBody();
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        // Fixed-length streaming sends Content-Length up front, so the connection
                        // does not buffer the whole body itself.
                        conn.setFixedLengthStreamingMode(body.length);
                        OutputStream out = conn.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    int status = conn.getResponseCode();
                    // Error statuses carry their body on getErrorStream, which can be null;
                    // readAll turns null into an empty array.
                    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    data = readAll(in);
                    // Set only after the body is read, so a read failure after a good status still
                    // reports -1.
                    code = status;
                } catch (Exception e) {
                    // code stays -1 and data empty: callers treat anything but 200 as a failure.
                    Loger.print(request.url + " : " + e, Loger.Level.ERROR, HttpChannel.class.getName());
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
                final int fCode = code;
                final byte[] fData = data;
                // With no callback, the response is read and then dropped.
                if (request.callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.callback(request.matchId, fData, fCode);
                        }
                    });
                }
            }
        });
    }

    /**
     * 打开连接（10 s 连接、30 s 读超时）。只走 https：以 http:// 开头的地址改成 https://，
     * 其他协议抛 IOException。URL 中不合法的字符（中文、空格等）按 UTF-8 转成 %XX。
     */
    public static HttpURLConnection open(String url) throws IOException {
        if (url.startsWith("http://"))
            url = "https://" + url.substring(7);
        URL u = new URL(escape(url));
        if (!"https".equalsIgnoreCase(u.getProtocol()))
            throw new IOException("https only: " + url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        return conn;
    }

    /**
     * Encodes as UTF-8 %XX every character outside the URI character set (letters, digits and
     * {@link #URI_CHARS}); an existing %XX sequence is kept, a bare '%' becomes %25. The callers
     * concatenate raw values (Chinese names, Build.MODEL with spaces) into their query strings.
     */
    static String escape(String url) {
        StringBuilder sb = new StringBuilder(url.length() + 16);
        for (int i = 0; i < url.length(); ) {
            int cp = url.codePointAt(i);
            int n = Character.charCount(cp);
            // A '%' counts as legal only when two hex digits follow it: "%41" is kept, "%zz"
            // becomes "%25zz", and a '%' in either of the last two positions is always escaped.
            boolean legal = cp < 128 && ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z')
                    || (cp >= '0' && cp <= '9') || URI_CHARS.indexOf(cp) >= 0
                    || (cp == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))));
            if (legal) {
                sb.append((char) cp);
            } else {
                // Other characters are encoded byte by byte, so a space becomes %20 and 中 becomes
                // %E4%B8%AD; masking with 0xF keeps negative bytes correct.
                for (byte b : url.substring(i, i + n).getBytes(StandardCharsets.UTF_8))
                    sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
            // Advances by the code point's char count, so a surrogate pair is encoded as one
            // 4-byte sequence.
            i += n;
        }
        return sb.toString();
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null)
            return new byte[0];
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            return out.toByteArray();
        } finally {
            // Closes the stream even when reading fails; the exception still reaches the catch in
            // request.
            in.close();
        }
    }

    /** 守护线程，不阻止 JVM（测试）退出 */
    public static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                // The counter is guarded by synchronized, which gives names such as http-1 and
                // http-2 in creation order.
                Thread t = new Thread(r, name + "-" + (++count));
                t.setDaemon(true);
                return t;
            }
        };
    }
}
