/*
 * Lists exam guide entries. updateData reads every id and title from the ksInfo table into infos
 * before the layout is set, and the adapter shows each title. Tapping a row opens
 * KSZNDetailActivity with that entry's id and title. An empty-list message is shown when nothing
 * was loaded.
 */
package com.zl.ksassist.activity.kszn;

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

import java.util.ArrayList;
import java.util.List;

/**
 * 考试指南
 */
public class KSZNActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener{
	
	private ListView lvCategoryInfo;
	private CategoryInfoAdapter adapter;
	private List<KSInfo> infos = new ArrayList<>();

	private TextView tvEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only fills infos and touches no views, so it can run before setContentView.
		updateData();
		setContentView(R.layout.activity_ksinfo);
		tvEmpty = (TextView) findViewById(R.id.tv_empty);
		initTitleBar(getString(R.string.kszn));
		
		lvCategoryInfo = (ListView) findViewById(R.id.lv_ksinfo);
		adapter = new CategoryInfoAdapter();
		lvCategoryInfo.setAdapter(adapter);
		lvCategoryInfo.setOnItemClickListener(this);
		
		// Checked only once here, because infos is not reloaded later.
		if (infos.isEmpty()) {
			tvEmpty.setVisibility(View.VISIBLE);
		}else {
			tvEmpty.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		KSInfo info = infos.get(position);
		// The detail screen looks up the content by this id and uses the title for its title bar.
		KSZNDetailActivity.actionLaunch(this, info.getId(), info.getTitle());
	}
	
	private void updateData(){
		Database db = MainApplication.getDb();
		TableResult result = null;
		
		try {
			// Catches any Exception, so a missing table or another failure just leaves result null
			// and the list empty.
			result = db.get_table("select InfoID, Title from " + "ksInfo", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(result != null && result.rows.size() > 0){
			String[] t = result.rows.get(0);
			// If the first row's id is null, no rows are added at all, though the result is still
			// cleared.
			if (t[0] != null) {
				for (String[] s : result.rows) {
					KSInfo info = new KSInfo();
					// Each id must be numeric text, or Integer.valueOf throws.
					info.setId(Integer.valueOf(s[0]));
					info.setTitle(s[1]);
					
					infos.add(info);
				}
			}
			result.clear();
		}
	}
	
	
	class CategoryInfoAdapter extends BaseAdapter {
		public int getCount() {
			return infos.size();
		}

		public KSInfo getItem(int position) {
			return infos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_fragment_more, null);
				holder = new ViewHolder();
				holder.tvMore = (TextView) convertView.findViewById(R.id.tv_more);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvMore.setText(getItem(position).getTitle());

			return convertView;
		}

		class ViewHolder {
			TextView tvMore;
		}

	}
}
