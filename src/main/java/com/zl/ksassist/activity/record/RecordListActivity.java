/*
 * Lists the question categories in which the user has answered questions, and lets the user resume
 * one or erase its record. On create, updateData finds the categories with answered, non-deleted
 * questions. For each one, getCateInfo builds a CategoryInfo with its name and the question number
 * to resume at, kept in categoryInfos. The inner adapter draws that shared list. A tap opens
 * QuestionActivity, and the long-press menu clears the category's history through HistoryTable and
 * removes its row.
 */
package com.zl.ksassist.activity.record;

import SQLite3.Database;
import SQLite3.TableResult;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.bugly.crashreport.BuglyLog;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.category.CategoryInfo;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.db.DatabaseUtil;
import com.zl.ksassist.db.HistoryTable;

import java.util.ArrayList;
import java.util.List;

/**答题记录列表界面*/
public class RecordListActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener{

	private ListView lvCategoryInfo;
	private CategoryInfoAdapter adapter;
	/**
	 * Filled once by updateData before the adapter exists; the adapter, the context menu and
	 * onItemClick all index it by the same position.
	 */
	private List<CategoryInfo> categoryInfos=new ArrayList<CategoryInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateData();
		setContentView(R.layout.activity_practice);
		
		initTitleBar(getString(R.string.record));
		lvCategoryInfo=(ListView) findViewById(R.id.lv_practice);
		adapter=new CategoryInfoAdapter();
		lvCategoryInfo.setAdapter(adapter);
		lvCategoryInfo.setOnItemClickListener(this);
		lvCategoryInfo.setOnCreateContextMenuListener(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The only entry, added with no id; onContextItemSelected treats any selection as delete
		// without checking the item.
		menu.add(ContextMenu.NONE,ContextMenu.NONE,ContextMenu.NONE,"删除记录");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The menu position indexes categoryInfos directly because the adapter reads this same
		// list and getItemId returns the position.
		CategoryInfo cInfo=categoryInfos.get(info.position);
		
		// History is cleared in the database first, then the row is removed and
		// notifyDataSetChanged redraws the list without it.
		HistoryTable.instance.unrecord(MainApplication.getDb(),cInfo.getCategoryId());
		
		categoryInfos.remove(cInfo);
		adapter.notifyDataSetChanged();

		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CategoryInfo cInfo=adapter.getItem(position);
		// The start question is the first unanswered one from HistoryTable, and the count is the
		// resume number from getCateInfo.
		QuestionActivity.actionLaunch(this, 
				cInfo.getCategoryId(), 
				cInfo.getName(), 
				HistoryTable.instance.getFirstUnAnsweredQueId(cInfo.getCategoryId()),
				cInfo.getCount(),"record");
	}
	
	
	/**更新数据*/
	private void updateData(){
		Database db=MainApplication.getDb();
		// Per category, counts non-deleted questions whose userStatus compares above '0' as text;
		// categories with no such question form no group.
		String sql=new StringBuilder("select A.cateId, count(D.queId) from ")
				.append(DatabaseUtil.Cate()).append(" A,")
				.append(DatabaseUtil.CateList()).append(" B,")
				.append(DatabaseUtil.Que()).append(" D ")
				.append(" where D.IsDel <> '1' and A.cateId = B.cateId and B.cateListId = D.cateListId ")
				.append(" and D.userStatus > '0' ")
				.append(" group by A.cateId").toString();
		
		TableResult result=null;
		try {
			result=db.get_table(sql);
		} catch (SQLite3.Exception e) {
			e.printStackTrace();
		}
		if(result != null && result.rows.size() > 0){
			for (String[] row : result.rows) {
				int cateId = Integer.valueOf(row[0]);
				int count = Integer.valueOf(row[1]);
				// getCateInfo returns null when the category has no question rows, and such a
				// category is skipped.
				if(count > 0){
					CategoryInfo cInfo=getCateInfo(cateId);
					if(cInfo!=null){
						categoryInfos.add(cInfo);
					}
				}
			}
			//释放资源
			result.clear();
		}
	}
	
	/**
	 * 获取已答题的统计信息
	 * @param cateId 大类Id
	 */
	private CategoryInfo getCateInfo(int cateId){

		Database db = MainApplication.getDb();
		// Every non-deleted question of one category in study order (sub-list order, sub-list id,
		// question order); the walk below depends on this order.
		String sql=new StringBuilder("select  C.queId, C.userStatus, A.cateName from ")
				.append(DatabaseUtil.Cate()).append(" A,")
						.append(DatabaseUtil.CateList()).append(" B,")
						.append(DatabaseUtil.Que()).append(" C ")
						.append("where  C.IsDel <> '1' and B.[cateListId] = C.[cateListId] ")
						.append(" and B.[cateId] = A.cateId")
						.append(" and A.[cateId] = ").append(cateId).append(" ")
						.append(" order by B.ord, b.cateListId, C.ord").toString();
		
		TableResult result = null;
		try {
			result = db.get_table(sql);
		} catch (SQLite3.Exception e) {
			e.printStackTrace();
			BuglyLog.i(getClass().getName(), "Record List Exception");
		}
		
		CategoryInfo cInfo=null;
		if(result != null){
			
			//最后一道已答题的Id
			int lastFinishedQId = 0;  
			
			String cateName = null;
			
			//已做题数量
			int recordCount = 0;
			
			//最后一行的题目Id
			int finalQId = 0;
			// Stops at the first unanswered row (userStatus 0). Example with statuses 1, 2, 0, 1,
			// 1: rows 0 and 1 are counted, the walk stops at row 2, recordCount is 2 and finalQId
			// stays 0.
			for(int i = 0; i < result.rows.size(); i ++){
				String[] row = result.rows.get(i);
				int userStatus = Integer.valueOf(row[1]);
				
				if(i == 0){
					cateName = row[2];
				}
				if(result.rows.size() - 1 == i){
					// This is set before the break check, so it stays 0 if the walk stops early.
					finalQId = Integer.valueOf(row[0]);
				}
				
				if(userStatus == 0){
					break;
				}
				
				//上一次完成的问题Id
				lastFinishedQId = Integer.valueOf(row[0]);
				recordCount ++;				
			}
			
			if(cateName == null){
				return null;
			}
			//最后已答题不是最后一题时为已答题数加1，否则为1
			int questionCount = (lastFinishedQId != finalQId ? recordCount : 0) + 1;
			
			cInfo=new CategoryInfo();
			cInfo.setCategoryId(cateId);
			cInfo.setName(cateName);
			cInfo.setCount(questionCount);
			
			//释放资源
			result.clear();
		}else{
			BuglyLog.i(getClass().getName(), "Record List No Record");
		}
		
		return cInfo;
	}
	
	
	
	@Override
	protected void onDestroy() {
		categoryInfos.clear();
		super.onDestroy();
	}

	/**适配器*/
	class CategoryInfoAdapter extends BaseAdapter{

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
			if(convertView==null){
				// The tika button is hidden only on newly inflated views; reused views keep it
				// hidden.
				convertView=LayoutInflater.from(getBaseContext()).inflate(R.layout.item_category_layout,null);
				holder=new ViewHolder();
				//隐藏提卡按钮
				convertView.findViewById(R.id.ibtn_tika).setVisibility(View.GONE);
				holder.tvName=(TextView) convertView.findViewById(R.id.tv_name);
				holder.tvCount=(TextView) convertView.findViewById(R.id.tv_count);
				
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			holder.tvName.setText(getItem(position).getName());
			
			// Every listed row has a count of at least 1 from getCateInfo, formatted into
			// record_question_count.
			if(getItem(position).getCount()>0){
				holder.tvCount.setVisibility(View.VISIBLE);
				holder.tvCount.setText(getString(R.string.record_question_count,getItem(position).getCount()));
			}else{
				holder.tvCount.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		class ViewHolder{
			TextView tvName;
			TextView tvCount;
		}
		
	}
	
}
