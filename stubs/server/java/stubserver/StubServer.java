/*
 * STAND-IN for the real servers of the exam-assist app, for tests and local runs only (binds stub.addr, a loopback
 * address, 127.0.0.1 by default; it writes <stub.work>/hosts mapping the app's host names to that address).
 * It stands for: the subject catalogue and bank downloads (api.service.example), the sign-in server
 * (m.exam-service.example), the order and rights server (orders.example), the static pages (www.exam-assist.example)
 * and the app API (app.exam-service.example/apiApp/*, see ExamApi). The Host header is ignored; paths do not collide.
 * Replies are worked out from the data files in stub.data and from what the app sends; state lives in memory.
 *
 * TEST-ONLY HOOK: setPaid(what, paid) is the only way a right becomes paid, and only test code may call it.
 * No request makes anything paid: activation codes are always refused, orders stay unpaid, rights answer N / NO.
 *
 * System properties: stub.port (443), stub.data (stubs/server/data), stub.work (target/stub), javax.net.ssl.trustStore
 * (key store; default <stub.work>/stub.p12, made with keytool when missing), javax.net.ssl.trustStorePassword (changeit),
 * stub.salt.key / stub.salt.apikey / stub.salt.api (defaults YOUR_KEY_SALT / YOUR_API_KEY_SALT / YOUR_API_SALT).
 * Keys are md5 hex (lower case, UTF-8) of salt + the listed parameters; a wrong key gives {"status":1,"msg":"key错误"}.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers HTTPS requests on a single address and port from in-memory state that start() builds
 * once. loadData reads the catalogue, video lists and site JSON from stub.data, has Bank build
 * bank files and an APK under stub.work, seeds the accounts and registers each handler in routes,
 * and ExamApi adds its own routes. serve parses the query string and form body into a Req and runs
 * a matching route while holding the class lock; otherwise files() serves zips, videos, the APK,
 * images or pages. A String result is sent as plain text, a Resp as it is, and any other value as
 * Gson JSON. Handlers check keys with keyOk and reject unknown subjects through subject(). Paid
 * rights are read from a system property that setPaid writes, so they are shared across class
 * loaders. start() must run before any request, and later calls return at once.
 */
public final class StubServer {
    static final String SALT_KEY = "stub.salt.key|YOUR_KEY_SALT", SALT_APIKEY = "stub.salt.apikey|YOUR_API_KEY_SALT",
            SALT_API = "stub.salt.api|YOUR_API_SALT";
    static final String APP = "https://app.exam-service.example";
    static final String[] HOSTS = {"api.service.example", "m.exam-service.example", "orders.example", "www.exam-assist.example",
        "app.exam-service.example"};
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static volatile long base;
    static File data, work;
    private static HttpsServer server;
    private static final Map<String, Route> routes = new HashMap<>();
    /** JVM-wide (system properties), so start() and setPaid() also hold across class loaders such as Robolectric's. */
    private static final String STARTED = "stubserver.started", PAID = "stubserver.paid";

    interface Route {
        /** Returns a Resp, or a Map/List (JSON) or a String (plain text). */
        Object handle(Req r) throws Exception;
    }

    static final class Resp {
        final int code;
        final String type;
        final byte[] body;
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    public static void main(String[] args) throws Exception {
        System.clearProperty(PAID); // a run of its own starts with every right unpaid
        start();
        System.out.println("stand-in server on https://" + System.getProperty("stub.addr", "127.0.0.1") + ":" + port() + " (data " + data + ", work " + work + ")");
        new CountDownLatch(1).await();
    }

    /** Starts the server once per JVM (daemon threads); later calls do nothing. */
    public static synchronized void start() {
        if (server != null || System.getProperty(STARTED) != null) return;
        try {
            data = new File(System.getProperty("stub.data", "stubs/server/data"));
            work = new File(System.getProperty("stub.work", "target/stub"));
            work.mkdirs();
            base = System.currentTimeMillis() / 60_000 * 60_000;
            loadData();
            String addr = System.getProperty("stub.addr", "127.0.0.1");
            Files.writeString(new File(work, "hosts").toPath(),
                    Files.readString(new File(data.getParentFile(), "hosts").toPath()).replace("127.0.0.1", addr));
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(addr), port()), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl()));
            s.createContext("/", StubServer::serve);
            s.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(s::start); // the dispatcher thread inherits daemon status from its creator
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.setProperty(STARTED, String.valueOf(port()));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    /**
     * TEST CODE ONLY. Sets a billing right to paid (or back to unpaid). what = "yati" (押题), "quanti" (圈题),
     * "goods16" (B卷), "video" or "video10".."video13", for all subjects, or with ":<subjectId>" for one subject.
     */
    public static void setPaid(String what, boolean isPaid) {
        synchronized (System.getProperties()) {
            Set<String> set = new TreeSet<>(List.of(System.getProperty(PAID, "").split(",")));
            set.remove("");
            if (isPaid) set.add(what); else set.remove(what);
            System.setProperty(PAID, String.join(",", set));
        }
    }

    static boolean isPaid(String right, String subjectId) {
        List<String> set = List.of(System.getProperty(PAID, "").split(","));
        return set.contains(right) || set.contains(right + ":" + subjectId);
    }

    private static int port() {
        return Integer.getInteger("stub.port", 443);
    }

    // ---- plumbing ----

    static final class Req {
        final HttpExchange x;
        final String path;
        final Map<String, String> p = new HashMap<>();

        Req(HttpExchange x) throws IOException {
            this.x = x;
            path = x.getRequestURI().getPath();
            form(x.getRequestURI().getRawQuery());
            form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        private void form(String s) {
            if (s == null) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        }

        private static String dec(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                return s;
            }
        }

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }
    }

    private static void serve(HttpExchange x) {
        try {
            Req r = new Req(x);
            Route h = routes.get(r.path);
            Object out;
            if (h != null) synchronized (StubServer.class) { out = h.handle(r); }
            else out = files(r);
            Resp resp = out instanceof Resp ? (Resp) out
                    : out instanceof String ? new Resp(200, "text/plain; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8))
                    : new Resp(200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            send(x, resp);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(x, new Resp(500, "application/json; charset=utf-8", GSON.toJson(err("服务器内部错误")).getBytes(StandardCharsets.UTF_8)));
            } catch (IOException ignored) {
            }
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, Resp r) throws IOException {
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.code, "HEAD".equals(x.getRequestMethod()) ? -1 : r.body.length);
        try (OutputStream o = x.getResponseBody()) {
            if (!"HEAD".equals(x.getRequestMethod())) o.write(r.body);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object data) {
        return data == null ? map("status", 0) : map("status", 0, "data", data);
    }

    static Map<String, Object> err(String msg) {
        return map("status", 1, "msg", msg);
    }

    static Resp xml(String s) {
        return new Resp(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Resp notFound(String msg) {
        return new Resp(404, "text/plain; charset=utf-8", msg.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte d : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", d));
        return b.toString();
    }

    /** salt is "property|default"; the key is md5(salt + parts...) compared ignoring case. */
    static boolean keyOk(Req r, String salt, String... parts) {
        int i = salt.indexOf('|');
        StringBuilder s = new StringBuilder(System.getProperty(salt.substring(0, i), salt.substring(i + 1)));
        for (String part : parts) s.append(part);
        try {
            return md5(s.toString()).equalsIgnoreCase(r.get("key"));
        } catch (Exception e) {
            return false;
        }
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
    }

    /** 80.0 -> 80, 82.5 -> 82.5 */
    static Number num(double d) {
        return d == Math.rint(d) ? (Number) (long) d : (Number) d;
    }

    static JsonObject json(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static SSLContext ssl() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore", "");
        File ks = path.isEmpty() ? new File(work, "stub.p12") : new File(path);
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        if (!ks.exists()) {
            if (ks.getAbsoluteFile().getParentFile() != null) ks.getAbsoluteFile().getParentFile().mkdirs();
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HOSTS) san.append("dns:").append(h).append(',');
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=app.exam-service.example, O=Stand-in server",
                    "-ext", san + "ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", new String(pw), "-keypass", new String(pw)).redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + log);
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            k.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, pw);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    // ---- data ----

    static final class Node {
        String id, name, imgType, ver, dir1, dir2, key, examDate;
        Node[] children;
    }

    static final class VCat {
        String name;
        VCat[] children;
        VVid[] videos;
    }

    static final class VVid {
        String id, name;
        boolean demo;
    }

    static final class Acct {
        String userId, account, md5, name, phone, qq;
    }

    private static Node[] roots;
    private static final Map<String, Node> nodes = new HashMap<>();
    private static final Map<String, VCat[]> videoLists = new HashMap<>();
    private static String videoVer, versionName, versionNotes, apkName;
    private static int versionCode;
    private static final Map<String, Acct> accounts = new ConcurrentHashMap<>();
    private static final AtomicInteger nextUser = new AtomicInteger(10001), nextOrder = new AtomicInteger();
    private static final List<String> orders = new ArrayList<>(), activations = new ArrayList<>(), yatiUploads = new ArrayList<>();
    private static final Map<String, Map<String, Map<String, Object>>> history = new HashMap<>();
    private static final AtomicInteger historySeq = new AtomicInteger();

    private static void loadData() throws Exception {
        roots = GSON.fromJson(json(new File(data, "catalog.json")).get("categories"), Node[].class);
        Map<String, String[]> banks = new LinkedHashMap<>();
        index(roots, banks);
        Bank.build(new File(data, "bank.sql"), work, banks);
        JsonObject v = json(new File(data, "videos.json"));
        videoVer = v.get("ver").getAsString();
        for (Map.Entry<String, JsonElement> e : v.getAsJsonObject("lists").entrySet())
            videoLists.put(e.getKey(), GSON.fromJson(e.getValue(), VCat[].class));
        JsonObject site = json(new File(data, "site.json")), ver = site.getAsJsonObject("version");
        versionName = ver.get("versionName").getAsString();
        versionCode = ver.get("versionCode").getAsInt();
        versionNotes = ver.get("notes").getAsString();
        apkName = ver.get("apk").getAsString().replace(".apk", "-" + versionName + ".apk");
        Bank.apk(new File(work, apkName), versionName);
        for (JsonElement a : site.getAsJsonArray("accounts")) {
            JsonObject o = a.getAsJsonObject();
            addAccount(o.get("account").getAsString(), md5(o.get("password").getAsString()), o.get("name").getAsString(),
                    o.get("phone").getAsString(), o.get("qq").getAsString());
        }
        routes.put("/courseMenu/cataData.php", StubServer::cataData);
        routes.put("/mobi/getExamDate.php", StubServer::examDate);
        routes.put("/mobile/register.php", StubServer::account);
        routes.put("/mobiCreOrder.php", StubServer::createOrder);
        routes.put("/mobiRight.php", StubServer::rights);
        routes.put("/apiApp/licenceState.php", StubServer::licenceState);
        routes.put("/apiApp/activate.php", StubServer::activate);
        routes.put("/apiApp/appVersion.php", StubServer::appVersion);
        routes.put("/apiApp/videoList.php", StubServer::videoList);
        routes.put("/apiApp/yatiUpload.php", StubServer::yatiUpload);
        routes.put("/apiApp/historySync.php", StubServer::historySync);
        ExamApi.load(data, routes);
    }

    private static void index(Node[] list, Map<String, String[]> banks) {
        for (Node n : list) {
            nodes.put(n.id, n);
            if (n.children != null) index(n.children, banks);
            else if (n.key != null && !n.key.isEmpty()) banks.put(n.key, new String[] {n.name, n.ver});
        }
    }

    private static Node subject(String id) {
        Node n = nodes.get(id);
        return n == null || n.children != null ? null : n;
    }

    // ---- files: bank zips, videos, APK, exam pictures, static pages ----

    private static final Pattern BANK = Pattern.compile(".*/installnew_([A-Za-z0-9_]+)\\.zip"),
            VIDEO = Pattern.compile("/video/(\\w+)/(\\w+)/(\\w+)/(full|demo)\\.mp4"), PAGE = Pattern.compile("/customMade/(\\w+)\\.html");

    private static Object files(Req r) throws Exception {
        Matcher m;
        if ((m = BANK.matcher(r.path)).matches()) {
            File f = Bank.zip(m.group(1));
            return f == null ? notFound("题库不存在") : new Resp(200, "application/zip", Files.readAllBytes(f.toPath()));
        }
        if ((m = VIDEO.matcher(r.path)).matches()) return video(m.group(1), m.group(2), m.group(3), "full".equals(m.group(4)));
        if (r.path.equals("/download/" + apkName))
            return new Resp(200, "application/vnd.android.package-archive", Files.readAllBytes(new File(work, apkName).toPath()));
        if (r.path.startsWith("/images/") && ExamApi.imagePaths.contains(r.path)) return new Resp(200, "image/png", Bank.png(r.path));
        if ((m = PAGE.matcher(r.path)).matches() && new File(data, "pages/" + m.group(1) + ".html").isFile())
            return new Resp(200, "text/html; charset=utf-8", Files.readAllBytes(new File(data, "pages/" + m.group(1) + ".html").toPath()));
        return new Resp(404, "application/json; charset=utf-8", GSON.toJson(err("接口不存在")).getBytes(StandardCharsets.UTF_8));
    }

    // ---- catalogue (api.service.example) ----

    /** GET /courseMenu/cataData.php?id=&agentId=&ct=android: one level of the catalogue, non-ASCII as \\uXXXX. */
    static Object cataData(Req r) {
        String id = r.get("id").isEmpty() ? "0" : r.get("id");
        Node parent = nodes.get(id);
        Node[] list = "0".equals(id) ? roots : parent == null ? null : parent.children;
        Map<String, Object> msg = new LinkedHashMap<>();
        for (int i = 0; list != null && i < list.length; i++) {
            Node n = list[i];
            msg.put(String.valueOf(i), n.children != null
                    ? map("id", n.id, "name", n.name, "imgType", n.imgType == null ? "" : n.imgType)
                    : map("id", n.id, "name", n.name, "ver", n.ver, "dir1", n.dir1, "dir2", n.dir2, "downlink",
                            n.key == null || n.key.isEmpty() ? "" : "https://api.service.example/tiku/install_" + n.key + ".zip"));
        }
        StringBuilder b = new StringBuilder();
        for (char c : GSON.toJson(map("status", list == null ? 1 : 0, "msg", msg)).toCharArray())
            b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return new Resp(200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** GET /mobi/getExamDate.php?dir1=&dir2=: the next sitting as yyyy-MM-dd (plain text). */
    static Object examDate(Req r) {
        for (Node n : nodes.values())
            if (n.children == null && r.get("dir1").equals(n.dir1) && r.get("dir2").equals(n.dir2) && n.examDate != null) {
                LocalDate today = LocalDate.now(), d = MonthDay.parse("--" + n.examDate).atYear(today.getYear());
                return (d.isBefore(today) ? d.plusYears(1) : d).toString();
            }
        return notFound("未找到考试日期");
    }

    // ---- sign-in (m.exam-service.example) ----

    private static Acct addAccount(String account, String md5, String name, String phone, String qq) {
        Acct a = new Acct();
        a.userId = String.valueOf(nextUser.getAndIncrement());
        a.account = account; a.md5 = md5.toLowerCase(); a.name = name; a.phone = phone; a.qq = qq;
        accounts.put(account, a);
        return a;
    }

    private static Map<String, Object> user(Acct a) {
        return map("userId", a.userId, "account", a.account, "name", a.name, "phone", a.phone, "qq", a.qq);
    }

    /**
     * /mobile/register.php?command=register&account=&md5=&name=&phone=&qq= -> "true" / "false ..." (plain text);
     * command=login&account=&md5= -> {"status":0,"data":{userId,account,name,phone,qq}};
     * command=modifyPassword&account=&md5=&newMd5= and command=modifyInfo&account=&md5=&name=&phone=&qq= -> status JSON.
     */
    static Object account(Req r) {
        String cmd = r.get("command"), acc = r.get("account").trim(), md5 = r.get("md5").trim().toLowerCase();
        String phone = r.get("phone").trim();
        boolean phoneOk = phone.matches("1[3-9]\\d{9}");
        if ("register".equals(cmd)) {
            if (acc.length() < 6 || !acc.matches("[0-9A-Za-z\\p{IsHan}]+")) return "false 用户名只允许数字、英文、中文，且不少于6位";
            if (!md5.matches("[0-9a-f]{32}")) return "false 密码格式错误";
            if (r.get("name").trim().isEmpty()) return "false 昵称不能为空";
            if (!phoneOk) return "false 手机号码格式错误";
            if (accounts.containsKey(acc)) return "false 账号已存在";
            addAccount(acc, md5, r.get("name").trim(), phone, r.get("qq").trim());
            return "true";
        }
        Acct a = accounts.get(acc);
        if (!"login".equals(cmd) && !"modifyPassword".equals(cmd) && !"modifyInfo".equals(cmd)) return err("未知的操作");
        if (a == null || !a.md5.equals(md5)) return err("账号或密码错误");
        if ("modifyPassword".equals(cmd)) {
            String n = r.get("newMd5").trim().toLowerCase();
            if (!n.matches("[0-9a-f]{32}")) return err("新密码格式错误");
            a.md5 = n;
            return map("status", 0, "msg", "密码修改成功");
        }
        if ("modifyInfo".equals(cmd)) {
            if (!phone.isEmpty() && !phoneOk) return err("手机号码格式错误");
            if (!r.get("name").trim().isEmpty()) a.name = r.get("name").trim();
            if (!phone.isEmpty()) a.phone = phone;
            if (r.p.containsKey("qq")) a.qq = r.get("qq").trim();
        }
        return ok(user(a));
    }

    // ---- licence and billing ----

    /** GET /apiApp/licenceState.php?userId=&subjectId=&macId=&key=md5(API_SALT+userId+subjectId) */
    static Object licenceState(Req r) {
        String uid = r.get("userId"), sid = r.get("subjectId");
        if (!keyOk(r, SALT_API, uid, sid)) return err("key错误");
        if (subject(sid) == null) return err("科目不存在");
        // The licence stand-in never grants a licence: every subject stays not activated.
        return ok(map("subjectId", sid, "state", 1, "stateName", "未激活", "endline", ""));
    }

    /** POST /apiApp/activate.php userId, subjectId, code, macId, key=md5(API_SALT+userId+subjectId+code): always refused. */
    static Object activate(Req r) {
        String uid = r.get("userId"), sid = r.get("subjectId"), code = r.get("code").trim();
        if (!keyOk(r, SALT_API, uid, sid, r.get("code"))) return err("key错误");
        if (subject(sid) == null) return err("科目不存在");
        if (code.isEmpty()) return err("请输入激活码");
        activations.add(time(System.currentTimeMillis()) + " " + uid + " " + sid + " " + code);
        return err("激活码无效或已被使用");
    }

    /** GET https://orders.example/mobiCreOrder.php: a fresh order number (plain text); orders stay unpaid. */
    static Object createOrder(Req r) {
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%05d", nextOrder.incrementAndGet());
        orders.add(no);
        return no;
    }

    /**
     * GET https://orders.example/mobiRight.php?userId=&subjectId=&goods=4|9|16|video&index=&key=md5(API_SALT+userId+subjectId)
     * -> plain "Y"/"N" for 押题 (4), 圈题 (9), B卷 (16); "YES"/"NO" for video access of a video index.
     */
    static Object rights(Req r) {
        String uid = r.get("userId"), sid = r.get("subjectId"), goods = r.get("goods");
        if (!keyOk(r, SALT_API, uid, sid)) return err("key错误");
        if (subject(sid) == null) return err("科目不存在");
        switch (goods) {
            case "4": return isPaid("yati", sid) ? "Y" : "N";
            case "9": return isPaid("quanti", sid) ? "Y" : "N";
            case "16": return isPaid("goods16", sid) ? "Y" : "N";
            case "video": return isPaid(videoRight(r.get("index")), sid) ? "YES" : "NO";
            default: return err("未知的商品");
        }
    }

    private static String videoRight(String index) {
        return index.matches("1[0-3]") ? "video" + index : "video";
    }

    // ---- app version, videos, yati upload, history sync (app.exam-service.example/apiApp) ----

    /** GET /apiApp/appVersion.php?ver=<versionName> */
    static Object appVersion(Req r) {
        return ok(map("versionName", versionName, "versionCode", versionCode, "notes", versionNotes,
                "update", newer(versionName, r.get("ver")) ? "1" : "0", "url", APP + "/download/" + apkName,
                "size", new File(work, apkName).length()));
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    /**
     * GET /apiApp/videoList.php?subjectId=&index=&key=md5(API_SALT+subjectId+index): the rows for tCate (proType=index)
     * and tCateList (name, appVideo, appVideoDemo) of that subject's video library.
     */
    static Object videoList(Req r) {
        String sid = r.get("subjectId"), index = r.get("index");
        if (!keyOk(r, SALT_API, sid, index)) return err("key错误");
        if (subject(sid) == null) return err("科目不存在");
        List<Object> cates = new ArrayList<>(), videos = new ArrayList<>();
        flatten(videoList(index), 0, sid, index, cates, videos, new int[] {90_000 + (index.matches("\\d{1,2}") ? Integer.parseInt(index) : 0) * 100});
        return ok(map("ver", videoVer, "index", index, "cates", cates, "videos", videos));
    }

    private static VCat[] videoList(String index) {
        VCat[] l = videoLists.get(index);
        return l != null ? l : videoLists.get("default");
    }

    private static void flatten(VCat[] cats, int faId, String sid, String index, List<Object> cates, List<Object> videos, int[] next) {
        for (int i = 0; cats != null && i < cats.length; i++) {
            int id = ++next[0];
            cates.add(map("cateId", id, "cateName", cats[i].name, "faId", faId, "ord", i + 1, "proType", index));
            for (int j = 0; cats[i].videos != null && j < cats[i].videos.length; j++) {
                VVid v = cats[i].videos[j];
                String url = APP + "/video/" + sid + "/" + index + "/" + v.id + "/";
                videos.add(map("cateListId", id * 100 + j + 1, "cateId", id, "name", v.name, "appVideo", url + "full.mp4",
                        "appVideoDemo", v.demo ? url + "demo.mp4" : "", "ord", j + 1));
            }
            flatten(cats[i].children, id, sid, index, cates, videos, next);
        }
    }

    private static Object video(String sid, String index, String vid, boolean full) {
        VVid found = null;
        List<VCat> todo = new ArrayList<>(List.of(videoList(index)));
        while (!todo.isEmpty() && found == null) {
            VCat c = todo.remove(0);
            if (c.children != null) todo.addAll(List.of(c.children));
            for (VVid v : c.videos == null ? new VVid[0] : c.videos) if (v.id.equals(vid)) found = v;
        }
        if (subject(sid) == null || found == null || (!full && !found.demo)) return notFound("视频不存在");
        if (full && !isPaid(videoRight(index), sid)) return new Resp(403, "text/plain; charset=utf-8", "没有视频权限".getBytes(StandardCharsets.UTF_8));
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        byte[] note = (" stand-in video " + vid + (full ? " full" : " demo") + " " + found.name).getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[head.length + note.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(note, 0, out, head.length, note.length);
        return new Resp(200, "video/mp4", out);
    }

    /** POST /apiApp/yatiUpload.php userId, subjectId, data, key=md5(API_SALT+userId+subjectId) -> {"status":0,"data":"Y"}. */
    static Object yatiUpload(Req r) throws IOException {
        String uid = r.get("userId"), sid = r.get("subjectId");
        if (!keyOk(r, SALT_API, uid, sid)) return err("key错误");
        if (subject(sid) == null) return err("科目不存在");
        if (r.get("data").trim().isEmpty()) return err("没有可提交的数据");
        String line = time(System.currentTimeMillis()) + "\t" + uid + "\t" + sid + "\t" + r.get("data").replace("\n", " ");
        yatiUploads.add(line);
        try (FileWriter w = new FileWriter(new File(work, "yati-uploads.txt"), StandardCharsets.UTF_8, true)) {
            w.write(line + "\n");
        }
        return ok("Y");
    }

    /**
     * POST /apiApp/historySync.php userId, subjectId, data=[HistoryModel...], key=md5(API_SALT+userId+subjectId):
     * merges the uploaded tQueLog rows per question and returns lastIndex (highest uploaded index) and the merged
     * state of every question (list of {index, questionId, type, userStatus, userAnswer, userTime, userNote, userFav}).
     */
    static Object historySync(Req r) {
        String uid = r.get("userId"), sid = r.get("subjectId");
        if (!keyOk(r, SALT_API, uid, sid)) return err("key错误");
        if (uid.isEmpty()) return err("请先登录");
        if (subject(sid) == null) return err("科目不存在");
        JsonElement in;
        try {
            in = JsonParser.parseString(r.get("data").isEmpty() ? "[]" : r.get("data"));
        } catch (RuntimeException e) {
            return err("数据格式错误");
        }
        if (!in.isJsonArray()) return err("数据格式错误");
        Map<String, Map<String, Object>> mine = history.computeIfAbsent(uid + "|" + sid, k -> new LinkedHashMap<>());
        int last = -1;
        for (JsonElement e : in.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("questionId")) continue;
            if (o.has("index")) last = Math.max(last, o.get("index").getAsInt());
            Map<String, Object> q = mine.computeIfAbsent(o.get("questionId").getAsString(),
                    k -> map("questionId", k, "type", "", "userStatus", "", "userAnswer", "", "userTime", "", "userNote", "", "userFav", ""));
            for (String f : new String[] {"type", "userStatus", "userAnswer", "userTime", "userNote", "userFav"})
                if (o.has(f) && !o.get(f).isJsonNull() && !o.get(f).getAsString().isEmpty()) q.put(f, o.get(f).getAsString());
            q.put("index", historySeq.incrementAndGet());
        }
        return ok(map("lastIndex", last, "list", new ArrayList<>(mine.values())));
    }
}
