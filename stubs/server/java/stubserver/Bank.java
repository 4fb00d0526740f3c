/*
 * Stand-in for the real server's question-bank packager: builds MedicalDB.db from data/bank.sql (SQLite JDBC),
 * draws the pictures the bank refers to ([x.png] tags -> images/x.png, <img src="images_kdt/y.png"/> -> images_kdt/y.png)
 * as plain coloured rectangles, and packs, per subject of the catalogue, installnew_<KEY>.zip = MedicalDB.db +
 * images.zip, the layout DownloadLogic.callback / FileUtil.unZip unpack. Everything goes to the work dir.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Bank {
    private static final Pattern IMG = Pattern.compile("\\[([A-Za-z0-9_.-]+\\.png)\\]");
    private static final Pattern KDT = Pattern.compile("images_kdt/([A-Za-z0-9_.-]+\\.png)");
    private static final Map<String, File> zips = new HashMap<>();

    /** Builds the bank once for every subject (key → name, ver) of the catalogue. */
    static void build(File sqlFile, File work, Map<String, String[]> subjects) throws Exception {
        String sql = new String(Files.readAllBytes(sqlFile.toPath()), StandardCharsets.UTF_8);
        File dir = new File(work, "bank");
        dir.mkdirs();
        File db = new File(work, "MedicalDB.db");
        Files.deleteIfExists(db.toPath());
        Class.forName("org.sqlite.JDBC");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()); Statement s = c.createStatement()) {
            c.setAutoCommit(false);
            for (String st : statements(sql)) s.executeUpdate(st);
            c.commit();
        }
        TreeSet<String> entries = new TreeSet<>();
        for (Matcher m = IMG.matcher(sql); m.find(); ) entries.add("images/" + m.group(1));
        for (Matcher m = KDT.matcher(sql); m.find(); ) entries.add("images_kdt/" + m.group(1));
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(images)) {
            for (String e : entries) put(z, e, png(e));
        }
        for (Map.Entry<String, String[]> sub : subjects.entrySet()) {
            File one = new File(dir, sub.getKey() + ".db");
            Files.copy(db.toPath(), one.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + one.getPath());
                 PreparedStatement p = c.prepareStatement("insert or replace into sysConfig(key,value) values (?,?)")) {
                p.setString(1, "sysKeMu"); p.setString(2, sub.getValue()[0]); p.executeUpdate();
                p.setString(1, "sysVer"); p.setString(2, sub.getValue()[1]); p.executeUpdate();
            }
            File zip = new File(dir, "installnew_" + sub.getKey() + ".zip");
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
                put(z, "MedicalDB.db", Files.readAllBytes(one.toPath()));
                put(z, "images.zip", images.toByteArray());
            }
            zips.put(sub.getKey(), zip);
        }
    }

    static File zip(String key) {
        return zips.get(key);
    }

    /** Splits a script at ';' outside quoted text, leaving out "--" comment lines. */
    static List<String> statements(String sql) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (String line : sql.split("\n")) {
            if (!quoted && line.trim().startsWith("--")) continue;
            for (char ch : (line + "\n").toCharArray()) {
                if (ch == '\'') quoted = !quoted;
                if (ch == ';' && !quoted) {
                    if (!cur.toString().trim().isEmpty()) out.add(cur.toString().trim());
                    cur.setLength(0);
                } else cur.append(ch);
            }
        }
        if (!cur.toString().trim().isEmpty()) out.add(cur.toString().trim());
        return out;
    }

    static void put(ZipOutputStream z, String name, byte[] data) throws Exception {
        z.putNextEntry(new ZipEntry(name));
        z.write(data);
        z.closeEntry();
    }

    /** A plain rectangle, its colour taken from the name so each picture looks different. */
    static byte[] png(String name) throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.9f));
        g.fillRect(0, 0, 240, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A zip standing in for an APK (the app only downloads it), 64 KB of noise long so the download reports progress. */
    static void apk(File f, String version) throws Exception {
        try (OutputStream o = new FileOutputStream(f); ZipOutputStream z = new ZipOutputStream(o)) {
            put(z, "AndroidManifest.xml", ("<!-- stand-in package, version " + version + " -->\n").getBytes(StandardCharsets.UTF_8));
            put(z, "assets/README.txt", ("考试助手 " + version + "（测试用替身安装包）\n").getBytes(StandardCharsets.UTF_8));
            byte[] noise = new byte[64 * 1024];
            new Random(version.hashCode()).nextBytes(noise);
            put(z, "assets/noise.bin", noise);
        }
    }
}
