/*
 * Lists the tags belonging to one point, loading them synchronously from the database during
 * onCreate. It puts an optional description header above the list. Tapping a tag opens PKSActivity
 * for that tag's questions. The adapter reads tagInfos directly, and item clicks subtract the
 * header count so positions map back into that list.
 */
package com.zl.ksassist.activity.point;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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
import com.zl.ksassist.db.QuestionTable;
import com.zl.ksassist.util.EmotionUtilKDT;

import java.util.ArrayList;
import java.util.List;

public class PointInfoActivity extends SecondaryBaseActivity implements
        AdapterView.OnItemClickListener {
    /**
     * pid selects the tags to load, name becomes the title, and desc becomes the optional header
     * text.
     */
    public static void actionLaunch(String pid, Activity act, String name, String desc) {
        Intent it = new Intent(act.getBaseContext(), PointInfoActivity.class);
        it.putExtra("pid", pid);
        it.putExtra("title", name);
        it.putExtra("desc", desc);
        act.startActivity(it);
    }

    private ListView lvCategoryInfo;
    private TagAdapter adapter;
    /**
     * Filled in place by QuestionTable.getTags before the adapter is attached, so no data-change
     * notification is needed.
     */
    private List<TagEntity> tagInfos = new ArrayList<TagEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query runs on the main thread before the layout is set.
        QuestionTable.getTags(MainApplication.getDb(), getIntent().getStringExtra("pid"), tagInfos);
        setContentView(R.layout.activity_point_info);
        initTitleBar(getIntent().getStringExtra("title"));
        lvCategoryInfo = findViewById(R.id.lv_point_tags);
        // The header exists only for a non-empty description, and it shifts every list position by
        // one.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("desc"))) {//存在描述
            TextView header = new TextView(getBaseContext());
            header.setTextSize(18);
            header.setTextColor(Color.BLACK);
            // Adds 2 dp of extra spacing with a multiplier of 1.
            header.setLineSpacing(dp2px(2), 1);
            // The description goes through reGex, is parsed as HTML and flattened to plain text by
            // toString, which drops any HTML styling, and is then passed to createRichText.
            header.setText(EmotionUtilKDT.createRichText(
                    Html.fromHtml(EmotionUtilKDT.reGex(getIntent().getStringExtra("desc"))).toString()));
            lvCategoryInfo.addHeaderView(header);
        }
        adapter = new TagAdapter();
        lvCategoryInfo.setAdapter(adapter);
        lvCategoryInfo.setOnItemClickListener(this);
    }

    /**
     * Backed directly by tagInfos, with each row showing the tag name.
     */
    class TagAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tagInfos.size();
        }

        @Override
        public TagEntity getItem(int position) {
            return tagInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a new row only when no recycled view is offered; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                // Inflating with a null parent means the row root's layout parameters from XML are
                // not applied.
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.point_list_item_layout,
                        null);
                holder = new ViewHolder();
                holder.tvName = convertView.findViewById(R.id.text_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText(getItem(position).gettName());
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // positions below the header count belong to the description header
        int headerCount = lvCategoryInfo.getHeaderViewsCount();
        if (position < headerCount) {
            return;
        }
        // For example, with the header present, position 1 maps to tag index 0; without it,
        // position 0 maps to index 0.
        TagEntity tag = adapter.getItem(position - headerCount);
        // The tag's id and name become the exam's tid and title.
        PKSActivity.actionLaunch(PointInfoActivity.this, tag.gettId(), tag.gettName());
    }
}
