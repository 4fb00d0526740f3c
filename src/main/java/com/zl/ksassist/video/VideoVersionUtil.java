/*
 * Fetches one video library of a subject from the server and replaces that library's rows in the
 * current bank's category and video tables. checkVersion sends the request; its callback parses
 * the body, calls save only for HTTP 200 with status 0, prints and swallows any error, then calls
 * onEnd. The caller therefore learns that the update ended but not whether it succeeded.
 */
package com.zl.ksassist.video;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.db.DatabaseUtil;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.StringUtil;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import SQLite3.Database;

/**
 * 视频库升级：从服务器取科目某一视频库（index）的目录和视频，写入当前题库的 tCate（proType = index）和 tCateList。
 */
public class VideoVersionUtil {

    /** 升级结束（成功或失败都会调用），在主线程 */
    public interface VersionCallback {
        void onEnd();
    }

    public static void checkVersion(String subjectId, final String index, final VersionCallback cb) {
        // key is the lowercase MD5 hex of a fixed prefix followed by subjectId and index.
        String url = "https://" + MainApplication.domain() + "/apiApp/videoList.php?subjectId=" + subjectId + "&index=" + index
                + "&key=" + StringUtil.getMd5Password("YOUR_API_SALT" + subjectId + index);
        MainApplication.getInstance().getChannel().request(new HttpRequest(0, url, new ResponseCallback() {
            @Override
            public void callback(long matchId, byte[] data, int code) {
                try {
                    if (code == HttpURLConnection.HTTP_OK) {
                        JsonObject json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                        if (json.get("status").getAsInt() == 0) {
                            save(index, json.getAsJsonObject("data"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Outside the try, so onEnd runs after HTTP errors, a nonzero status, parse errors
                // and database errors alike.
                cb.onEnd();
            }
        }));
    }

    /** 用服务器的列表替换该视频库原有的行（一个事务） */
    private static void save(String index, JsonObject data) throws SQLite3.Exception {
        // With no open database nothing is written and the callback still ends normally.
        Database db = MainApplication.getDb();
        if (db == null) {
            return;
        }
        // All deletes and inserts share one transaction, so a failure midway leaves the library's
        // old rows in place.
        db.exec("begin;", null);
        try {
            // Video rows go first, found through this proType's categories; once the category rows
            // are deleted, the subquery could no longer find them.
            db.get_table("delete from " + DatabaseUtil.CateList() + " where cateId in (select cateId from " + DatabaseUtil.Cate()
                    + " where proType = '%q')", new String[]{index});
            db.get_table("delete from " + DatabaseUtil.Cate() + " where proType = '%q'", new String[]{index});
            // The array values fill the %q slots in order; proType is taken from index, not from
            // the server data.
            for (JsonElement e : data.getAsJsonArray("cates")) {
                JsonObject c = e.getAsJsonObject();
                db.get_table("insert into " + DatabaseUtil.Cate() + " (cateId, cateName, faId, ord, proType) values ('%q', '%q', '%q', '%q', '%q')",
                        new String[]{text(c, "cateId"), text(c, "cateName"), text(c, "faId"), text(c, "ord"), index});
            }
            for (JsonElement e : data.getAsJsonArray("videos")) {
                JsonObject v = e.getAsJsonObject();
                db.get_table("insert into " + DatabaseUtil.CateList() + " (cateListId, cateId, name, appVideo, appVideoDemo, ord) values ('%q', '%q', '%q', '%q', '%q', '%q')",
                        new String[]{text(v, "cateListId"), text(v, "cateId"), text(v, "name"), text(v, "appVideo"), text(v, "appVideoDemo"), text(v, "ord")});
            }
            db.exec("commit;", null);
        } catch (RuntimeException | SQLite3.Exception e) {
            db.exec("rollback;", null);
            throw e;
        }
    }

    private static String text(JsonObject o, String name) {
        // A missing member makes get return null, so getAsString throws NullPointerException and
        // the whole save rolls back.
        return o.get(name).getAsString();
    }
}
