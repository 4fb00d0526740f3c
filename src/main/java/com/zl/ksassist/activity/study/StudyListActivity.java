/*
 * Fetches the current user's study list and shows it in a ListView. Tapping a row opens
 * StudyDetailActivity with that study's id, title and practice flag. callback rebuilds the shared
 * studys list from the response, and StudyListAdapter reads it on every layout pass. This works
 * because notifyDataSetChanged is called after each change.
 */
package com.zl.ksassist.activity.study;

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
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.StringUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的学习
 * 
 */
public class StudyListActivity extends SecondaryBaseActivity implements
		ResponseCallback {

	private ListView lvStudy;
	private StudyListAdapter adapter;
	/**
	 * Shared by the adapter and the click listener; list positions index straight into it.
	 */
	private List<StudyEntity> studys = new ArrayList<StudyEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_study_list);

		initTitleBar("我的学习");

		lvStudy = (ListView) findViewById(R.id.lv_study_list);
		adapter = new StudyListAdapter();
		lvStudy.setAdapter(adapter);

		lvStudy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Valid because the adapter's getCount is studys.size(), so every clickable
				// position exists in the list.
				StudyEntity entity = studys.get(position);
				// 跳转详情
				StudyDetailActivity.actionLuanch(StudyListActivity.this,
						entity.studyId, entity.name, entity.hasPractice);
			}
		});

		initData();
	}

	private void initData() {
		String userId = MainApplication.getInstance().getFUserid();
		// 请求地址
		String url = "https://" + MainApplication.domain()
				+ "/apiApp/studyList.php";

		// 请求参数
		StringBuffer sb = new StringBuffer();
		sb.append("?userId=").append(userId);
		// The key is StringUtil.getMd5Password over a fixed prefix followed by userId.
		sb.append("&key=").append(
				StringUtil.getMd5Password("YOUR_API_SALT" + userId));

		HttpRequest request = new HttpRequest(System.currentTimeMillis(), url
				+ sb.toString(), StudyListActivity.this);
		getApp().getChannel().request(request);
	}

	@Override
	public void callback(long timestamp, byte[] responseBody, int statusCode) {
		// Failed or empty responses return silently and leave the current list on screen.
		if (statusCode != HttpURLConnection.HTTP_OK) {
			return;
		}
		if (responseBody == null || responseBody.length == 0) {
			return;
		}
		System.out.println(new String(responseBody));
		try {
			JSONObject res = new JSONObject(new String(responseBody));
			if (res.getInt("status") == 0) {
				// The list is cleared only after status 0 is confirmed, so a non-zero status keeps
				// the old rows.
				studys.clear();
				JSONObject data = res.getJSONObject("data");
				JSONArray ary = data.getJSONArray("list");
				for (int i = 0; i < ary.length(); i++) {
					JSONObject obj = (JSONObject) ary.get(i);
					StudyEntity entity = new StudyEntity();
					entity.name = obj.getString("studyTitle");
					entity.releaseTime = obj.getString("iTime");
					entity.releaser = obj.getString("creUserName");
					// Practice is flagged only when exercise is exactly "1"; values such as "0" or
					// "" give false.
					entity.hasPractice = "1".equals(obj.getString("exercise"));
					entity.studyId = obj.getString("studyId");

					studys.add(entity);
				}

				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// After the clear, an exception can leave studys empty or half filled, so the adapter
			// is still notified to keep the ListView in step with the list.
			adapter.notifyDataSetChanged();
		}
	}

	class StudyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return StudyListActivity.this.studys.size();
		}

		@Override
		public StudyEntity getItem(int position) {
			return StudyListActivity.this.studys.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, which is what onItemClick receives as id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is offered, and its holder is cached in
			// the tag so reused rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.study_item, null);
				ViewHolder h = new ViewHolder();
				h.initItem(convertView);
				convertView.setTag(h);
			}

			ViewHolder h = (ViewHolder) convertView.getTag();
			// Binding runs on every call, because a recycled view still shows the study it held
			// before.
			h.updateItem(getItem(position));

			return convertView;
		}

		class ViewHolder {

			TextView tvName;
			TextView tvReleaser;
			TextView tvTime;

			void initItem(View item) {
				tvName = (TextView) item.findViewById(R.id.tv_title);
				tvTime = (TextView) item.findViewById(R.id.tv_time);
				tvReleaser = (TextView) item.findViewById(R.id.tv_releaser);

			}

			void updateItem(StudyEntity entity) {
				tvName.setText(entity.name);
				tvTime.setText(entity.releaseTime);
				tvReleaser.setText(entity.releaser);
			}
		}

	}

}
