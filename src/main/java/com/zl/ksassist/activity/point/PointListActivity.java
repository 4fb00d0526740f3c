/*
 * Browses the exam-point tree one level at a time in a single list. Tapping a point that has
 * children pushes it onto the parent stack, retitles the bar and reloads the list with those
 * children; tapping a leaf opens PointInfoActivity instead. The back key and the title-bar back
 * both go through doBack, which pops one level and reloads the list that contained the popped
 * point. The activity only closes once the stack is empty. The points list is shared with
 * PointAdapter, so it is refilled in place and then the adapter is notified.
 */
package com.zl.ksassist.activity.point;

import android.os.Bundle;
import android.view.KeyEvent;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 考点树（kTree）：有下级的考点在本页展开，返回键回到上一层；末级考点打开 PointInfoActivity。
 */
public class PointListActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Read directly by PointAdapter, so this list must stay the same instance and only be cleared
     * and refilled.
     */
    private final List<PointEntity> points = new ArrayList<>();
    /** 已展开的考点，栈顶是当前列出的这一层的上级；空栈为顶层 */
    private final Stack<PointEntity> parent = new Stack<>();
    private PointAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);
        initTitleBar(getString(R.string.point_list));
        ListView lvPoints = (ListView) findViewById(R.id.lv_practice);
        adapter = new PointAdapter();
        lvPoints.setAdapter(adapter);
        lvPoints.setOnItemClickListener(this);
        // The top level is the list for parent id "0", which matches the stack starting out empty.
        updateData("0");
    }

    /**
     * Refills the shared list in place for the given parent id. Without notifyDataSetChanged, the
     * ListView would keep drawing the old rows.
     */
    private void updateData(String pId) {
        points.clear();
        QuestionTable.getPoints(MainApplication.getDb(), pId, points);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        PointEntity point = points.get(position);
        // Every tap runs a child-count query to choose between drilling down and opening the
        // detail page.
        if (QuestionTable.hasPointChild(MainApplication.getDb(), point.getId())) {
            parent.push(point);
            tvTitle.setText(point.getName());
            updateData(point.getId());
        } else {
            PointInfoActivity.actionLaunch(point.getId(), this, point.getName(), point.getDesc());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that it steps up one tree level instead of finishing the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void doBack(boolean fromTitleBar) {
        if (parent.isEmpty()) {
            super.doBack(fromTitleBar);
            return;
        }
        PointEntity point = parent.pop();
        // After the pop, the new stack top is the parent of the level about to be shown, so its
        // name becomes the title. An empty stack means the top level and the default title.
        tvTitle.setText(parent.isEmpty() ? getString(R.string.point_list) : parent.peek().getName());
        // Reloading by the popped point's pId shows the level that held it. For example, popping a
        // point whose pId is "0" returns to the top list.
        updateData(point.getpId());
    }

    class PointAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return points.size();
        }

        @Override
        public PointEntity getItem(int position) {
            return points.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.point_list_item_layout, null);
            }
            ((TextView) convertView.findViewById(R.id.text_name)).setText(getItem(position).getName());
            return convertView;
        }
    }
}
