/*
 * Lists the videos of one category, read from the local SQLite database. When a row is tapped, it
 * asks the application for video authorization before playing the full video, and otherwise offers
 * a purchase screen or the free demo. onCreate starts updateData, which reads rows into tmpData on
 * a background thread, then on the UI thread copies them into infoList (which backs
 * CategoryInfoAdapter) and calls updateMenu. updateMenu looks up a demo video for the "fcid" extra
 * and reveals the free button only when its authorization callback answers NO. The extras written
 * by actionLaunch are read from the intent each time they are needed rather than cached in fields.
 */
package com.zl.ksassist.activity.category;

import SQLite3.Database;
import SQLite3.TableResult;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.regist.ValidateBuyActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.DatabaseUtil;
import com.zl.ksassist.util.FileUtil;
import com.zl.ksassist.video.DownloadManager;
import com.zl.ksassist.video.VideoPlayActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoListActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Rows shown by the adapter; replaced only inside the UI-thread runnable at the end of
     * updateData, followed by notifyDataSetChanged.
     */
    private List<VCInfo> infoList = new ArrayList<>();
    /**
     * Staging list filled by the loader thread; cleared at the start of every updateData call and
     * then copied wholesale into infoList.
     */
    private List<VCInfo> tmpData = new ArrayList<>();
    /**
     * Assigned in onCreate after updateData has already started, which is why the loader's UI
     * callback checks it for null before publishing rows.
     */
    private CategoryInfoAdapter adapter;
    /**
     * Free-demo button; it stays hidden until an authorization callback in updateMenu reports NO,
     * and its tag carries the demo video id used on click.
     */
    private Button textMenu;

    /**
     * "cid" selects the rows listed, "fcid" selects the category whose first row supplies the
     * free-button demo, "vten" chooses which authorization request is made, and "tt" becomes the
     * title.
     */
    public static void actionLaunch(int cid, String title, Activity activity, String vten, int fcid) {
        Intent intent = new Intent(activity, VideoListActivity.class);
        intent.putExtra("cid", cid);
        intent.putExtra("tt", title);
        intent.putExtra("vten", vten);
        intent.putExtra("fcid", fcid);
        activity.startActivity(intent);
    }

    /**
     * Returns null when the extra is absent; then every comparison against it fails and the
     * default getVideoAuth branch is taken.
     */
    private String videoIndex() {
        return getIntent().getStringExtra("vten");
    }

    /**
     * Falls back to 0 when the extra is missing, so the query simply filters on cateId = 0.
     */
    private int cid() {
        return getIntent().getIntExtra("cid", 0);
    }

    // Returns the free demo video of the last row found for the given category
    private String getFreeId(int cid) {
        // With "limit 0, 1" at most one row comes back, so the loop leaves id as that row's third
        // column (appVideoDemo). It returns null when the database is unavailable, the query
        // throws, or no row matches.
        String sql = "select name, appVideo, appVideoDemo from " + DatabaseUtil.CateList() + " where cateId = %d order by ord limit 0, 1";
        Database db = MainApplication.getDb();
        if (null == db) {
            return null;
        }
        TableResult result = null;
        String id = null;
        try {
            // %d receives the int cid; with the "fcid" default of -1 the query looks for cateId =
            // -1.
            result = db.get_table(String.format(Locale.getDefault(), sql, cid));
            if (null != result) {
                for (String[] row : result.rows) {
                    id = row[2];
                }
            }
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on exception, so the table rows are released either way.
            if (result != null) {
                result.clear();
            }
        }
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader's result is posted back through runOnUiThread; the adapter null check there
        // covers the window before the adapter below exists.
        updateData();

        setContentView(R.layout.activity_practice);
        initTitleBar(getIntent().getStringExtra("tt"));
        ListView lvPractice = (ListView) findViewById(R.id.lv_practice);
        Switch switchView = (Switch) findViewById(R.id.switch_main);
        // The shared layout's switch has no role in this list, so it is hidden.
        switchView.setVisibility(View.GONE);
        lvPractice.setAdapter(adapter = new CategoryInfoAdapter());
        lvPractice.setOnItemClickListener(this);

        textMenu = (Button) findViewById(R.id.freeButton);
        // Hidden by default; only updateMenu's auth callback can make it visible.
        textMenu.setVisibility(View.GONE);
        textMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the demo id set by updateMenu; an empty tag means no demo was found,
                // so the click is ignored. The true flag matches the one used for demo playback in
                // onItem.
                String tag = (String) view.getTag();
                if (TextUtils.isEmpty(tag)) {
                    return;
                }
                VideoPlayActivity.actionLaunch(VideoListActivity.this, tag, true);
            }
        });
    }

    /**
     * Called after each data load. If getFreeId yields null or empty, no auth request is made and
     * the button stays hidden. The three branches differ only in the request used; each shows the
     * button on NO and never hides it again for other results.
     */
    private void updateMenu() {
        Subject subject = MainApplication.getInstance().getCurrentSubject();
        String s = getFreeId(getIntent().getIntExtra("fcid", -1));
        if (!TextUtils.isEmpty(s)) {
            textMenu.setTag(s);
            // "10" uses getVideoAuth10; "11", "12" or "13" use getVideoAuthMore with the value
            // passed through; any other value, including null, uses getVideoAuth.
            if ("10".equals(videoIndex())) {
                MainApplication.getInstance().getVideoAuth10(subject.getId(), new MainApplication.AuthCallback() {
                    @Override
                    public void callback(MainApplication.AUTH auth) {
                        if (auth == MainApplication.AUTH.NO) {
                            textMenu.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else if ("11".equals(videoIndex()) || "12".equals(videoIndex()) || "13".equals(videoIndex())) {
                MainApplication.getInstance().getVideoAuthMore(subject.getId(), videoIndex(), new MainApplication.AuthCallback() {
                    @Override
                    public void callback(MainApplication.AUTH auth) {
                        if (auth == MainApplication.AUTH.NO) {
                            textMenu.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                MainApplication.getInstance().getVideoAuth(subject.getId(), new MainApplication.AuthCallback() {
                    @Override
                    public void callback(MainApplication.AUTH auth) {
                        if (auth == MainApplication.AUTH.NO) {
                            textMenu.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Requests authorization for the tapped row and reacts in the callback. NETERROR shows a toast
     * and YES plays the full video with flag false. NO or TIMEOUT each set a purchase prompt, and
     * any other result does nothing. The three branches are identical apart from the request made.
     */
    private void onItem(final VCInfo info) {
        Subject subject = MainApplication.getInstance().getCurrentSubject();
        String sign = null;
        if ("10".equals(videoIndex())) {
            sign = MainApplication.getInstance().getVideoAuth10(subject.getId(), new MainApplication.AuthCallback() {
                @Override
                public void callback(MainApplication.AUTH auth) {
                    // Called for every result, whether or not the progress below was actually
                    // shown for this request.
                    dismissProgress();
                    if (auth == MainApplication.AUTH.NETERROR) {
                        Toast.makeText(getBaseContext(), "网络异常", Toast.LENGTH_SHORT).show();
                    } else {
                        String str = null;
                        if (auth == MainApplication.AUTH.NO) {
                            str = "没有视频权限，是否购买？";
                        } else if (auth == MainApplication.AUTH.YES) {
                            // A row without a full video id returns quietly; str is still null, so
                            // no dialog appears either.
                            if (TextUtils.isEmpty(info.vid))
                                return;
                            VideoPlayActivity.actionLaunch(VideoListActivity.this, info.vid, false);
                        } else if (auth == MainApplication.AUTH.TIMEOUT) {
                            str = "视频会员已过期，是否购买？";
                        }
                        if (null != str) {
                            // Without a demo, only a single purchase button is offered.
                            if (TextUtils.isEmpty(info.fVid)) {
                                new AlertDialog.Builder(VideoListActivity.this).setTitle("提示").setMessage(str).setPositiveButton("立即购买", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(VideoListActivity.this, ValidateBuyActivity.class));
                                    }
                                }).create().show();
                            } else {
                                // Two-choice dialog: the first listener opens the purchase screen,
                                // the second plays the demo with flag true, labelled in the same
                                // order by the last two arguments.
                                showAlertDialog("提示", str, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(VideoListActivity.this, ValidateBuyActivity.class));
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // fVid was already checked as non-empty before this dialog
                                        // was built; the check is repeated at click time.
                                        if (TextUtils.isEmpty(info.fVid))
                                            return;
                                        VideoPlayActivity.actionLaunch(VideoListActivity.this, info.fVid, true);
                                    }
                                }, "立即购买", "免费试看");
                            }
                        }
                    }
                }
            });
        } else if ("11".equals(videoIndex()) || "12".equals(videoIndex()) || "13".equals(videoIndex())) {
            // Same handling as the first branch, but the request also receives the vten value.
            sign = MainApplication.getInstance().getVideoAuthMore(subject.getId(), videoIndex(), new MainApplication.AuthCallback() {
                @Override
                public void callback(MainApplication.AUTH auth) {
                    dismissProgress();
                    if (auth == MainApplication.AUTH.NETERROR) {
                        Toast.makeText(getBaseContext(), "网络异常", Toast.LENGTH_SHORT).show();
                    } else {
                        String str = null;
                        if (auth == MainApplication.AUTH.NO) {
                            str = "没有视频权限，是否购买？";
                        } else if (auth == MainApplication.AUTH.YES) {
                            if (TextUtils.isEmpty(info.vid))
                                return;
                            VideoPlayActivity.actionLaunch(VideoListActivity.this, info.vid, false);
                        } else if (auth == MainApplication.AUTH.TIMEOUT) {
                            str = "视频会员已过期，是否购买？";
                        }
                        if (null != str) {
                            if (TextUtils.isEmpty(info.fVid)) {
                                new AlertDialog.Builder(VideoListActivity.this).setTitle("提示").setMessage(str).setPositiveButton("立即购买", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(VideoListActivity.this, ValidateBuyActivity.class));
                                    }
                                }).create().show();
                            } else {
                                showAlertDialog("提示", str, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(VideoListActivity.this, ValidateBuyActivity.class));
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (TextUtils.isEmpty(info.fVid))
                                            return;
                                        VideoPlayActivity.actionLaunch(VideoListActivity.this, info.fVid, true);
                                    }
                                }, "立即购买", "免费试看");
                            }
                        }
                    }
                }
            });
        } else {
            // Default request for any vten other than the four handled above.
            sign = MainApplication.getInstance().getVideoAuth(subject.getId(), new MainApplication.AuthCallback() {
                @Override
                public void callback(MainApplication.AUTH auth) {
                    dismissProgress();
                    if (auth == MainApplication.AUTH.NETERROR) {
                        Toast.makeText(getBaseContext(), "网络异常", Toast.LENGTH_SHORT).show();
                    } else {
                        String str = null;
                        if (auth == MainApplication.AUTH.NO) {
                            str = "没有视频权限，是否购买？";
                        } else if (auth == MainApplication.AUTH.YES) {
                            if (TextUtils.isEmpty(info.vid))
                                return;
                            VideoPlayActivity.actionLaunch(VideoListActivity.this, info.vid, false);
                        } else if (auth == MainApplication.AUTH.TIMEOUT) {
                            str = "视频会员已过期，是否购买？";
                        }
                        if (null != str) {
                            if (TextUtils.isEmpty(info.fVid)) {
                                new AlertDialog.Builder(VideoListActivity.this).setTitle("提示").setMessage(str).setPositiveButton("立即购买", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(VideoListActivity.this, ValidateBuyActivity.class));
                                    }
                                }).create().show();
                            } else {
                                showAlertDialog("提示", str, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(VideoListActivity.this, ValidateBuyActivity.class));
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (TextUtils.isEmpty(info.fVid))
                                            return;
                                        VideoPlayActivity.actionLaunch(VideoListActivity.this, info.fVid, true);
                                    }
                                }, "立即购买", "免费试看");
                            }
                        }
                    }
                }
            });
        }
        // The auth request is still pending, so show progress until its callback arrives
        if ("S".equals(sign) || "YS".equals(sign)) {
            showProgress("加载中...");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemId returns the position, so the clicked position indexes infoList directly.
        VCInfo info = adapter.getItem(position);
        onItem(info);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to doBack(false), and returning true consumes the event so the default
        // handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateData() {
        // Cleared on the UI thread before the loader thread starts adding to it.
        tmpData.clear();
        // Dismissed in both runOnUiThread paths below, whether the database is missing or the
        // query finishes.
        showProgress("正在加载数据……");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads every row of the category in ord order; the columns name, appVideo and
                // appVideoDemo map to name, vid and fVid.
                String sql = "select name,appVideo,appVideoDemo from " + DatabaseUtil.CateList() + " where cateId = %d order by ord";
                Database db = MainApplication.getDb();
                // Without a database, the lists are left unchanged and only the progress is
                // dismissed.
                if (null == db) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });
                    return;
                }
                TableResult result = null;
                try {
                    result = db.get_table(String.format(Locale.getDefault(), sql, cid()));
                    if (null != result) {
                        for (String[] row : result.rows) {
                            VCInfo info = new VCInfo();
                            info.name = row[0];
                            info.vid = row[1];
                            info.fVid = row[2];
                            tmpData.add(info);
                        }
                    }
                } catch (SQLite3.Exception e) {
                    e.printStackTrace();
                } finally {
                    if (result != null) {
                        result.clear();
                    }
                }

                // Published in this order: copy into infoList, refresh the free button, then
                // redraw the list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (adapter != null) {
                            infoList.clear();
                            infoList.addAll(tmpData);
                            updateMenu();
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads infoList directly, so its count and items change only when updateData's UI callback
     * replaces the list and notifies.
     */
    class CategoryInfoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return infoList.size();
        }

        @Override
        public VCInfo getItem(int position) {
            return infoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each row view is inflated once and its child views are cached in a ViewHolder stored
            // as the view's tag, then reused when the row is recycled.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_category_layout, null);
                holder = new ViewHolder();
                holder.ibtnTika = (ImageButton) convertView.findViewById(R.id.ibtn_tika);
                // A focusable child in a ListView row would take focus and stop onItemClick from
                // firing, so the image button is made non-focusable.
                holder.ibtnTika.setFocusable(false);
                holder.ibtnTika.setFocusableInTouchMode(false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
                holder.buttonDelete = (Button) convertView.findViewById(R.id.buttonDelete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row's item is attached even though the button is then hidden.
            holder.ibtnTika.setTag(getItem(position));
            holder.ibtnTika.setVisibility(View.GONE);
            holder.tvCount.setVisibility(View.GONE);
            holder.tvName.setText(getItem(position).name);
            // The second-to-last path segment of the video url identifies the local download
            String key = "";
            if (!TextUtils.isEmpty(getItem(position).vid)) {
                String[] vs = getItem(position).vid.split("/");
                if (null != vs && vs.length > 2)
                    key = vs[vs.length - 2];
            }
            DownloadManager dm = DownloadManager.instance(MainApplication.getInstance().getApplicationContext());
            String lp = dm.localPath(key);
            // Reset on every bind because recycled views keep the visibility from a previous row.
            holder.buttonDelete.setVisibility(View.GONE);
            // The delete button appears only when the row has a video id, the download manager
            // knows a local path, and that file exists on disk.
            if (!TextUtils.isEmpty(getItem(position).vid) && !TextUtils.isEmpty(lp) && new File(lp).exists()) {
                holder.buttonDelete.setVisibility(View.VISIBLE);
                holder.buttonDelete.setTag(lp);
                // The listener reads the path from the view's tag rather than capturing lp, so a
                // rebound row deletes its current file.
                holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String url = (String) v.getTag();
                        showAlertDialog("", "是否删除视频？", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After deletion the redraw runs getView again; the file no longer
                                // exists, so the delete button is hidden.
                                FileUtil.deleteFileByRoute(url);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
            return convertView;
        }

        /**
         * Cached child views of one row, stored as the row view's tag.
         */
        class ViewHolder {
            ImageButton ibtnTika;
            Button buttonDelete;
            TextView tvCount;
            TextView tvName;
        }
    }

    /**
     * One list row: name from the name column, vid from appVideo (full video), fVid from
     * appVideoDemo (free demo); either id may be null or empty.
     */
    public class VCInfo {
        public String name;
        public String fVid;
        public String vid;
    }
}
