/*
 * Shows categories as a drill-down list. It starts with categories whose name contains the search
 * text from the intent. Tapping a category that has children lists those children, and tapping a
 * leaf opens its questions. The stack parent records the path of opened categories, and doBack
 * pops it to step back up or, when it is empty, leaves the screen. Each load runs on a worker
 * thread into tmpData, asks hasChild and getQueCount for every row, then swaps the rows into
 * categoryInfos on the UI thread for the adapter.
 */
package com.zl.ksassist.activity.search;

import SQLite3.Database;
import SQLite3.TableResult;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.category.CategoryInfo;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.activity.question.card.CardActivity;
import com.zl.ksassist.db.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class SearchCategoryActivity extends SecondaryBaseActivity implements
        AdapterView.OnItemClickListener
{
    private ListView lvCategoryInfo;
    private CategoryInfoAdapter adapter;
    /**
     * Backing list of the adapter; it is only changed on the UI thread.
     */
    private List<CategoryInfo> categoryInfos = new ArrayList<CategoryInfo>();
    /**
     * Path of categories opened from the search results, with the one shown on top; empty means
     * the search results are shown.
     */
    private Stack<CategoryInfo> parent = new Stack<CategoryInfo>();
    /**
     * Buffer filled on the worker thread before it is copied into categoryInfos.
     */
    private List<CategoryInfo> tmpData = new ArrayList<CategoryInfo>();

    public static void actionLaunch(Activity from, String condition)
    {
        from.startActivity(new Intent(from.getBaseContext(), SearchCategoryActivity.class).putExtra(
                "condition", condition));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);

        initTitleBar(getString(R.string.search_category));
        lvCategoryInfo = (ListView) findViewById(R.id.lv_practice);
        adapter = new CategoryInfoAdapter();
        lvCategoryInfo.setAdapter(adapter);
        lvCategoryInfo.setOnItemClickListener(this);
        // -1 selects the name search instead of a parent id.
        updateData(-1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        CategoryInfo categoryInfo = adapter.getItem(position);

        if (categoryInfo.isHasChildren())
        {
            // Pushed before loading so doBack can later pop it and restore the previous level.
            this.parent.push(categoryInfo);
            tvTitle.setText(categoryInfo.getName());
            try
            {
                updateData(categoryInfo.getCategoryId());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            QuestionActivity.actionLaunch(this, categoryInfo.getCategoryId(),
                    categoryInfo.getName(), 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key goes to doBack, so it walks up the category path before leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            doBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void doBack(boolean fromTitleBar)
    {
        if (!parent.isEmpty())
        {
            // Pops the category being shown. With the path [A, B], back pops B, titles the list A
            // and reloads the children of B's parent id, which is A's id. Popping the last entry
            // returns to the search results.
            CategoryInfo categoryInfo = parent.pop();
            if (!parent.isEmpty())
            {
                tvTitle.setText(parent.get(parent.size() - 1).getName());
                updateData(categoryInfo.getpId());
            }
            else
            {
                tvTitle.setText(getString(R.string.search_category));
                updateData(-1);
            }
        }
        else
        {
            super.doBack(fromTitleBar);
        }
    }

    /**
     * Loads one level: pId -1 runs the name search over the category table, and any other value
     * lists the rows whose faId equals pId. tmpData is cleared here on the calling thread and
     * filled on a new thread.
     */
    private void updateData(final int pId)
    {
        tmpData.clear();

        showProgress("正在加载数据……");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Database db = MainApplication.getDb();
                // escape single quotes so the search text stays inside the string literal
                String condition =
                        String.valueOf(getIntent().getStringExtra("condition")).replace("'", "''");
                // The search text is placed between % wildcards, so any name containing it
                // anywhere matches; a missing extra becomes the text null through String.valueOf.
                String
                        sql =
                                pId == -1 ? "select * from " + DatabaseUtil.Cate()
                                        + " where cateName like '%"
                                        + condition + "%'"
                                        : "select * from " + DatabaseUtil.Cate()
                                                + " where faId = " + pId;
                TableResult rt = null;
                try
                {
                    rt = db.get_table(sql);
                }
                catch (SQLite3.Exception e)
                {
                    e.printStackTrace();
                }
                // A failed query leaves rt null, and the list is then shown empty.
                if (rt != null)
                {
                    CategoryInfo categoryInfo;
                    // Columns are read by position: 0 is the category id, 1 the name and 2 the
                    // parent id, so the table's column order has to stay that way.
                    for (String[] rs : rt.rows)
                    {
                        categoryInfo = new CategoryInfo();
                        categoryInfo.setCategoryId(Integer.valueOf(rs[0]));
                        categoryInfo.setName(rs[1]);
                        categoryInfo.setpId(Integer.valueOf(rs[2]));
                        // Each row costs two more queries, one to test for children and one to
                        // count questions.
                        categoryInfo.setHasChildren(hasChild(categoryInfo.getCategoryId()));
                        categoryInfo.setCount(getQueCount(db, categoryInfo.getCategoryId()));
                        tmpData.add(categoryInfo);
                    }
                    rt.clear();
                }
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismissProgress();
                        if (adapter != null)
                        {
                            // The adapter's list is swapped and notified on the UI thread, so the
                            // ListView never sees it half filled.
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
     * Counts the questions of one category by joining the category, category-list and question
     * tables on cateId and cateListId. The count is returned only for categories without children,
     * so parents get 0. Failed queries and unparsable counts also give 0.
     */
    private int getQueCount(Database db, int cateId)
    {
        int count = 0;
        // Logs the same SQL that is run below.
        Log.d("sql",
                String.format(
                        Locale.getDefault(),
                        "select count(*),D.cateId from (select A.*,B.*,C.* from "
                                + DatabaseUtil.Cate()
                                + " A, "
                                + DatabaseUtil.CateList()
                                + " B, "
                                + DatabaseUtil.Que()
                                + " C where A.[cateId]= B.cateId and B.[cateListId] = C.[cateListId] ) D where D.cateId = %d",
                        cateId));
        TableResult tableResult = null;
        try
        {
            tableResult = db.get_table(String.format(
                            Locale.getDefault(),
                            "select count(*),D.cateId from (select A.*,B.*,C.* from "
                                    + DatabaseUtil.Cate()
                                    + " A, "
                                    + DatabaseUtil.CateList()
                                    + " B, "
                                    + DatabaseUtil.Que()
                                    + " C where A.[cateId]= B.cateId and B.[cateListId] = C.[cateListId] ) D where D.cateId = %d",
                            cateId));
        }
        catch (SQLite3.Exception e)
        {
            e.printStackTrace();
        }
        if (tableResult != null && tableResult.rows.size() > 0
                && tableResult.rows.get(0)[0] != null)
        {
            if (!hasChild(cateId))
            {
                try
                {
                    count = Integer.valueOf(tableResult.rows.get(0)[0]);
                }
                catch (Exception e1)
                {
                    e1.getStackTrace();
                }
            }
            tableResult.clear();
        }
        return count;
    }

    /**
     * Sums question counts below faId: children that have their own children are summed by
     * recursion, and leaves add the integer in column 5 of their row.
     */
    private int getQuestionCount(SQLiteDatabase db, int faId)
    {
        int count = 0;
        Cursor curCategoryInfo =
                db.rawQuery("select * from " + DatabaseUtil.Cate() + " where faId = ?",
                        new String[] {String.valueOf(faId)});
        if (curCategoryInfo != null)
        {
            if (curCategoryInfo.moveToFirst())
            {
                int cateId;
                do
                {
                    cateId = curCategoryInfo.getInt(0);
                    if (hasChild(cateId))
                    {
                        count += getQuestionCount(db, cateId);
                    }
                    else
                    {
                        try
                        {
                            count += curCategoryInfo.getInt(5);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                while (curCategoryInfo.moveToNext());
            }
        }
        // The cursor is closed only after all rows, including those handled by recursive calls,
        // have been read.
        if (curCategoryInfo != null)
        {
            curCategoryInfo.close();
        }
        return count;
    }

    /**
     * True when at least one category row has cateId as its faId; a failed query or a null count
     * counts as no children.
     */
    private boolean hasChild(int cateId)
    {
        Database db = MainApplication.getDb();
        TableResult tableResult = null;
        try
        {
            tableResult = db.get_table(String.format(
                            Locale.getDefault(),
                            "select count(*) from " + DatabaseUtil.Cate()
                                    + " where faId = %d", cateId));
        }
        catch (SQLite3.Exception e)
        {
            e.printStackTrace();
        }
        boolean hasChild = false;
        if (tableResult != null && tableResult.rows.size() > 0)
        {
            if (tableResult.rows.get(0)[0] != null)
            {
                hasChild = Integer.valueOf(tableResult.rows.get(0)[0]) > 0;
            }
            tableResult.clear();
        }
        return hasChild;
    }

    class CategoryInfoAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return categoryInfos.size();
        }

        @Override
        public CategoryInfo getItem(int pos)
        {
            return categoryInfos.get(pos);
        }

        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are recycled, and the holder caches the child views so findViewById runs once
            // per inflated row.
            if (convertView == null)
            {
                convertView =
                        LayoutInflater.from(getBaseContext()).inflate(
                                R.layout.item_category_layout, null);
                holder = new ViewHolder();
                holder.ibtnTika = (ImageButton) convertView.findViewById(R.id.ibtn_tika);
                // A focusable button inside a list row would keep the row from receiving item
                // clicks, so its focus is turned off.
                holder.ibtnTika.setFocusable(false);
                holder.ibtnTika.setFocusableInTouchMode(false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row's category is stored on the button, so the shared tikaclick listener knows
            // which category was pressed.
            holder.ibtnTika.setTag(getItem(pos));
            // Only leaf categories get the card button; recycled rows must reset both visibility
            // and listener.
            if (getItem(pos).isHasChildren())
            {
                holder.ibtnTika.setVisibility(View.GONE);
                holder.ibtnTika.setOnClickListener(null);
            }
            else
            {
                holder.ibtnTika.setVisibility(View.VISIBLE);
                holder.ibtnTika.setOnClickListener(tikaclick);
            }
            holder.tvName.setText(getItem(pos).getName());

            // getQueCount gives 0 for parents and for leaves with no questions, so those rows hide
            // the count.
            if (getItem(pos).getCount() > 0)
            {
                holder.tvCount.setVisibility(View.VISIBLE);
                holder.tvCount.setText(getString(R.string.total_question_count,
                        getItem(pos).getCount()));
            }
            else
            {
                holder.tvCount.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * One listener for all rows: it reads the category from the button's tag and opens
         * CardActivity with all three flags false.
         */
        private View.OnClickListener tikaclick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CategoryInfo categoryInfo = (CategoryInfo) v.getTag();
                CardActivity.actionLaunch(SearchCategoryActivity.this,
                        categoryInfo.getCategoryId(), categoryInfo.getName(), false, false, false);
            }
        };

        class ViewHolder
        {
            ImageButton ibtnTika;
            TextView tvName;
            TextView tvCount;
        }
    }

}
