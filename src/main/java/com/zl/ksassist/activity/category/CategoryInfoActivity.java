/*
 * Lets the user browse a category tree stored in an SQLite database, one level at a time, in a
 * list. Tapping a folder row pushes it on a stack and reloads the list with its children. Back,
 * from the key or the title bar, pops the stack and reloads the level above, and leaves the screen
 * only once the stack is empty. Tapping a leaf row opens a question screen, and the switch decides
 * which one. Each leaf row's image button opens a card screen, and loads run on a background
 * thread so that only the newest one fills the shared list.
 */
package com.zl.ksassist.activity.category;

import SQLite3.Database;
import SQLite3.TableResult;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.activity.question.ReciteQuestionActivity;
import com.zl.ksassist.activity.question.card.CardActivity;
import com.zl.ksassist.db.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class CategoryInfoActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener,CompoundButton.OnCheckedChangeListener {
    /**
     * Rows the adapter shows. Only the UI thread changes it, and only with the newest load's
     * results.
     */
    private List<CategoryInfo> categoryInfos = new ArrayList<>();

    private ListView lvCategoryInfo;
    private CategoryInfoAdapter adapter;
    /**
     * Folders opened so far, with the current one on top. When it is empty the list shows the root
     * level, whose parent id is 0.
     */
    private Stack<CategoryInfo> parent = new Stack<>();
    private Switch switchMain;
    /**
     * Follows the switch and is read only when a leaf row is tapped, so toggling it does not
     * reload the list.
     */
    private boolean isRecite = false;
    /**
     * The list owned by the newest load. A finished load compares its own list with this one by
     * identity and drops its rows if they differ.
     */
    private List<CategoryInfo> tmpData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The rows reach the UI through runOnUiThread from the worker thread, so they are applied
        // after onCreate returns and the adapter exists by then.
        updateData(0);

        setContentView(R.layout.activity_practice);

        initTitleBar(getString(R.string.categoryInfo));
        lvCategoryInfo = (ListView) findViewById(R.id.lv_practice);
        switchMain = (Switch)findViewById(R.id.switch_main);
        switchMain.setVisibility(View.VISIBLE);
        switchMain.setOnCheckedChangeListener(this);

        adapter = new CategoryInfoAdapter();
        lvCategoryInfo.setAdapter(adapter);
        lvCategoryInfo.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CategoryInfo info = adapter.getItem(position);
        // Folder rows descend into the tree, and their id becomes the parent id (faId) of the next
        // query.
        if (info.isHasChildren()) {
            parent.push(info);
            tvTitle.setText(info.getName());
            updateData(info.getCategoryId());
        } else {
            if (isRecite){
                ReciteQuestionActivity.actionLaunch(this, info.getCategoryId(), info.getName(), 0, false, false);
            }
            else{
                QuestionActivity.actionLaunch(this, info.getCategoryId(), info.getName(), 0);
            }
        }
    }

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
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_category_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.ibtnTika = (ImageButton) view.findViewById(R.id.ibtn_tika);
                // 按钮不获取焦点，列表项仍可点击
                viewHolder.ibtnTika.setFocusable(false);
                viewHolder.ibtnTika.setFocusableInTouchMode(false);

                viewHolder.tvName = (TextView) view.findViewById(R.id.tv_name);
                viewHolder.tvCount = (TextView) view.findViewById(R.id.tv_count);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Rows are recycled, so the button's tag is reset on every bind to the CategoryInfo
            // the shared click listener must open.
            viewHolder.ibtnTika.setTag(getItem(position));
            // The button appears only on leaf rows. Its listener is cleared on folder rows so that
            // a recycled view cannot keep a listener from an earlier leaf.
            if (getItem(position).isHasChildren()) {
                viewHolder.ibtnTika.setVisibility(View.GONE);
                viewHolder.ibtnTika.setOnClickListener(null);
            } else {
                viewHolder.ibtnTika.setVisibility(View.VISIBLE);
                viewHolder.ibtnTika.setOnClickListener(tikaclick);
            }
            viewHolder.tvName.setText(getItem(position).getName());
            // updateData queries the question count only for leaf rows. Any row whose count is not
            // positive hides the count text.
            if (getItem(position).getCount() > 0 ) {
                viewHolder.tvCount.setVisibility(View.VISIBLE);
                viewHolder.tvCount.setText(getString(R.string.total_question_count, getItem(position).getCount()));
            }else{
                viewHolder.tvCount.setVisibility(View.GONE);
            }
            return view;
        }

        class ViewHolder {
            ImageButton ibtnTika;
            TextView tvName;
            TextView tvCount;
        }

        /**
         * One listener serves every row and finds out which row was clicked from the tag set in
         * getView.
         */
        private View.OnClickListener tikaclick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryInfo info = (CategoryInfo) view.getTag();
                CardActivity.actionLaunch(CategoryInfoActivity.this, info.getCategoryId(), info.getName(), false, false, false);
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so that it climbs one folder level instead of closing the
        // screen.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            doBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void doBack(boolean fromTitleBar) {
        // Pops the current folder, shows the new top's name or the default title, and reloads the
        // level that listed the popped folder. For example, with stack [A(id 5, pId 0), B(id 9,
        // pId 5)], back pops B, sets the title to A and loads faId 5.
        if (!parent.isEmpty()) {
            CategoryInfo info = parent.pop();
            if (!parent.isEmpty()) {
                tvTitle.setText(parent.get(parent.size() - 1).getName());
            } else{
                tvTitle.setText(getString(R.string.categoryInfo));
            }
            updateData(info.getpId());
        } else {
            super.doBack(fromTitleBar);
        }
    }

    /**
     * Loads the children of cateId off the UI thread. Each load fills its own list in the
     * background, and categoryInfos, which the adapter reads, is only replaced on the UI thread,
     * by the latest load (tmpData) alone.
     */
    private void updateData(int cateId) {
        // Each call makes a new list and records it in tmpData, so any load still running becomes
        // stale.
        final List<CategoryInfo> data = tmpData = new ArrayList<>();
        showProgress("正在加载数据……");
        new Thread(new Runnable() {
            @Override
            public void run() {

                // %d is filled with cateId. Rows come sorted by ord, and ties are broken by
                // cateId.
                String sql = "select * from " + DatabaseUtil.Cate() + " where faId = %d order by ord,cateId";
                Database db = MainApplication.getDb();
                // Without a database the progress dialog is dismissed and the list shown stays
                // unchanged.
                if (db == null) {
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
                    result = db.get_table(String.format(Locale.getDefault(), sql, cateId));
                    if (result != null) {
                        // Assumes the table's first three columns are the category id, the name
                        // and the parent id, in that order.
                        for (String[] row : result.rows) {
                            CategoryInfo ci = new CategoryInfo();
                            ci.setCategoryId(Integer.valueOf(row[0]));
                            ci.setName(row[1]);
                            ci.setpId(Integer.valueOf(row[2]));
                            // Each row costs one more query for its child count, and each leaf one
                            // more for its question count, all on this worker thread.
                            ci.setHasChildren(hasChild(ci.getCategoryId()));
                            // 只有非文件夹才查询习题数量
                            if (!ci.isHasChildren()){
                                ci.setCount(getQueCount(db,ci.getCategoryId()));
                            }
                            data.add(ci);
                        }
                    }
                } catch (SQLite3.Exception e) {
                    // Rows read before the failure stay in data, so the list still shows that
                    // partial level.
                    e.printStackTrace();
                } finally {
                    if (result != null) {
                        result.clear();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A folder opened meanwhile started a newer load, which shows its own list.
                        if (data != tmpData) {
                            return;
                        }
                        // Only the newest load reaches this point, so a stale load never dismisses
                        // the progress dialog that a newer load is still showing.
                        dismissProgress();
                        if (adapter != null) {
                            // Contents are replaced in place because the adapter reads this same
                            // list object.
                            categoryInfos.clear();
                            categoryInfos.addAll(data);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Counts the questions of one category by joining the category to its lists (CateList) and
     * their questions, skipping questions whose IsDel is '1'. It returns 0 when the query fails or
     * gives no row.
     */
    private int getQueCount(Database db,int categoryId){
        int count = 0;

        String sql = "select count(C.queId) from "+DatabaseUtil.Cate()+" A, "+DatabaseUtil.CateList()+" B, "+DatabaseUtil.Que()+" C where A.cateId = "+categoryId+" and A.cateId= B.cateId and B.cateListId = C.cateListId  and C.IsDel <> '1'";

        System.out.println("sql:"+sql);
        TableResult result = null;
        try {
            result = db.get_table(sql);
        }
        catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        if (result != null && result.rows.size()>0) {
            count = Integer.valueOf(result.rows.get(0) [0]);
            result.clear();
        }
        System.out.println("2sql:"+sql);
        return count;

    }

    /**
     * 根据分类id判断是否有子目录
     *
     * @param cateId 分类id
     * @return true-有   false-无
     */
    private boolean hasChild(int cateId) {
        // Uses the application's database instead of a passed one. A missing database, a failed
        // query or an empty result returns false, so the row is then treated as a leaf.
        Database db = MainApplication.getDb();
        if (db != null) {
            // A category has children when any row names it as its faId.
            String sql = "select count(*) from " + DatabaseUtil.Cate() + " where faId = %d";
            TableResult result = null;
            try {
                result = db.get_table(String.format(Locale.getDefault(), sql, cateId));
            } catch (SQLite3.Exception e) {
                e.printStackTrace();
            }
            if (result != null && result.rows.size() > 0) {
                int count = Integer.valueOf(result.rows.get(0) [0]);
                result.clear();
                return count > 0;
            }
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only records the state, which the next tap on a leaf row reads.
        isRecite = isChecked;
    }
}
