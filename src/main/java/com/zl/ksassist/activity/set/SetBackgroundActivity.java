/*
 * Lets the user pick one of five answer-screen background colours from a grid. The parallel arrays
 * bg, textColor and iconName are indexed by the same grid position, so they must keep equal length
 * and matching order. getData sizes data_list from bg, and the adapter takes its count from
 * data_list and its colours and labels straight from the arrays. Tapping a cell saves that
 * position's background and text colour resource ids to the "config" preferences and closes the
 * screen.
 */
package com.zl.ksassist.activity.set;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetBackgroundActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener {

    private GridView gview;
    private BackgroundAdapter sim_adapter;
    private List<Map<String,Object>> data_list;
    /**
     * These are colour resource ids, not resolved colour values, and the ids are what gets saved.
     */
    private int[ ] bg = {R.color.bg_parchment, R.color.bg_chinese_lnk, R.color.bg_dark_blue,R.color.bg_green,R.color.bg_yellow};
    private int[ ] textColor = {R.color.text_parchment, R.color.text_chinese_lnk, R.color.text_dark_blue,R.color.text_green,R.color.text_yellow};
    private String[] iconName = { "羊皮纸背景", "淡绿水墨背景", "暗蓝色背景", "淡绿色背景", "淡黄色背景" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_background);
        initTitleBar("背景设置");

        gview = (GridView) findViewById(R.id.gview);
        data_list = new ArrayList<Map<String, Object>>();
        getData();
        sim_adapter = new BackgroundAdapter();
        gview.setAdapter(sim_adapter);
        gview.setOnItemClickListener(this);
    }

    /**
     * 获取数据
     */
    public List<Map<String,Object>> getData(){
        // Appends one map per entry of bg, so a second call would duplicate every row; onCreate
        // calls it once.
        for(int i=0;i<bg.length;i++){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", bg[i]);
            map.put("text", iconName[i]);
            data_list.add(map);
        }
        return data_list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Example: position 2 saves R.color.bg_dark_blue under "background" and
        // R.color.text_dark_blue under "textColor".
        int imgId = bg[position];
        int textColors = textColor[position];
        getSharedPreferences("config", MODE_PRIVATE).edit().putInt("background", imgId).commit();
        getSharedPreferences("config", MODE_PRIVATE).edit().putInt("textColor", textColors).commit();
        Toast.makeText(getBaseContext(),"答题背景设置完成！", Toast.LENGTH_SHORT).show();
        this.finish();
    }

    class BackgroundAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Equals bg.length once getData has run.
            return data_list.size();
        }

        @Override
        public Object getItem(int position) {
            return  null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled cell keeps its holder in its tag, so views are looked up only when a cell
            // is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_grid, null);
                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.image);
                holder.tv = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Resolves the colour resource to a colour value to fill the swatch.
            holder.img.setBackgroundColor(getResources().getColor(bg[position]));
            holder.tv.setText(iconName[position]);
            return convertView;
        }
        class ViewHolder {
            ImageView img;
            TextView tv;
        }

    }
}
