/*
 * Browses a tree of exam categories from the local SQLite database one level at a time, filtered
 * by a product type derived from the launch type. Each load runs on a worker thread. It reads the
 * children of one parent id, marks which of them have children of their own, counts questions for
 * the leaves, and then swaps the result into the list on the UI thread. Tapping a parent pushes it
 * onto a stack and loads its children. Back pops the stack and reloads the level above, leaving
 * the screen only once the stack is empty. Tapping a leaf opens a recite or a practice screen
 * depending on the switch, and a leaf's card button opens a card screen.
 */
package com.zl.ksassist.activity.category;

import SQLite3.Database;
import SQLite3.TableResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.zl.ksassist.activity.kszn.YatiKSActivity;
import com.zl.ksassist.activity.question.ReciteQuestionActivity;
import com.zl.ksassist.activity.question.card.CardActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class YatiCategoryInfoActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Launch type values carried in the "type" extra; getType falls back to TYPE_YATI when the
     * extra is absent.
     */
    public static int TYPE_YATI = 1;
    public static int TYPE_QUANTI = 2;
    public static int TYPE_16 = 16;

    private ListView lvCategoryInfo;
    private Switch switchMain;
    private List<CategoryInfo> categoryInfos = new ArrayList<>();
    private CategoryInfoAdapter adapter;
    /**
     * Path of opened categories from the root down; the top is the level on screen, and an empty
     * stack means the root level (parent id 0) is shown.
     */
    private Stack<CategoryInfo> parent = new Stack<>();
    /**
     * Mirrors the switch and is read only when a leaf is tapped, so toggling it does not reload
     * the list.
     */
    private boolean isRecite = false;
    /**
     * Taken after the type-specific title is set, so returning to the root level restores that
     * title rather than the default one.
     */
    private CharSequence rootTitle;

    /**
     * Of the two extras, only "type" is read by this class; it picks the title, the proType used
     * in every query, and the auth check.
     */
    public static void actionLuanch(Activity context, int hType, int type) {
        Intent comeonIntent = new Intent(context, YatiCategoryInfoActivity.class);
        comeonIntent.putExtra("hType", hType);
        comeonIntent.putExtra("type", type);
        context.startActivity(comeonIntent);
    }

    private int getType() {
        return getIntent().getIntExtra("type", TYPE_YATI);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the root level, whose categories have parent id 0.
        updateData(0);
        setContentView(R.layout.activity_practice);
        initTitleBar("押题试题");
        // The circled-question type takes its title from the app's build flags, checked in this
        // order; TYPE_16 gets its own title, and any other type keeps the default set just above.
        if (getType() == TYPE_QUANTI) {
            String tmpTitle = "";
            if(MainApplication.LK_VERSION()){
                tmpTitle = "考纲圈题";
            }else if(MainApplication.ZHUKAO_VERSION()){
                tmpTitle = "考点圈题";
            }else if("114".equals(MainApplication.getDownloadId())){
                tmpTitle = "密卷";
            }else{
                tmpTitle = "圈题试题";
            }
            initTitleBar(tmpTitle);
        }else if(getType() == TYPE_16){
            initTitleBar("阅焚B卷");
        }
        rootTitle = tvTitle.getText();

        lvCategoryInfo = (ListView) findViewById(R.id.lv_practice);
        switchMain = (Switch) findViewById(R.id.switch_main);

        switchMain.setVisibility(View.VISIBLE);
        switchMain.setOnCheckedChangeListener(this);

        adapter = new CategoryInfoAdapter();
        lvCategoryInfo.setAdapter(adapter);
        lvCategoryInfo.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryInfo categoryInfo = adapter.getItem(position);
        // A parent drills down in place: the stack records it for back, and the title follows the
        // opened category.
        if (categoryInfo.isHasChildren()) {
            this.parent.push(categoryInfo);
            tvTitle.setText(categoryInfo.getName());
            updateData(categoryInfo.getCategoryId());
        } else {
            // A leaf opens recite mode when the switch is on and practice mode otherwise; both are
            // told whether the user holds the entitlement for this product type.
            if (isRecite){
                ReciteQuestionActivity.actionLaunch(this, categoryInfo.getCategoryId(), categoryInfo.getName(), 0, true, hasAuth());
            }else{
                enterKs(categoryInfo);
            }
        }
    }

    private void enterKs(CategoryInfo categoryInfo){
        YatiKSActivity.actionLaunch(this, categoryInfo.getCategoryId(), categoryInfo.getName(), 0, hasAuth(),"");
    }
    /**
     * Each product type reads its own entitlement for the current subject: "4" and "9" need the
     * stored flag to equal "Y", and type 16 has a separate check. Because TYPE_16 maps to proType
     * "16", the first branch never catches it. Any other combination yields false.
     */
    private boolean hasAuth(){
        Subject subject = MainApplication.getInstance().getCurrentSubject();
        if ("4".equals(proType())){
            return "Y".equals(MainApplication.getInstance().getYatiAuth(subject.getId()));
        }else if(getType() == TYPE_16){
            return MainApplication.getInstance().hasGoods16Auth(subject.getId());
        }else if ("9".equals(proType())){
            return "Y".equals(MainApplication.getInstance().getQuantiAuth(subject.getId()));
        }
        return false;
    }

    /**
     * Maps the launch type to the proType value stored in the category table, e.g. TYPE_QUANTI (2)
     * gives "9"; an unknown type falls back to "4", the same as TYPE_YATI.
     */
    private String proType(){
        if (getType() == TYPE_16){
            return "16";
        }else if(getType() == TYPE_YATI){
            return "4";
        }else if(getType() == TYPE_QUANTI){
            return "9";
        }
        return "4";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through doBack so it climbs one level instead of closing the screen;
        // returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void doBack(boolean fromTitleBar) {
        if (!parent.isEmpty()) {
            CategoryInfo info = parent.pop();

            if (!parent.isEmpty()) {
                // The last element is the new top of the stack, i.e. the category whose children
                // are about to be shown.
                tvTitle.setText(parent.get(parent.size() - 1).getName());
            } else {
                tvTitle.setText(rootTitle);
            }
            updateData(info.getpId());
        } else {
            super.doBack(fromTitleBar);
        }
    }


    private List<CategoryInfo> tmpData = new ArrayList<>();
    /**
     * The queries run on a worker thread into a list of this load's own. categoryInfos is changed
     * only on the UI thread, by copying the latest load's list (tmpData) in one step.
     */
    private void updateData(final int pId) {
         final List<CategoryInfo> data = tmpData = new ArrayList<>();
         showProgress("正在加载数据……");
         new Thread(new Runnable() {
             @Override
             public void run() {
                 // pId is filled into %d later, while proType is concatenated as a bare number;
                 // ordering by ord and then cateId keeps rows with equal ord in a stable order.
                 String sql = "select * from " + DatabaseUtil.Cate() + " where faId = %d and proType="+proType()+" order by ord,cateId";
                 Database db = MainApplication.getDb();
                 // Without a database, only the progress indicator is dismissed and the list keeps
                 // its previous rows.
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
                     Log.i("wjd", sql + " pId " + pId);
                     result = db.get_table(String.format(Locale.getDefault(), sql, pId));

                     if (result != null) {
                         // Rows from select * are read by position: columns 0, 1 and 2 are taken
                         // as id, name and parent id, so this depends on the table's column order.
                         for (String[] row : result.rows) {
                             CategoryInfo info = new CategoryInfo();
                             info.setCategoryId(Integer.valueOf(row[0]));
                             info.setName(row[1]);
                             info.setpId(Integer.valueOf(row[2]));

                             // Every row costs one child-count query and each leaf one more
                             // question count, so a level of n rows takes up to 2n+1 queries on
                             // this worker thread.
                             info.setHasChildren(hasChild(info.getCategoryId()));

                             // Parents skip the question count; getView shows a count only when it
                             // is above 0.
                             if (!info.isHasChildren()){
                                 info.setCount(getQueCount(db, info.getCategoryId()));
                             }
                             data.add(info);
                         }
                     }
                 } catch (SQLite3.Exception e) {
                     // Rows added before the failure are still delivered to the list below.
                     e.printStackTrace();
                 } finally {
                     if (result != null) {
                         result.clear();
                     }
                 }

                 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         // A category opened meanwhile started a newer load, which shows its own list.
                         if (data != tmpData) {
                             return;
                         }
                         dismissProgress();
                         if (adapter != null) {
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
     * Counts questions that are linked to the category through its category lists, skipping rows
     * whose IsDel is '1'. A failed query or an empty result gives 0.
     */
    private int getQueCount(Database db, int categoryId) {
        String sql = "select count(C.queId) from " + DatabaseUtil.Cate() + " A, " + DatabaseUtil.CateList() + " B, " + DatabaseUtil.Que() + " C where A.cateId = "+categoryId +" and A.cateId= B.cateId and B.cateListId = C.cateListId  and C.IsDel <> '1'";
        System.out.println("sql:"+sql);
        TableResult result = null;
        int count = 0;
        try {
            result = db.get_table(sql);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        if (result != null && result.rows.size() > 0) {
            count = Integer.valueOf(result.rows.get(0)[0]);
            result.clear();
        }
        System.out.println("2sql:"+sql);
        return count;
    }

    /**
     * Counts direct children with faId equal to the id, with no proType filter, so a child of any
     * product type makes the row a parent. It fetches the database itself; with no database or a
     * failed query, the row is treated as a leaf.
     */
    private boolean hasChild(int categoryId) {
        Database db = MainApplication.getDb();
        if (db == null) {
            return false;
        }
        String sql = "select count(*) from " + DatabaseUtil.Cate() + " where faId = %d";
        TableResult result = null;
        boolean hasChild = false;

        try {
            result = db.get_table(String.format(Locale.getDefault(), sql, categoryId));
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }

        if (result != null && result.rows.size() > 0) {
            hasChild = Integer.valueOf(result.rows.get(0)[0]) > 0;
            result.clear();
        }

        return hasChild;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isRecite = isChecked;
    }

    /**
     * Reads categoryInfos directly, so the list must change only on the UI thread and be followed
     * by notifyDataSetChanged, as updateData does.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_category_layout, null);
                holder = new ViewHolder();

                holder.ibtnTika = (ImageButton) convertView.findViewById(R.id.ibtn_tika);
                // A focusable child inside a ListView row takes the row's clicks, so the button is
                // made non-focusable to let taps elsewhere in the row still reach onItemClick.
                holder.ibtnTika.setFocusable(false);
                holder.ibtnTika.setFocusableInTouchMode(false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The tag carries this row's CategoryInfo so the single shared listener knows which
            // category was tapped; it is reset on every bind because rows are recycled.
            holder.ibtnTika.setTag(getItem(position));
            // Visibility and listener are set in both branches so a recycled row never keeps the
            // previous row's button state.
            if (getItem(position).isHasChildren()) {
                holder.ibtnTika.setVisibility(View.GONE);
                holder.ibtnTika.setOnClickListener(null);
            } else {
                holder.ibtnTika.setVisibility(View.VISIBLE);
                holder.ibtnTika.setOnClickListener(tikaclick);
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

        private View.OnClickListener tikaclick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryInfo info = (CategoryInfo) view.getTag();
                // The three flags tell the card screen which product type is in use; for any
                // launch type exactly one is true, and an unknown type maps to "4".
                CardActivity.actionLaunch(YatiCategoryInfoActivity.this, info.getCategoryId(), info.getName(), "4".equals(proType()),"9".equals(proType()), "16".equals(proType()));
            }
        };

        class ViewHolder {
            ImageButton ibtnTika;
            TextView tvName;
            TextView tvCount;
        }
    }
}
