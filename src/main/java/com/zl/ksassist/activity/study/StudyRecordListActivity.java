/*
 * Lists the practice records of one study plan, whose id arrives as the "sid" extra. onResume
 * fetches studyRecordList.php each time the page is shown. callback replaces records with the
 * returned list and refreshes RecordAdapter. A tap opens EndStudyActivity or ContinueStudyActivity
 * for that record's number. records is shared by the adapter and the click handler, so list
 * positions map straight to its indexes.
 */
package com.zl.ksassist.activity.study;

import android.app.Activity;
import android.content.Intent;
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
 * 练习记录：学习计划的配套练习（studyRecordList.php）。未交卷的继续练习，已交卷的查看。
 */
public class StudyRecordListActivity extends SecondaryBaseActivity implements
		ResponseCallback, AdapterView.OnItemClickListener {

	/**
	 * Raw record objects in server order, filled only in callback, which HttpChannel delivers on
	 * the main thread.
	 */
	private List<JSONObject> records = new ArrayList<JSONObject>();
	private RecordAdapter adapter = new RecordAdapter();

	/**
	 * The study id must be passed here, because onResume and onItemClick both read it back from
	 * the intent.
	 */
	public static void actionLuanch(Activity from, String studyId) {
		from.startActivity(new Intent(from, StudyRecordListActivity.class).putExtra("sid", studyId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_list);
		initTitleBar("练习记录");
		ListView lv = (ListView) findViewById(R.id.lv_study_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	/** 每次回到本页都重新取，继续或交卷后的进度随之更新 */
	@Override
	protected void onResume() {
		super.onResume();
		String userId = MainApplication.getInstance().getFUserid();
		String sid = getIntent().getStringExtra("sid");
		// A GET whose query is built by hand; key is an MD5 of a fixed prefix plus userId and sid.
		String url = "https://" + MainApplication.domain() + "/apiApp/studyRecordList.php"
				+ "?userId=" + userId + "&studyId=" + sid
				+ "&key=" + StringUtil.getMd5Password("YOUR_API_SALT" + userId + sid);
		// callback does not check the request id, so whichever response arrives last fills the
		// list.
		getApp().getChannel().request(new HttpRequest(System.currentTimeMillis(), url, this));
	}

	@Override
	public void callback(long timestamp, byte[] responseBody, int statusCode) {
		// A failed request or an empty body keeps whatever list is already shown.
		if (statusCode != HttpURLConnection.HTTP_OK || responseBody == null || responseBody.length == 0) {
			return;
		}
		try {
			JSONObject res = new JSONObject(new String(responseBody));
			// records is cleared only after a status of 0, so an error reply also leaves the old
			// list in place.
			if (res.getInt("status") != 0) {
				return;
			}
			records.clear();
			JSONArray list = res.getJSONObject("data").getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				records.add(list.getJSONObject(i));
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject record = records.get(position);
		String sid = getIntent().getStringExtra("sid");
		// A status of "1" opens the view screen for a submitted practice; any other value,
		// including a missing key (optString gives ""), continues the practice.
		if ("1".equals(record.optString("status"))) {
			EndStudyActivity.actionLaunch(this, sid, record.optString("num"));
		} else {
			ContinueStudyActivity.actionLaunch(this, sid, record.optString("num"));
		}
	}

	class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row offered by ListView is reused, and a new one is inflated only when none is
				// offered.
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.study_item, null);
			}
			// Absent fields show as empty strings, because optString returns "" for missing keys.
			JSONObject r = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_title)).setText(
					getString(R.string.study_record_title, r.optString("num"), r.optString("statusName")));
			((TextView) convertView.findViewById(R.id.tv_time)).setText(r.optString("iTime"));
			((TextView) convertView.findViewById(R.id.tv_releaser)).setText(getString(R.string.study_record_count,
					r.optString("queCount"), r.optString("doneCount"), r.optString("rightCount")));
			return convertView;
		}
	}
}
