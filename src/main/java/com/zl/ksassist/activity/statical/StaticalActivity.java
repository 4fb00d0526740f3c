/*
 * Browses the question categories as a tree and shows answer statistics for leaf categories.
 * updateData loads the children of one parent id on a background thread into tmpData, then swaps
 * them into categoryInfos on the UI thread for the adapter to draw. Tapping a category that has
 * children pushes it onto the parent stack and loads its children. The back key or title bar back
 * pops the stack and reloads the level above, and leaves the screen only once the stack is empty.
 * For each leaf, the worker also counts its questions, those with a user status above zero and
 * those with status three.
 */
package com.zl.ksassist.activity.statical;

import SQLite3.Database;
import SQLite3.TableResult;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.category.CategoryInfo;
import com.zl.ksassist.db.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class StaticalActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener {

    private ListView lvCategoryInfo;
    private List<CategoryInfo> categoryInfos = new ArrayList<CategoryInfo>();
    private CategoryInfoAdapter adapter;
    /**
     * Path from the top level to the current level: the top of the stack is the category whose
     * children are listed. An empty stack means the top level is shown.
     */
    private Stack<CategoryInfo> parent = new Stack<CategoryInfo>();
    /**
     * Written by the worker thread and copied into categoryInfos on the UI thread, so the
     * adapter's list changes only on the UI thread.
     */
    private List<CategoryInfo> tmpData = new ArrayList<CategoryInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statial);
        initTitleBar(getString(R.string.statical));

        lvCategoryInfo = (ListView) findViewById(R.id.lv_statical);
        adapter = new CategoryInfoAdapter();
        lvCategoryInfo.setAdapter(adapter);
        lvCategoryInfo.setOnItemClickListener(this);

        // Top-level categories are the rows whose faId is 0.
        updateData(0);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryInfo info = adapter.getItem(position);
        // Leaf categories are not opened, so a tap on one does nothing.
        if (info.isHasChildren()) {
            this.parent.push(info);
            tvTitle.setText(info.getName());
            try {
                updateData(info.getCategoryId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so it steps up one level instead of closing the activity
        // at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Example: after opening A and then B, the stack is [A, B] and B's children are shown. Back
     * pops B, sets the title to A's name and reloads the children of B's parent id, which is A's
     * list.
     */
    @Override
    protected void doBack(boolean fromTitleBar) {
        if (!this.parent.isEmpty()) {
            CategoryInfo info = this.parent.pop();
            if (!this.parent.isEmpty()) {
                tvTitle.setText(this.parent.get(this.parent.size() -1 ).getName());
            } else {
                tvTitle.setText(getString(R.string.statical));
            }
            try {
                updateData(info.getpId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.doBack(fromTitleBar);
        }
    }

    private void updateData(final int pId) {
        // Cleared on the calling thread before the worker starts, so each load begins from an
        // empty buffer.
        tmpData.clear();
        // The UI runnable dismisses this dialog at the end of the worker.
        showProgress("正在加载数据……");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Database db = MainApplication.getDb();
                // Rows are read by position: row[0] is the id, row[1] the name and row[2] the parent id.
                // Because of select *, this relies on the table's column order.
                String sql = "select * from " +  DatabaseUtil.Cate() + " where faId = %d order by ord,cateId";
                TableResult result = null;
                try {
                    result = db.get_table(String.format(Locale.getDefault(), sql, pId));
                    if (result != null) {
                        for (String[] row: result.rows) {
                            CategoryInfo info = new CategoryInfo();
                            info.setCategoryId(Integer.valueOf(row[0]));
                            info.setName(row[1]);
                            info.setpId(Integer.valueOf(row[2]));
                            // Runs one count query per row to decide whether the row can be
                            // opened, which also decides whether statistics are gathered for it.
                            info.setHasChildren(hasChild(info.getCategoryId()));
                            if (!info.isHasChildren()) {
                                // Total questions in this category, joined through the category
                                // list table by cateListId.
                                String countSql = "select count(A.queId) from " + DatabaseUtil.Que() + " A," + DatabaseUtil.Cate() + " B," + DatabaseUtil.CateList() + " C  where B.cateId = C.cateId and C.cateListId = A.cateListId and  B.cateId = %d";
                                TableResult countResult = MainApplication.getDb().get_table(String.format(countSql, info.getCategoryId()));
                                if (countResult != null) {
                                    // The count is read from the first column of the first row; a
                                    // null there leaves the count unset.
                                    if (countResult.rows.get(0)[0] != null) {
                                        info.setCount(Integer.valueOf(countResult.rows.get(0)[0]));
                                        countResult.clear();
                                    }
                                }
                                initStaticalInfo(info);

                            }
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
                // Also runs after a caught database error, so the dialog is dismissed and the list
                // shows the rows read before the error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (adapter != null) {
                            categoryInfos.clear();
                            categoryInfos.addAll(tmpData);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sets progress to the number of the leaf's questions whose userStatus compares above '0'.
     * When that is positive, it also sets rightCount to those whose userStatus is '3'. A failed
     * query is logged and leaves its field as it was, and each TableResult is cleared after
     * reading.
     */
    private void initStaticalInfo(CategoryInfo info) {
        String sql = "select count(C.queId) from "
                + " " + DatabaseUtil.CateList() + " A, "
                + DatabaseUtil.Que() + " C ,"
                + DatabaseUtil.Cate() + " D"
                + " where A.cateListId = C.cateListId and A.cateId = D.cateId and D.cateId = %d and C.userStatus > '0'";
        TableResult result = null;
        TableResult rightResult = null;

        try {
            result = MainApplication.getDb().get_table(String.format(sql, info.getCategoryId()));
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        if (result != null && result.rows.size() > 0) {
            if (result.rows.get(0)[0] != null) {
                info.setProgress(Integer.valueOf(result.rows.get(0)[0]));
                // No answered questions means no right answers, so the second query is skipped.
                if (info.getProgress() > 0) {
                    sql = "select count(C.queId) from "
                            + " " + DatabaseUtil.CateList() + " A, "
                            + DatabaseUtil.Que() + " C ,"
                            + DatabaseUtil.Cate() + " D"
                            + " where A.cateListId = C.cateListId and A.cateId = D.cateId and D.cateId = %d and C.userStatus = '3'";
                    try {
                        rightResult = MainApplication.getDb().get_table(String.format(sql, info.getCategoryId()));
                    } catch (SQLite3.Exception e) {
                        e.printStackTrace();
                    }
                    if (rightResult != null && result.rows.size() > 0) {
                        if (rightResult.rows.get(0)[0] != null) {
                            info.setRightCount(Integer.valueOf(rightResult.rows.get(0)[0]));
                        }
                        rightResult.clear();
                    }
                }
            }
            result.clear();
        }
    }

    /**
     * Returns true when at least one category has this id as its faId; a failed or empty query
     * gives false.
     */
    private boolean hasChild(int categoryId) {
        Database db = MainApplication.getDb();
        String sql = "select count(*) from " +   DatabaseUtil.Cate() + " where faId = %d";
        TableResult result = null;
        boolean hasChild = false;
        try {
            result = db.get_table(String.format(Locale.getDefault(), sql, categoryId));
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        if (result != null && result.rows.size() > 0) {
            if (result.rows.get(0)[0] != null) {
                int count = Integer.valueOf(result.rows.get(0)[0]);
                if (count > 0) {
                    hasChild = true;
                }
            }
            result.clear();
        }
        return hasChild;
    }

    /**
     * Draws categoryInfos, which only the UI runnable in updateData replaces.
     */
    class CategoryInfoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return categoryInfos.size();
        }

        @Override
        public CategoryInfo getItem(int position) {
            return categoryInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_statical, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.table = (TableLayout) convertView.findViewById(R.id.table);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
                holder.tvProgress = (TextView) convertView.findViewById(R.id.tv_record_count);
                holder.tvProgressRate = (TextView) convertView.findViewById(R.id.tv_record_radio);
                holder.tvRight = (TextView) convertView.findViewById(R.id.tv_right);
                holder.tvRightRate = (TextView) convertView.findViewById(R.id.tv_right_radio);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText(getItem(position).getName());
            // Parent categories show only their name, because the statistics table is for leaves.
            if (getItem(position).isHasChildren()) {
                holder.table.setVisibility(View.GONE);
            } else {
                holder.table.setVisibility(View.VISIBLE);
            }
            holder.tvCount.setText("" + getItem(position).getCount());
            holder.tvProgress.setText("" + getItem(position).getProgress());
            // Shown as fractions, not percentages: 12 answered of 40 gives "12/40", and 9 right of
            // those 12 gives "9/12".
            holder.tvProgressRate.setText(getItem(position).getProgress() + "/" + getItem(position).getCount());
            holder.tvRight.setText("" + getItem(position).getRightCount());
            holder.tvRightRate.setText(getItem(position).getRightCount() + "/" + getItem(position).getProgress());
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            TableLayout table;
            TextView tvCount;
            TextView tvProgress;
            TextView tvProgressRate;
            TextView tvRight;
            TextView tvRightRate;
        }

    }
}
