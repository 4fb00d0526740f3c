/*
 * Hosts the main tabbed screen. Seven fragments are registered with their tab titles in their
 * arguments, a tab row is built from those titles, and showTab hides the current fragment and
 * shows or adds the chosen one. One receiver, registered in onCreate and unregistered in
 * onDestroy, handles the finish action, history-sync requests and download-finished notices,
 * passing the notices on to FragmentMore one name at a time. The activity also checks for app
 * updates and downloads the installer, sending progress to DownloadReceiver. It syncs answer
 * history with the server, storing a per-subject index only after a successful merge.
 */
package com.zl.ksassist.activity.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zl.ksassist.DownloadReceiver;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.BaseActivity;
import com.zl.ksassist.activity.category.YatiCategoryInfoActivity;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadEntity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.history.HistoryModel;
import com.zl.ksassist.activity.kszn.ExamResultsActivity;
import com.zl.ksassist.activity.kszn.ExamsActivity;
import com.zl.ksassist.activity.kszn.KSZNActivity;
import com.zl.ksassist.activity.more.HelpActivity;
import com.zl.ksassist.activity.point.FragmentPointList;
import com.zl.ksassist.activity.regist.LoginActivity;
import com.zl.ksassist.activity.set.SetFourActivity;
import com.zl.ksassist.activity.study.StudyListActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.HistoryTable;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.network.http.file.DownloadChannel;
import com.zl.ksassist.network.http.file.ProgressCallback;
import com.zl.ksassist.network.http.file.UDCallback;
import com.zl.ksassist.network.http.file.UDRequest;
import com.zl.ksassist.util.StringUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页：底部标签切换各个 Fragment，标题栏菜单打开其余页面。
 * Fragment 需要 FragmentActivity，所以这里提供 BaseActivity 中它们用到的方法。
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * 只关闭对话框
     */
    public final DialogInterface.OnClickListener CONFIRM1 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * 标题栏菜单：名称与页面一一对应
     */
    private final String[] menuNames = {"我的考试", "我的成绩", "我的学习", "考试指南", "使用帮助", "登录", "账户设置"};
    /**
     * Must keep the same length and order as menuNames, because the index the dialog reports picks
     * the class directly.
     */
    private final Class<?>[] menuTargets = {ExamsActivity.class, ExamResultsActivity.class, StudyListActivity.class,
            KSZNActivity.class, HelpActivity.class, LoginActivity.class, SetFourActivity.class};

    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final List<TextView> tabs = new ArrayList<TextView>();
    /**
     * -1 means nothing is shown yet, so the first showTab has nothing to hide.
     */
    private int current = -1;
    /**
     * Holds only the latest dialog from showProgress; dismissProgress closes that one.
     */
    private ProgressDialog dialog;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BaseActivity.ACTION_FINISH.equals(intent.getAction())) {
                finish();
            } else if (ACTION_SYNC_RECORD.equals(intent.getAction())) {
                syncRecord(intent.getBooleanExtra("clear", false), intent.getBooleanExtra("toast", false));
            } else {
                passFinishedDownloads();
            }
        }
    };

    /** 下载列表里上次见到的名称 */
    private final List<String> downloading = new ArrayList<String>();

    /**
     * DownloadLogic 在下载开始时通知 DownloadActivity、在下载结束时通知本页（都不带名称）：
     * 从下载列表中消失的（成功的才移除）转告 FragmentMore，附上名称 "name"
     */
    private void passFinishedDownloads() {
        // Example: last time the list was [A, B] and now it is [B]. A is announced as finished and
        // the list becomes [B]. The first call starts from an empty list, so it announces nothing.
        List<String> now = new ArrayList<String>();
        for (DownloadEntity entity : DownloadLogic.newInstance().getDownloads()) {
            now.add(entity.getName());
        }
        for (String name : downloading) {
            if (!now.contains(name)) {
                sendBroadcast(new Intent(FragmentMore.class.getName()).putExtra("name", name));
            }
        }
        // Replacing the snapshot makes each vanished name be announced only once.
        downloading.clear();
        downloading.addAll(now);
    }

    /** 更多页的“同步做题记录”两行发出的广播 */
    private static final String ACTION_SYNC_RECORD = "com.zkstar.action_sync_record";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.app_name);
        findViewById(R.id.btn_back).setVisibility(View.GONE);
        findViewById(R.id.ibtn_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.ibtn_menu).setOnClickListener(this);

        // The order here fixes the tab indexes that showTab and the click tags use; index 0 is
        // shown first.
        addTab("首页", FragmentFunctionHDKQ.newInstance());
        addTab("押题", FragmentYati.newInstance("押题试题", YatiCategoryInfoActivity.TYPE_YATI));
        addTab("圈题", new FragmentQuanti());
        addTab("B卷", FragmentYati.newInstance("阅焚B卷", YatiCategoryInfoActivity.TYPE_16));
        // The video tab receives its title and library index "10" through this Bundle; addTab
        // later adds "tab" to the same Bundle.
        Bundle video = new Bundle();
        video.putString("title", getString(R.string.home_item_video));
        video.putString("index", "10");
        FragmentVideo fragmentVideo = new FragmentVideo();
        fragmentVideo.setArguments(video);
        addTab("视频", fragmentVideo);
        addTab("考点", new FragmentPointList());
        addTab("更多", FragmentMore.newInstance());

        LinearLayout lineTabs = (LinearLayout) findViewById(R.id.line_tabs);
        for (int i = 0; i < fragments.size(); i++) {
            TextView tab = (TextView) getLayoutInflater().inflate(R.layout.item_home_tab, lineTabs, false);
            // addTab always sets arguments, so every tab gets the title stored under "tab".
            tab.setText(fragments.get(i).getArguments() == null ? "" : fragments.get(i).getArguments().getString("tab"));
            // The tag is the tab index; onClick relies on an Integer tag to tell tabs apart from
            // the menu button.
            tab.setTag(i);
            tab.setOnClickListener(this);
            lineTabs.addView(tab);
            tabs.add(tab);
        }
        showTab(0);
        IntentFilter filter = new IntentFilter(BaseActivity.ACTION_FINISH);
        filter.addAction(HomeActivity.class.getName());
        filter.addAction(ACTION_SYNC_RECORD);
        filter.addAction(DownloadActivity.class.getName());
        // Must stay paired with unregisterReceiver in onDestroy, or the receiver keeps the
        // activity alive.
        registerReceiver(receiver, filter);
    }

    /**
     * 加入一个标签；标签名放在参数 "tab" 里
     */
    private void addTab(String title, Fragment fragment) {
        // Existing arguments, such as the video tab's title and index, are kept; only "tab" is
        // added.
        Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
        args.putString("tab", title);
        fragment.setArguments(args);
        fragments.add(fragment);
    }

    private void showTab(int index) {
        // Out-of-range or already-current indexes are ignored, so tapping the current tab again
        // does nothing.
        if (index >= fragments.size() || index == current) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            ft.hide(fragments.get(current));
        }
        Fragment fragment = fragments.get(index);
        // Fragments are added once and afterwards only hidden and shown, so their views and state
        // survive tab switches.
        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            ft.add(R.id.frame_content, fragment);
        }
        // commit is applied asynchronously, while current and the tab colors change at once.
        ft.commit();
        current = index;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setTextColor(getResources().getColor(i == index ? R.color.card_select : R.color.card_normal));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_menu) {
            new AlertDialog.Builder(this).setItems(menuNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row, used as an index into menuTargets.
                    startActivity(new Intent(HomeActivity.this, menuTargets[which]));
                }
            }).show();
        } else if (v.getTag() instanceof Integer) {
            showTab((Integer) v.getTag());
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener listener,
                                DialogInterface.OnClickListener listener1) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.confirm), listener)
                .setNegativeButton(getString(R.string.cancel), listener1)
                .create().show();
    }

    public void showProgress(String content, boolean cancelable) {
        dialog = new ProgressDialog(this);
        dialog.setMessage(content);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public void dismissProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public int getScreenWidth() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    public int dp2px(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; at density 2.75, 10 dp gives 27.5 + 0.5, truncated to 28.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 检查新版本；有新版本时询问，确认后下载安装包，下载进度由 DownloadReceiver 显示在通知栏
     */
    void getVersion() {
        // The server decides from the installed version name whether a newer one exists.
        String url = "https://" + MainApplication.domain() + "/apiApp/appVersion.php?ver=" + MainApplication.versionName();
        MainApplication.getInstance().getChannel().request(new HttpRequest(System.currentTimeMillis(), url, new ResponseCallback() {
            @Override
            public void callback(long matchId, byte[] data, int code) {
                if (code != HttpURLConnection.HTTP_OK) {
                    Toast.makeText(HomeActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                final JsonObject version = JsonParser.parseString(new String(data)).getAsJsonObject().getAsJsonObject("data");
                // Only data.update equal to "1" offers an update; the dialog then reads
                // versionName, notes and url from the same object.
                if (!"1".equals(version.get("update").getAsString())) {
                    Toast.makeText(HomeActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                    return;
                }
                showAlertDialog("发现新版本 " + version.get("versionName").getAsString(), version.get("notes").getAsString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // version is final so this listener can still read the download
                                // url after the callback returns.
                                downloadApk(version.get("url").getAsString());
                            }
                        }, CONFIRM1);
            }
        }));
    }

    private void downloadApk(String url) {
        final Context context = getApplicationContext();
        new DownloadChannel(1).request(new UDRequest(DownloadReceiver.APK_NAM, url, url, new UDCallback() {
            @Override
            public void callback(String indicator, final int code, byte[] data) {
                // Sends 100 on completion whether the download succeeded or not, so the progress
                // display always reaches its end.
                progress(context, 100);
                // The toast goes through runOnUiThread because this callback is not assumed to run
                // on the main thread; code 0 is reported as success.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, code == 0 ? "新版本下载完成" : "新版本下载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, new ProgressCallback() {
            @Override
            public void publishProgress(String indicator, long curSize, long totalSize) {
                // Unknown sizes and the final chunk are skipped, leaving 100 to the completion
                // callback. For example, 3 MB of 12 MB sends 25; the multiplication is done in
                // long, so large files do not overflow.
                if (totalSize > 0 && curSize < totalSize) {
                    progress(context, (int) (curSize * 100 / totalSize));
                }
            }
        }));
    }

    private static void progress(Context context, int progress) {
        // Setting the class explicitly delivers the broadcast only to DownloadReceiver.
        context.sendBroadcast(new Intent(DownloadReceiver.ACTION_PROGRESS).setClass(context, DownloadReceiver.class)
                .putExtra(DownloadReceiver.EXTRA_PROGRESS, progress));
    }

    /**
     * 同步做题记录：把上次同步之后的 tQueLog 记录交给服务器，再把服务器合并后的记录写回题库；
     * 读写与否由 HistoryTable 按授权决定（未激活时不读也不写）。clear：从头同步；toast：提示结果
     */
    private void syncRecord(boolean clear, final boolean toast) {
        Subject subject = MainApplication.getInstance().getCurrentSubject();
        if (subject == null || MainApplication.getDb() == null) {
            if (toast) Toast.makeText(this, R.string.no_lib, Toast.LENGTH_LONG).show();
            return;
        }
        final SharedPreferences config = MainApplication.getInstance().getConfig();
        final String lastKey = "syncIndex_" + subject.getId();
        // Removing the stored index makes the query start from -1, so every record is sent again.
        if (clear) config.edit().remove(lastKey).apply();
        List<HistoryModel> records = new ArrayList<HistoryModel>();
        // The returned value becomes the new stored index only after a successful merge; a
        // negative value leaves the old index in place.
        final int last = HistoryTable.instance.queryHistory(config.getInt(lastKey, -1), records);
        String userId = MainApplication.getInstance().getFUserid();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("subjectId", subject.getId()));
        params.add(new BasicNameValuePair("data", new Gson().toJson(records)));
        params.add(new BasicNameValuePair("key", StringUtil.getMd5Password("YOUR_API_SALT" + userId + subject.getId())));
        MainApplication.getInstance().getChannel().request(new HttpRequest(System.currentTimeMillis(),
                "https://" + MainApplication.domain() + "/apiApp/historySync.php", false, params, new ResponseCallback() {
            @Override
            public void callback(long matchId, byte[] data, int code) {
                // A non-200 code is handled like a missing response and shows the network-failure
                // message.
                JsonObject json = code == HttpURLConnection.HTTP_OK ? JsonParser.parseString(new String(data)).getAsJsonObject() : null;
                if (json == null || json.get("status").getAsInt() != 0) {
                    if (toast) Toast.makeText(HomeActivity.this, json == null ? "网络异常，同步失败" : json.get("msg").getAsString(),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                List<HistoryModel> merged = new Gson().fromJson(json.getAsJsonObject("data").get("list"),
                        new TypeToken<List<HistoryModel>>() {}.getType());
                // The server's merged list is written back into the bank through HistoryTable.
                HistoryTable.instance.updateHistory(merged, null);
                // The index is saved only after the write-back, so a failed sync resends the same
                // records next time.
                if (last >= 0) config.edit().putInt(lastKey, last).apply();
                if (toast) Toast.makeText(HomeActivity.this, "做题记录同步完成", Toast.LENGTH_LONG).show();
            }
        }));
    }
}
