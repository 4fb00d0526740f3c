/*
 * Lets the user choose the reading text size from the labels in the textsize string array. Each
 * row index maps to a size of 16 + 4 × index, which the click handler stores under "ts" in the
 * "config" preferences. The adapter uses the same mapping to draw each label at its own size and
 * to decide which radio is checked. The confirm button leaves through doFinish().
 */
package com.zl.ksassist.activity.set;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

public class TextSizeActivity extends SecondaryBaseActivity {

    ListView lvTs;
    /**
     * Filled from resources in onCreate before the adapter is created, because getCount reads its
     * length.
     */
    String[] ts = null;
    TSAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textsize);
        initTitleBar("字体大小");

        lvTs = (ListView) findViewById(R.id.lv_ts);
        ts = getResources().getStringArray(R.array.textsize);
        adapter = new TSAdapter();
        lvTs.setAdapter(adapter);
        lvTs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 stores 16 and row 3 stores 28. notifyDataSetChanged redraws every row, so
                // the check moves to the tapped one.
                getSharedPreferences("config", MODE_PRIVATE).edit().putInt("ts", position*4 + 16).commit();
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFinish();
            }
        });
    }

    class TSAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ts.length;
        }

        @Override
        public String getItem(int position) {
            return ts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // New cells are inflated and their holder is cached in the tag; recycled cells reuse
            // that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.radio_item, null);
                holder = new Holder();
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_value);
                holder.radio = (RadioButton) convertView.findViewById(R.id.radio);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.tvContent.setText(ts[position]);
            // Each option is drawn at its own size, in px: sp2px returns the value unchanged.
            holder.tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,sp2px(16 + 4 * position));
            // Inverts the stored mapping: a getTextSize() of 24 gives (24 - 16) / 4 = 2, so only
            // row 2 is checked.
            holder.radio.setChecked((position) == (getTextSize() - 16)/4);
            return convertView;
        }

        class Holder {
            TextView tvContent;
            RadioButton radio;
        }
    }
}
