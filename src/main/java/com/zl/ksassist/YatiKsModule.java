/*
 * Keeps answers to exam questions that have no reference answer, with one JSON object per category
 * id in the "ytKs" preferences, mapping question id to answer text. saveHistory merges each answer
 * into that object, ytKsData reads it back, uploadData posts it for the current user and subject,
 * and removeYtKsData drops the whole category.
 */
package com.zl.ksassist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.StringUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 押题考试中没有标准答案的题（作答广播的 qa 为空）：作答按章节存在 "ytKs" 里（题号 → 答案），
 * 交卷时上传服务器，服务器接收后删除。
 */
public class YatiKsModule {
    /**
     * Shared instance; it holds no state of its own, since everything lives in the preferences.
     */
    public static YatiKsModule module = new YatiKsModule();

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("ytKs", Context.MODE_PRIVATE);
    }

    /**
     * 记下一次作答（DetailWrapper 的广播：queId、ans），同一题以最后一次为准
     */
    public void saveHistory(int categoryId, Intent result, Context ctx) {
        String old = ytKsData(categoryId, ctx);
        JsonObject data = old == null ? new JsonObject() : JsonParser.parseString(old).getAsJsonObject();
        // addProperty replaces an existing key, which is why the last answer wins. A missing queId
        // extra becomes key "0".
        data.addProperty(String.valueOf(result.getIntExtra("queId", 0)), result.getStringExtra("ans"));
        sp(ctx).edit().putString(String.valueOf(categoryId), data.toString()).apply();
    }

    /**
     * 该章节尚未上传的作答（JSON），没有时为 null
     */
    public String ytKsData(int categoryId, Context ctx) {
        return sp(ctx).getString(String.valueOf(categoryId), null);
    }

    public void removeYtKsData(int categoryId, Context ctx) {
        sp(ctx).edit().remove(String.valueOf(categoryId)).apply();
    }

    /**
     * 上传到 yatiUpload.php（当前用户、当前科目）；回调在主线程，应答含 "Y" 为已接收
     */
    public void uploadData(String data, ResponseCallback cb) {
        MainApplication app = MainApplication.getInstance();
        String uid = app.getFUserid();
        // Requires a current subject; when getCurrentSubject returns null, this line throws.
        String sid = app.getCurrentSubject().getId();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", uid));
        params.add(new BasicNameValuePair("subjectId", sid));
        params.add(new BasicNameValuePair("data", data));
        // The key is an MD5 of a fixed prefix plus user id and subject id, the same scheme the
        // other apiApp calls use.
        params.add(new BasicNameValuePair("key", StringUtil.getMd5Password("YOUR_API_SALT" + uid + sid)));
        app.getChannel().request(new HttpRequest(System.currentTimeMillis(),
                "https://" + MainApplication.domain() + "/apiApp/yatiUpload.php", false, params, cb));
    }
}
