/*
 * Lists the categories that hold at least one favourited question, each with its number of
 * favourites, and opens that category's favourites when tapped. onCreate fills the list once, on
 * the calling thread, from a grouped join of categories, category lists and questions, and then
 * runs one count query per row. The adapter reads the same list that onCreate filled, and
 * onDestroy empties it.
 */
package com.zl.ksassist.activity.collect;

import SQLite3.Database;
import SQLite3.TableResult;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.category.CategoryInfo;
import com.zl.ksassist.db.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CollectListActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener {

    private ListView lvCategoryInfo;
    private List<CategoryInfo> categoryInfos = new ArrayList<>();
    private CategoryInfoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the adapter exists; this works because it only fills categoryInfos, which
        // the adapter reads once it is set below.
        updateData();

        setContentView(R.layout.activity_practice);
        initTitleBar(getString(R.string.my_collect));
        lvCategoryInfo = (ListView) findViewById(R.id.lv_practice);

        adapter = new CategoryInfoAdapter();
        lvCategoryInfo.setAdapter(adapter);
        lvCategoryInfo.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryInfo categoryInfo = adapter.getItem(position);
        // The favourite count shown in the row is passed on together with the id and name.
        CollectQuestionActivity.actionLaunch(this, categoryInfo.getCategoryId(), categoryInfo.getName(), categoryInfo.getCount());
    }

    private void updateData() {
        Database db = MainApplication.getDb();

        TableResult result = null;
        // Joins categories to their lists and questions, keeps userFav '1', and groups by cateId,
        // giving one row per category with at least one favourite; column 0 is the id and column 1
        // the name.
        String sql = "select A.cateId ,A.cateName  from  " + DatabaseUtil.Cate() + " A, " + DatabaseUtil.CateList() + " B, " + DatabaseUtil.Que() + " D  where B.cateListId = D.cateListId and A.cateId = B.cateId and D.userFav = '1' group by A.cateId";

        try {
            result = db.get_table(sql);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }

        // A failed query or no favourites leaves the list empty, so the screen shows no rows.
        if (result != null && result.rows.size() > 0) {
            for (String[] row : result.rows) {
                CategoryInfo info = new CategoryInfo();
                info.setCategoryId(Integer.valueOf(row[0]));
                info.setName(row[1]);
                // One extra count query per category, so n categories take n+1 queries in all.
                info.setCount(getQueCount(db, Integer.valueOf(row[0])));
                categoryInfos.add(info);
            }
            result.clear();
        }
    }

    /**
     * categoryId is matched against A.cateId. A failed query or a null cell leaves
     * the count at 0.
     */
    private int getQueCount(Database db, int categoryId) {
        int count = 0;
        TableResult result = null;
        // The same join as the list query, narrowed to one category, counting every favourite row
        // found there.
        String sql = "select count(*)  from  " + DatabaseUtil.Cate() + " A," + DatabaseUtil.CateList() + " B," + DatabaseUtil.Que() + " D  where B.cateListId = D.cateListId and A.cateId = B.cateId and D.userFav = '1' and A.cateId = %d";

        try {
            result = db.get_table(String.format(Locale.getDefault(), sql, categoryId));
            if (result != null && result.rows.size() > 0) {
                if (result.rows.get(0)[0] != null) {
                    count = Integer.valueOf(result.rows.get(0)[0]);
                }
            }
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    @Override
    protected void onDestroy() {
        // Drops the loaded rows so the list does not hold them after the screen is gone.
        categoryInfos.clear();
        super.onDestroy();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_category_layout, null);
                holder = new ViewHolder();

                // The card button is hidden once, at inflation; no row shows it again and the
                // holder keeps no reference to it, so recycled rows stay hidden.
                convertView.findViewById(R.id.ibtn_tika).setVisibility(View.GONE);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText(getItem(position).getName());
            if (getItem(position).getCount() > 0) {
                holder.tvCount.setVisibility(View.VISIBLE);
                holder.tvCount.setText(getString(R.string.total_question_count, getItem(position).getCount()));
            } else {
                holder.tvCount.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            TextView tvCount;
        }
    }
}
