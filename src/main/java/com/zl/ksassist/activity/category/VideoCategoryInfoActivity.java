/*
 * Shows a two-level tree of video categories read from the local SQLite database, filtered by the
 * "index" string that actionLaunch puts in the intent. updateData runs its queries on a worker
 * thread and builds top-level categories, each with its direct children. It then swaps them into
 * categoryInfos on the UI thread, and the adapter and both click listeners read that list. Tapping
 * a leaf group or a child opens VideoListActivity. updateMenu looks up a demo video for the first
 * category and shows a play button when the matching auth check answers NO.
 */
package com.zl.ksassist.activity.category;

import SQLite3.Database;
import SQLite3.TableResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.DatabaseUtil;
import com.zl.ksassist.video.VideoPlayActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class VideoCategoryInfoActivity extends SecondaryBaseActivity {
    private ExpandableListView lvCategoryInfo;
    /**
     * Shared by the adapter, the click listeners and updateMenu, and replaced only inside
     * updateData's UI-thread callback; element 0 also supplies the id sent to VideoListActivity
     * and to getFreeId.
     */
    private List<CategoryInfo> categoryInfos = new ArrayList<>();
    private CategorysAdapter adapter;
    private Switch switchMain;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the root level (faId 0) before the views exist; the worker thread's result goes
        // back through runOnUiThread, which queues it behind this onCreate call, so adapter and
        // freeButton are set by the time it runs.
        updateData(0);
        setContentView(R.layout.activity_practice_video);
        initTitleBar(getString(R.string.home_item_video));
        lvCategoryInfo = (ExpandableListView) findViewById(R.id.lv_practice);
        switchMain = (Switch) findViewById(R.id.switch_main);
        switchMain.setVisibility(View.GONE);
        adapter = new CategorysAdapter();
        lvCategoryInfo.setAdapter(adapter);
        lvCategoryInfo.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                CategoryInfo categoryInfo = categoryInfos.get(groupPosition);
                // A group with children only expands or collapses; only a group without children
                // opens the video list directly.
                if (!categoryInfo.isHasChildren()) {
                    int categoryId = categoryInfo.getCategoryId();
                    String name = categoryInfo.getName();
                    // The last argument is the id of the first group in the list, not of the
                    // tapped group.
                    VideoListActivity.actionLaunch(categoryId, name, VideoCategoryInfoActivity.this, videoIndex(), categoryInfos.get(0).getCategoryId());
                }
                // Returning false leaves the list's default expand and collapse handling in place.
                return false;
            }
        });
        lvCategoryInfo.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                CategoryInfo child = categoryInfos.get(groupPosition).getChildren().get(childPosition);
                int categoryId = child.getCategoryId();
                String name = child.getName();
                // Same launch as for a leaf group, with the tapped child's id and name.
                VideoListActivity.actionLaunch(categoryId, name, VideoCategoryInfoActivity.this, videoIndex(), categoryInfos.get(0).getCategoryId());
                return false;
            }
        });

        freeButton = (Button)findViewById(R.id.freeButton);
    }

    private Button freeButton;
    /**
     * Returns early when the activity is destroyed, the list is empty or the first category has no
     * demo id. Otherwise it hides the button and picks an auth call by index: "10" uses
     * getVideoAuth10, "11" to "13" use getVideoAuthMore with the index, and any other value uses
     * getVideoAuth.
     */
    private void updateMenu() {
        // Set in onDestroy, so a worker thread that finishes after the screen closes does not
        // touch its views.
        if (recycled) {
            return;
        }

        if (categoryInfos.size() == 0) {
            return;
        }

        CategoryInfo categoryInfo = categoryInfos.get(0);
        int categoryId = categoryInfo.getCategoryId();
        final String freeId = getFreeId(categoryId);
        if (TextUtils.isEmpty(freeId)) {
            return;
        }

        // Hidden before the asynchronous check, so the button only appears once a callback reports
        // AUTH.NO.
        freeButton.setVisibility(View.GONE);
        // 视频免费
        Subject sub = MainApplication.getInstance().getCurrentSubject();
        if ("10".equals(videoIndex())) {
            MainApplication.getInstance().getVideoAuth10(sub.getId(), new MainApplication.AuthCallback() {
                @Override
                public void callback(MainApplication.AUTH auth) {
                    if (auth == MainApplication.AUTH.NO) {
                        setFreeButtonVisible(freeId);
                    }
                }
            });
        } else if ("11".equals(videoIndex()) || "12".equals(videoIndex()) || "13".equals(videoIndex())) {
            MainApplication.getInstance().getVideoAuthMore(sub.getId(), videoIndex(), new MainApplication.AuthCallback() {
                @Override
                public void callback(MainApplication.AUTH auth) {
                    if (auth == MainApplication.AUTH.NO) {
                        setFreeButtonVisible(freeId);
                    }
                }
            });
        } else {
            MainApplication.getInstance().getVideoAuth(sub.getId(), new MainApplication.AuthCallback() {
                @Override
                public void callback(MainApplication.AUTH auth) {
                    if (auth == MainApplication.AUTH.NO) {
                        setFreeButtonVisible(freeId);
                    }
                }
            });
        }
    }

    /**
     * Shows the button and binds a click that plays the demo video through VideoPlayActivity; the
     * id is captured per call, so each call replaces the previous listener.
     */
    private void setFreeButtonVisible(final String freeId) {
        freeButton.setVisibility(View.VISIBLE);
        freeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(freeId)) {
                    return;
                }
                VideoPlayActivity.actionLaunch(VideoCategoryInfoActivity.this, freeId, true);
            }
        });
    }

    /**
     * The query has limit 0, 1, so the loop sees at most one row, the first by ord. It returns
     * that row's third selected column, appVideoDemo, or null when there is no database, no row or
     * the query throws.
     */
    private String getFreeId(int videoCategoryId) {
        String videoDemoId = null;
        String sql = "select name, appVideo, appVideoDemo from " + DatabaseUtil.CateList() + " where cateId = %d order by ord limit 0, 1";
        Database db = MainApplication.getDb();
        if (db == null) {
            return null;
        }
        TableResult tableResult = null;
        try {
            // The category id is written into the SQL text with %d.
            tableResult = db.get_table(String.format(Locale.getDefault(), sql, videoCategoryId));
            if (tableResult != null) {
                for (String[] row : tableResult.rows) {
                    videoDemoId = row[2];
                }
            }
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing in finally releases the rows on both the normal and the exception path.
            if (tableResult != null) {
                tableResult.clear();
            }
        }
        return videoDemoId;
    }

    private boolean recycled = false;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycled = true;
    }

    /**
     * Stack of entered categories with the current one on top; doBack titles the screen from the
     * entry below the popped one.
     */
    private Stack<CategoryInfo> parent = new Stack<>();
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through doBack, so the category stack unwinds before the
        // activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void doBack(boolean fromTitleBar) {
        // Example: with stack [A, B], B is popped, the title becomes A's name and the list reloads
        // the categories whose faId is B's pId. With [A], A is popped, the title resets and A's
        // siblings reload.
        if (!parent.isEmpty()) {
            CategoryInfo pop = parent.pop();
            if (!parent.isEmpty()) {
                tvTitle.setText(parent.get(parent.size() - 1).getName());
            } else {
                tvTitle.setText(getString(R.string.home_item_video));
            }
            updateData(pop.getpId());
        } else {
            super.doBack(fromTitleBar);
        }
    }

    /**
     * Filled on the worker thread and copied into categoryInfos on the UI thread. It is cleared at
     * the start of each updateData call.
     */
    private List<CategoryInfo> tmpData = new ArrayList<>();
    private void updateData(final int pId) {
        tmpData.clear();
        // The progress dialog is dismissed on every path of the worker thread below.
        showProgress("正在加载数据……");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // faId is filled in by String.format, and proType is appended from the intent's
                // index string as it stands.
                String sql = "select * from " + DatabaseUtil.Cate() + " where faId = %d and proType = " + videoIndex() + " order by ord, cateId";
                Database db = MainApplication.getDb();
                // Without a database only the dialog is dismissed; the list keeps its previous
                // contents.
                if (db == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });
                    return;
                }
                TableResult tableResult = null;
                try {
                    tableResult = db.get_table(String.format(Locale.getDefault(), sql, pId));
                    if (tableResult != null) {
                        for (String[] row : tableResult.rows) {
                            CategoryInfo categoryInfo = new CategoryInfo();
                            // Relies on select * column order: 0 is the category id, 1 the name, 2
                            // the parent id.
                            categoryInfo.setCategoryId(Integer.valueOf(row[0]));
                            categoryInfo.setName(row[1]);
                            categoryInfo.setpId(Integer.valueOf(row[2]));
                            // hasChild runs its own count query first, and initChildren is run
                            // only when the count is above zero. Children are loaded one level
                            // deep; their own children are not queried.
                            categoryInfo.setHasChildren(hasChild(categoryInfo.getCategoryId()));
                            if (categoryInfo.isHasChildren()) {
                                initChildren(categoryInfo, db);
                            }
                            tmpData.add(categoryInfo);
                        }
                    }
                } catch (SQLite3.Exception e) {
                    e.printStackTrace();
                } finally {
                    if (tableResult != null) {
                        tableResult.clear();
                    }
                }
                // Posted even after a caught query exception, so the dialog closes and whatever
                // rows were read before the failure are shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        // adapter is assigned in onCreate, so this only skips the update if that
                        // has not happened.
                        if (adapter != null) {
                            categoryInfos.clear();
                            categoryInfos.addAll(tmpData);
                            adapter.notifyDataSetChanged();
                            // Called after the list is replaced, so it reads the new first
                            // category.
                            updateMenu();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Appends every row whose faId equals the given category's id to that category's children, in
     * ord then cateId order, using the caller's database handle and the same column layout as
     * updateData.
     */
    private void initChildren(CategoryInfo categoryInfo, Database db) {
        String sql = "select * from " + DatabaseUtil.Cate() + " where faId = %d and proType = " + videoIndex() + " order by ord, cateId";
        TableResult tableResult = null;
        try {
            tableResult = db.get_table(String.format(Locale.getDefault(), sql, categoryInfo.getCategoryId()));
            if (tableResult != null) {
                for (String[] row : tableResult.rows) {
                    CategoryInfo child = new CategoryInfo();
                    child.setCategoryId(Integer.valueOf(row[0]));
                    child.setName(row[1]);
                    child.setpId(Integer.valueOf(row[2]));
                    categoryInfo.getChildren().add(child);
                }
            }
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        } finally {
            if (tableResult != null) {
                tableResult.clear();
            }
        }

    }


    /**
     * Counts the rows whose faId matches under the current proType and returns true when that
     * count is above zero. It returns false when there is no database or the query throws.
     */
    private boolean hasChild(int categoryId) {
        Database db = MainApplication.getDb();
        if (db == null) {
            return false;
        }
        String sql = "select count(*) from " + DatabaseUtil.Cate() + " where faId = %d  and proType = " + videoIndex();
        TableResult tableResult = null;
        boolean hasChild = false;
        try {
            tableResult = db.get_table(String.format(Locale.getDefault(), sql, categoryId));
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        } finally {
            // The count is read in finally; after an exception tableResult stays null, so hasChild
            // keeps false.
            if (tableResult != null && tableResult.rows.size() > 0) {
                String[] row = tableResult.rows.get(0);
                Integer categoryCount = Integer.valueOf(row[0]);
                hasChild = categoryCount > 0;
                tableResult.clear();
            }
        }
        return hasChild;
    }


    /**
     * Reads categoryInfos directly: groups are the top-level categories, and children come from
     * each group's getChildren list.
     */
    class CategorysAdapter extends BaseExpandableListAdapter {



        @Override
        public int getGroupCount() {
            return categoryInfos.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return categoryInfos.get(groupPosition).getChildren().size();
        }

        @Override
        public CategoryInfo getGroup(int groupPosition) {
            return categoryInfos.get(groupPosition);
        }

        @Override
        public CategoryInfo getChild(int groupPosition, int childPosition) {
            return categoryInfos.get(groupPosition).getChildren().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Encodes both positions, e.g. group 2, child 5 gives 205. Ids stay distinct only
            // while a group has fewer than 100 children.
            return groupPosition * 100 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolderGroup holder;
            if (convertView == null) {
                // Inflated with a null parent; rows are reused through the holder kept in the
                // view's tag.
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_category_layout_group, null);
                holder = new ViewHolderGroup();
                holder.ibtnTika = (ImageButton) convertView.findViewById(R.id.ibtn_tika);
                // Keeping the image button out of focus lets taps on the row reach the list's
                // group and child listeners.
                holder.ibtnTika.setFocusable(false);
                holder.ibtnTika.setFocusableInTouchMode(false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderGroup) convertView.getTag();
            }
            CategoryInfo categoryInfo = getGroup(groupPosition);
            // The category is attached to the button's tag, but the button is hidden just below.
            holder.ibtnTika.setTag(getGroup(groupPosition));
            holder.ibtnTika.setVisibility(View.GONE);
            holder.tvCount.setVisibility(View.GONE);
            holder.tvName.setText(categoryInfo.getName());
            // Leaf groups show a right arrow, since tapping them navigates; parent groups show up
            // or down according to their current expansion.
            if (!categoryInfo.isHasChildren()) {
                holder.arrow.setImageResource(R.drawable.ic_arrow_right);
            } else {
                // 根据分组的展开状态来设置ArrowImageView显示的状态
                if (lvCategoryInfo.isGroupExpanded(groupPosition)) {
                    holder.arrow.setImageResource(R.drawable.arrow_up);
                } else {
                    holder.arrow.setImageResource(R.drawable.arrow_down);
                }
            }
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_category_layout_video_child, null);
                holder = new ViewHolder();
                holder.ibtnTika = (ImageButton) convertView.findViewById(R.id.ibtn_tika);
                holder.ibtnTika.setFocusable(false);
                holder.ibtnTika.setFocusableInTouchMode(false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Same row reuse as getGroupView, without the arrow.
            holder.ibtnTika.setTag(getChild(groupPosition, childPosition));
            holder.ibtnTika.setVisibility(View.GONE);
            holder.tvCount.setVisibility(View.GONE);
            CategoryInfo child = getChild(groupPosition, childPosition);
            holder.tvName.setText(child.getName());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class ViewHolderGroup {
            ImageButton ibtnTika;
            TextView tvName, tvCount;
            ImageView arrow;
        }

        class ViewHolder {
            ImageButton ibtnTika;
            TextView tvName, tvCount;
        }
    }



    /**
     * Read from the intent on each call. Its value picks the auth call in updateMenu and is pasted
     * into each category query's proType filter.
     */
    private String videoIndex() {
        return this.getIntent().getStringExtra("index");
    }

    /**
     * The index string given here becomes the "index" extra that videoIndex reads.
     */
    public static void actionLaunch(Activity activity, String videoCategoryIndex) {
        Intent intent = new Intent(activity, VideoCategoryInfoActivity.class);
        intent.putExtra("index", videoCategoryIndex);
        activity.startActivity(intent);
    }

}
