/*
 * Holds process-wide settings and shared state. A static instance, set in onCreate, backs all the
 * static accessors, so none of them can be used before the application object is created. Most
 * preferences live in the private "config" SharedPreferences. The current subject is cached from
 * its JSON there. A single connection to that subject's question bank is opened lazily and
 * reopened when the subject changes or the file on disk is replaced. Licence and purchase answers
 * are fetched over the shared HttpChannel and written back to config, where synchronous getters
 * such as tikuValidate and getYatiAuth read them.
 */
package com.zl.ksassist;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.DatabaseUtil;
import com.zl.ksassist.network.http.HttpChannel;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.FileUtil;
import com.zl.ksassist.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

import SQLite3.Database;
import SQLite3.TableResult;

/**
 * 应用入口：保存设置（"config"），同意隐私条款后初始化各部分。
 */
public class MainApplication extends Application {

    /**
     * Assigned in onCreate; every static accessor dereferences it, so calling one earlier throws
     * NullPointerException.
     */
    private static MainApplication instance;

    /** 当前科目题库的共用连接，题库文件被替换（重新下载、修复）后重新打开 */
    private Database db;
    /**
     * Path of the file that db was opened from; openDb compares it with the current subject's file
     * to decide whether db can be reused.
     */
    private String dbPath;
    /**
     * Filesystem key of that file at open time, so a new file written at the same path is noticed;
     * it may be null when no key can be read.
     */
    private Object dbFileKey;
    /**
     * Cache of the "subject" JSON in config, filled on first read and replaced only through
     * saveCurrentSubject.
     */
    private Subject currentSubject;

    /**
     * One channel for the whole process; licence, purchase, upload and sync requests all go
     * through it.
     */
    private final HttpChannel channel = new HttpChannel();

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 首次同意时由 SplashActivity 调用 init()，之后每次启动在这里调用
        if (hasAgreeGdpr()) {
            init();
        }
    }

    public SharedPreferences getConfig() {
        return getSharedPreferences("config", MODE_PRIVATE);
    }

    public boolean hasAgreeGdpr() {
        return getConfig().getBoolean("agreeGDPR", false);
    }

    /**
     * 同意用户协议及隐私政策后才初始化的部分
     */
    public void init() {
        // 向微信注册本应用
        WXAPI();
    }

    /**
     * 字体大小（px），未设置时为 0
     */
    public static int getTextSize() {
        return instance.getConfig().getInt("ts", 0);
    }

    /**
     * 答题背景的颜色资源 id
     */
    public static int getBackground() {
        return instance.getConfig().getInt("background", R.color.bg_parchment);
    }

    /**
     * 答题文字的颜色值（设置里保存的是颜色资源 id）
     */
    public static int getTextColor() {
        // The stored value is a color resource id that getColor turns into an ARGB value; an id
        // that no longer exists would make getColor throw.
        return instance.getResources().getColor(instance.getConfig().getInt("textColor", R.color.text_parchment));
    }

    /** 是否登录；未登录为免费试用 */
    public static boolean isLogin() {
        return !TextUtils.isEmpty(instance.getFUserid());
    }

    /** 登录用户的编号（登录时保存在 config 的 userId），未登录为 "" */
    public String getFUserid() {
        return getConfig().getString("userId", "");
    }

    /** 考试、学习接口的主机名（https://domain()/apiApp/...） */
    public static String domain() {
        return instance.getString(R.string.domain);
    }

    /** 医院版：图片为网址，不记录做题历史 */
    public static boolean isHospitalVersion() {
        return false;
    }

    /**
     * 当前科目题库的授权：1 未激活，2 已过期，3 有效（授权服务器的应答，见 updateLicence；未查到为 1）
     */
    public int tikuValidate() {
        Subject s = getCurrentSubject();
        // The key is "tiku_" plus the subject id, written by updateLicence. For example, subject
        // "37" reads tiku_37; with nothing stored the result is 1.
        return s == null ? 1 : getConfig().getInt("tiku_" + s.getId(), 1);
    }

    /** 押题是否已购买（"Y"） */
    public String getYatiAuth(String subjectId) {
        // Written by updateLicence as goods<n>_<subjectId>; this one is goods 4, and anything
        // other than "Y" means not bought.
        return getConfig().getString("goods4_" + subjectId, "N");
    }

    /** 圈题是否已购买（"Y"） */
    public String getQuantiAuth(String subjectId) {
        return getConfig().getString("goods9_" + subjectId, "N");
    }

    /**
     * 当前科目的题库 files/zhukao/&lt;key&gt;/MedicalDB.db；没有科目或文件时为 null
     */
    public static Database getDb() {
        // The returned connection is shared and may be closed by a later openDb or
        // saveCurrentSubject, so callers should use it briefly and not close it themselves.
        return instance.openDb();
    }

    /**
     * Synchronized so that concurrent callers cannot close and reopen the connection under each
     * other. The cached handle is reused only while both the path and its file key still match.
     */
    private synchronized Database openDb() {
        Subject s = getCurrentSubject();
        // A subject with an empty key has no directory, so it is treated the same as a missing
        // file.
        File file = s == null || s.getKey().isEmpty() ? null : FileUtil.getFileByName(s.getKey() + "/MedicalDB.db");
        if (file == null || !file.exists()) {
            // Drops any connection left over from a bank that was deleted or a subject that was
            // cleared.
            closeDb();
            return null;
        }
        Object key = fileKey(file);
        // A null key (no key available, or reading attributes failed) falls back to comparing the
        // path alone.
        if (db != null && file.getPath().equals(dbPath) && (key == null || key.equals(dbFileKey))) {
            return db;
        }
        closeDb();
        // open returns null on failure while the path is still recorded; because db is null, the
        // next call fails the reuse check and tries to open the file again.
        db = open(file);
        dbPath = file.getPath();
        dbFileKey = key;
        return db;
    }

    /**
     * Close errors are only logged; the fields are cleared regardless, so the next openDb opens
     * afresh.
     */
    private synchronized void closeDb() {
        if (db != null) {
            try {
                db.close();
            } catch (SQLite3.Exception e) {
                e.printStackTrace();
            }
        }
        db = null;
        dbPath = null;
    }

    private static Object fileKey(File f) {
        try {
            // The file key is the platform's identity for the file, so a replacement at the same
            // path normally reports a different key; java.nio.file needs Android API 26 or later.
            return Files.readAttributes(f.toPath(), BasicFileAttributes.class).fileKey();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing, which getDb callers see as having no bank.
     */
    private Database open(File file) {
        try {
            Database d = new Database();
            d.open(file.getPath(), 2);
            return d;
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 当前科目目录下的另一个库（如 "/new/MedicalDB.db"），单独打开，由调用者关闭；不存在时为 null
     */
    public Database getDatabaseByName(String name) {
        Subject s = getCurrentSubject();
        // The name is appended directly to the key, so it must begin with "/". For example,
        // "/new/MedicalDB.db" gives <key>/new/MedicalDB.db.
        if (s == null || s.getKey().isEmpty() || !FileUtil.getFileByName(s.getKey() + name).exists()) {
            return null;
        }
        // Unlike getDb, each call opens a new uncached connection, and that connection belongs to
        // the caller.
        return open(FileUtil.getFileByName(s.getKey() + name));
    }

    /**
     * 新格式（明文）题库：科目已标记，或下载时留下了 sign_new_db.txt
     */
    public boolean isNewDb() {
        Subject s = getCurrentSubject();
        if (s == null) {
            // With no subject selected, the new format is assumed.
            return true;
        }
        return s.getIsNewDb() || (!s.getKey().isEmpty() && FileUtil.getFileByName(s.getKey() + "/sign_new_db.txt").exists());
    }

    public synchronized Subject getCurrentSubject() {
        if (currentSubject == null) {
            // Read once; later calls return the cached object, so changes have to go through
            // saveCurrentSubject to be seen.
            String json = getConfig().getString("subject", null);
            if (json != null) {
                currentSubject = new Gson().fromJson(json, Subject.class);
            }
        }
        return currentSubject;
    }

    /**
     * 保存当前科目；题库连接随之关闭，getDb() 重新打开该科目（可能已被替换）的文件
     */
    public synchronized void saveCurrentSubject(Subject subject) {
        currentSubject = subject;
        // Putting a null string removes the key from SharedPreferences, so after saving null
        // getCurrentSubject also returns null.
        getConfig().edit().putString("subject", subject == null ? null : new Gson().toJson(subject)).apply();
        // Closing forces the next getDb to open the new subject's file even when its path is
        // unchanged.
        closeDb();
    }

    /**
     * 模拟考试的题型：题库 tQueType 中的全部题型 id，以逗号分隔（如 "1,4,15"）
     */
    public String getExamType() {
        StringBuilder ids = new StringBuilder();
        Database d = getDb();
        if (d != null) {
            try {
                // Rows come back sorted; for example, ids 1, 4 and 15 become "1,4,15". With no
                // bank or a query error the result is "".
                TableResult r = d.get_table("select queTypeId from " + DatabaseUtil.QueType() + " order by queTypeId");
                for (String[] row : r.rows) {
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    ids.append(row[0]);
                }
            } catch (SQLite3.Exception e) {
                e.printStackTrace();
            }
        }
        return ids.toString();
    }

    /**
     * 记下正在练习的章节；离开时为 (-1, "")
     */
    public void saveQuestionAction(int categoryId, String categoryName) {
        getConfig().edit().putInt("actionCategoryId", categoryId).putString("actionCategoryName", categoryName).apply();
    }

    /** 共用的网络通道 */
    public HttpChannel getChannel() {
        return channel;
    }

    /** 代理商编号（科目目录接口的 agentId） */
    public static String getUnionId() {
        return instance.getString(R.string.union_id);
    }

    /** 保存所选科目的考试日期（接口原文），null 清除 */
    public void saveDate(String date) {
        getConfig().edit().putString("examDate", date).apply();
    }

    /** 该科目的题库是否正在下载 */
    public boolean isDownloading(Subject subject) {
        // Needs a non-null subject; an empty download link counts as not downloading.
        return !TextUtils.isEmpty(subject.getDownlink()) && DownloadLogic.newInstance().isDownloading(subject.getDownlink());
    }

    /**
     * 题库是否需要（重新）下载：本地没有 &lt;key&gt;/MedicalDB.db，或不是新格式下载所得（没有 sign_new_db.txt）
     */
    public boolean needToDownload(Subject subject) {
        // Subjects without a local route are never reported as needing a download.
        String route = subject.getLocalRoute();
        if (TextUtils.isEmpty(route)) {
            return false;
        }
        // The db path comes from swapping ".zip" for ".db" in the route. A download is needed when
        // that db is missing or sign_new_db.txt is absent from the key directory.
        return !FileUtil.exist(route.replace(".zip", ".db")) || !FileUtil.exist(subject.getKey() + "/sign_new_db.txt");
    }

    /** 应用的版本名 */
    public static String versionName() {
        try {
            // Any failure, including the package not being found, yields "".
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** 设备标识（在线考试上报、授权接口的 macId）：ANDROID_ID，取不到为 "" */
    public String getImei() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** 本机的 IPv4 地址（在线考试上报用），取不到为 "" */
    public String getHostIP() {
        try {
            // Returns the first non-loopback IPv4 address in enumeration order. If
            // getNetworkInterfaces returns null, Collections.list throws, the exception is caught
            // and the result is "".
            for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (java.net.InetAddress a : java.util.Collections.list(ni.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && a instanceof java.net.Inet4Address) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** 视频权限：YES 有，NO 没有，TIMEOUT 已过期，NETERROR 网络异常 */
    public enum AUTH {YES, NO, TIMEOUT, NETERROR}

    /** 视频权限的查询结果，在主线程回调 */
    public interface AuthCallback {
        void callback(AUTH auth);
    }

    /** 视频权限（其它视频库）；结果由 cb 稍后给出，返回 "S" 表示正在查询 */
    public String getVideoAuth(String subjectId, AuthCallback cb) {
        return getVideoAuthMore(subjectId, "", cb);
    }

    /** 视频库 "10" 的权限，同 getVideoAuth */
    public String getVideoAuth10(String subjectId, AuthCallback cb) {
        return getVideoAuthMore(subjectId, "10", cb);
    }

    /** 视频库 index（"11"～"13"）的权限：向计费服务器查询，同 getVideoAuth */
    public String getVideoAuthMore(String subjectId, String index, final AuthCallback cb) {
        // The key is an MD5 of a fixed prefix followed by the user id and subject id;
        // updateLicence and the upload calls use the same scheme.
        String url = "https://orders.example/mobiRight.php?userId=" + getFUserid() + "&subjectId=" + subjectId + "&goods=video&index="
                + index + "&key=" + StringUtil.getMd5Password("YOUR_API_SALT" + getFUserid() + subjectId);
        channel.request(new HttpRequest(0, url, new ResponseCallback() {
            @Override
            public void callback(long matchId, byte[] data, int code) {
                // The body is trimmed, so a trailing newline still matches. On HTTP 200, any
                // answer other than YES or TIMEOUT counts as NO.
                String answer = new String(data, StandardCharsets.UTF_8).trim();
                cb.callback(code != 200 ? AUTH.NETERROR : "YES".equals(answer) ? AUTH.YES : "TIMEOUT".equals(answer) ? AUTH.TIMEOUT : AUTH.NO);
            }
        }));
        // Returns at once; the real answer only ever arrives through cb.
        return "S";
    }

    /**
     * 保存注册或登录的账号信息（密码只存 MD5）；登录编号清除，由登录应答另存
     */
    public void saveLoginInfo(String account, String password, String nickname, String phone, String qq) {
        // Removing userId makes isLogin false until the login response stores a new id.
        getConfig().edit().putString("account", account).putString("md5", StringUtil.getMd5Password(password))
                .putString("nickname", nickname).putString("phone", phone).putString("qq", qq).remove("userId").apply();
    }

    /** 用户信息文件（zhukao/ 下）的文件名 */
    public String getUserMsg() {
        return "user.txt";
    }

    /** 微信开放平台 AppID；为空时不提供微信支付 */
    public static String WXKEY() {
        return instance.getString(R.string.wx_key);
    }

    private IWXAPI wxapi;

    /** 注册到微信的接口对象；微信回调时进程可能是新起的，所以用到时才建 */
    public static synchronized IWXAPI WXAPI() {
        // Created and registered only once per process; the class lock keeps two threads from both
        // creating it.
        if (instance.wxapi == null) {
            instance.wxapi = WXAPIFactory.createWXAPI(getContext(), WXKEY(), true);
            instance.wxapi.registerApp(WXKEY());
        }
        return instance.wxapi;
    }

    /** 购买页的说明文字 */
    public static String getBuyTip() {
        return instance.getString(R.string.buy_tip);
    }

    /** 版本标志：本版本都不是这些定制版 */
    public static boolean SX_VERSION() {
        return false;
    }

    /** 版本标志（培训版） */
    public static boolean PEIXUNGUO_VERSION() {
        return false;
    }

    /** 版本标志（真宝版） */
    public static boolean ZHENBAO_VERSION() {
        return false;
    }

    /** 版本标志（LLS 版） */
    public static boolean LLS_VERSION() {
        return false;
    }

    /** 版本标志（LK 版） */
    public static boolean LK_VERSION() {
        return false;
    }

    /** 版本标志（助考版） */
    public static boolean ZHUKAO_VERSION() {
        return false;
    }

    /** 本版本的下载编号（"114" 的版本把圈题叫作密卷） */
    public static String getDownloadId() {
        return instance.getString(R.string.download_id);
    }

    /** 题库有效期（yyyy-MM-dd，"0" 为永久；未查到为 ""） */
    public String getTikuEndline(String subjectId) {
        return getConfig().getString("endline_" + subjectId, "");
    }

    /** 阅焚 B 卷是否已购买 */
    public boolean hasGoods16Auth(String subjectId) {
        return "Y".equals(getConfig().getString("goods16_" + subjectId, "N"));
    }

    /**
     * 向授权服务器查询当前科目的题库授权，向订单服务器查询押题（4）、圈题（9）、B 卷（16）的购买，保存应答；
     * 未登录或没有科目时不查。done（可为 null）在题库授权的应答之后于主线程运行
     */
    public void updateLicence(final Runnable done) {
        Subject s = getCurrentSubject();
        if (s == null || !isLogin()) {
            // done still runs when nothing is queried, so callers can rely on it being called.
            if (done != null) done.run();
            return;
        }
        final String sid = s.getId();
        // The same user, subject and key query string is shared by the licence request and the
        // three order requests.
        String param = "?userId=" + getFUserid() + "&subjectId=" + sid + "&key="
                + StringUtil.getMd5Password("YOUR_API_SALT" + getFUserid() + sid);
        channel.request(new HttpRequest(System.currentTimeMillis(), "https://" + domain() + "/apiApp/licenceState.php"
                + param + "&macId=" + getImei(), new ResponseCallback() {
            @Override
            public void callback(long matchId, byte[] data, int code) {
                try {
                    // The body is parsed before the status is checked, so a non-JSON body ends up
                    // in the catch and done still runs.
                    JSONObject json = new JSONObject(new String(data));
                    // A missing status defaults to 1, so only HTTP 200 together with status 0
                    // overwrites the stored state.
                    if (code == 200 && json.optInt("status", 1) == 0) {
                        JSONObject d = json.getJSONObject("data");
                        // A missing state is stored as 1 and a missing endline as "".
                        getConfig().edit().putInt("tiku_" + sid, d.optInt("state", 1))
                                .putString("endline_" + sid, d.optString("endline")).apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (done != null) done.run();
            }
        }));
        // The goods queries are independent and done does not wait for them. For example, goods
        // "9" writes goods9_<sid>, which getQuantiAuth reads.
        for (final String goods : new String[]{"4", "9", "16"}) {
            channel.request(new HttpRequest(System.currentTimeMillis(), "https://orders.example/mobiRight.php" + param
                    + "&goods=" + goods, new ResponseCallback() {
                @Override
                public void callback(long matchId, byte[] data, int code) {
                    // A failed request leaves the previously stored Y or N untouched.
                    if (code == 200) {
                        // Any body other than "Y" after trimming is stored as "N".
                        getConfig().edit().putString("goods" + goods + "_" + sid, "Y".equals(new String(data).trim()) ? "Y" : "N").apply();
                    }
                }
            }));
        }
    }
}
