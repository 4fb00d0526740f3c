/*
 * Lists each category that holds questions with userStatus '2', together with how many there are,
 * and opens ErrorQuestionActivity for the tapped category. updateData fills categoryInfos in
 * onCreate before the adapter is made, so the first draw already shows the data. The inner adapter
 * reads that list by position, and onDestroy empties it.
 */
package com.zl.ksassist.activity.redoerror;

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

/**错题重做分类界面*/
public class RedoErrorListActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener{

	private ListView lvCategoryInfo;
	private CategoryInfoAdapter adapter;
	/**
	 * Its indexes match the adapter positions that onItemClick receives.
	 */
	private List<CategoryInfo> categoryInfos=new ArrayList<CategoryInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateData();
		setContentView(R.layout.activity_practice);
		
		initTitleBar(getString(R.string.error_redo));
		
		lvCategoryInfo=(ListView) findViewById(R.id.lv_practice);
		adapter=new CategoryInfoAdapter();
		lvCategoryInfo.setAdapter(adapter);
		lvCategoryInfo.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CategoryInfo cInfo=adapter.getItem(position);
		// The count passed on is this category's total from the grouped query, sent as the count
		// extra.
		ErrorQuestionActivity.actionLaunch(this, cInfo.getCategoryId(), cInfo.getName(), cInfo.getCount());
	}
	
	//更新数据
	private void updateData(){
		Database db=MainApplication.getDb();
		// Joins category, sub-list and question, then groups by category, so count(A.cateId) is
		// the number of joined question rows with userStatus '2'. Categories with no such question
		// produce no row. Example: three such questions in one category give one row with count 3.
		String sql=new StringBuilder("select A.cateId ,A.cateName ,count(A.cateId) ")
				.append(" from  ").append(DatabaseUtil.Cate()).append(" A,")
				.append(DatabaseUtil.CateList()).append(" B,")
				.append(DatabaseUtil.Que()).append(" D ")
				.append(" where A.cateId = B.cateId and B.cateListId = D.cateListId ")
				.append(" and D.userStatus = '2' group by A.cateId").toString();
		CategoryInfo cInfo;
		TableResult result=null;
		try {
			result=db.get_table(sql);
		} catch (SQLite3.Exception e) {
			e.printStackTrace();
		}
		// Each row's columns are id, name and count, in the order of the select; the result is
		// cleared after copying.
		if(result != null && result.rows.size() > 0){
			for (String[] row : result.rows) {
				cInfo=new CategoryInfo();
				cInfo.setCategoryId(Integer.valueOf(row[0]));
				cInfo.setName(row[1]);
				cInfo.setCount(Integer.valueOf(row[2]));
				categoryInfos.add(cInfo);
			}
			//释放资源
			result.clear();
		}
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
				// The tika button is hidden only on newly inflated views; reused views already
				// have it hidden.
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
			
			// Each row of the grouped query has a count of at least 1, so listed rows show their
			// total through total_question_count.
			if(getItem(position).getCount()>0){
				holder.tvCount.setVisibility(View.VISIBLE);
				holder.tvCount.setText(getString(R.string.total_question_count,getItem(position).getCount()));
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
