/*
 * Lists the user's exams and decides from each exam's status and start time whether tapping it
 * opens the exam, a countdown, or nothing. onCreate sets up the list and sends one request to the
 * exam list endpoint; callback parses the reply into the shared exams list and refreshes the
 * adapter. The status string is read as a code and a label separated by a hyphen: the code steers
 * onItemClick, and the label is what the row displays.
 */
package com.zl.ksassist.activity.kszn;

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
import com.zl.ksassist.activity.countdown.CountdownActivity;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.DateUtil;
import com.zl.ksassist.util.StringUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamsActivity extends SecondaryBaseActivity implements ResponseCallback, AdapterView.OnItemClickListener {

	private ListView lvExams;
	private ExamsAdapter adapter;
	/**
	 * Filled only by callback and read by the adapter and onItemClick.
	 */
	private List<ExamEntity> exams = new ArrayList<ExamEntity>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_list);
		initTitleBar("我的考试");
		lvExams = (ListView) findViewById(R.id.list_exams);
		lvExams.setOnItemClickListener(this);
		adapter = new ExamsAdapter();
		lvExams.setAdapter(adapter);
		retriveDataFromServer();
	}
	
	/**
	 * Sends userId, fixed p and a parameters and a key hashed by getMd5Password from a fixed
	 * prefix plus the user id; the reply comes back to this activity's callback.
	 */
	private void retriveDataFromServer() {
		String uid = MainApplication.getInstance().getFUserid();
		String url = "https://" + MainApplication.domain() + "/apiApp/examList.php";
		StringBuffer params = new StringBuffer();
		params.append("?").append("userId=").append(uid);
		params.append("&").append("p=1");
		params.append("&").append("key=").append(StringUtil.getMd5Password("YOUR_API_KEY_SALT"+uid));
		params.append("&").append("a=3");
		HttpRequest request = new HttpRequest(System.currentTimeMillis(), url+params.toString(), this);
		getApp().getChannel().request(request);
	}
	
	@Override
	public void callback(long id, byte[] bytes, int statusCode) {
		// Non-200 replies, empty bodies and nonzero "status" leave the current list untouched.
		if(statusCode != HttpURLConnection.HTTP_OK) return;
		if(bytes == null || bytes.length == 0) return;
		System.out.println(new String(bytes));
		try {
			JSONObject json = new JSONObject(new String(bytes));
			if(json.getInt("status") != 0) return;
			// Cleared only after a valid status, so a parse error mid-array leaves a partial list,
			// which the catch still pushes to the adapter.
			exams.clear();
			JSONArray array = json.getJSONObject("data").getJSONArray("list");
			for(int i=0;i< array.length();i++){
				JSONObject obj = (JSONObject) array.get(i);
				ExamEntity entity = new ExamEntity();
				entity.examName = obj.getString("exName");
				entity.examId = obj.getString("exId");
				// Stored whole; later code splits it on "-" and needs a code before the hyphen and
				// a label after it, since getView reads index 1.
				entity.examStatus = obj.getString("status");
				entity.examBegin = obj.getString("exStartTime");
				entity.examEnd = obj.getString("exEndTime");
				entity.examDuration = obj.getString("exTime");
				entity.back = obj.getString("retreat");
				exams.add(entity);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			adapter.notifyDataSetChanged();
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ExamEntity entity = adapter.getItem(position);
		// Milliseconds from now until the start time parsed as "yyyy-MM-dd HH:mm"; e.g. a start 5
		// minutes ahead gives 300000, which falls in the countdown window, while a past start
		// gives a negative value.
		long due = DateUtil.parseDate(entity.examBegin, "yyyy-MM-dd HH:mm") - System.currentTimeMillis();
		// Code "1" opens the exam at once whatever the start time; code "0" only opens the
		// countdown, and every other code, or "0" outside the window, does nothing.
		if("1".equals(entity.examStatus.split("-")[0])) {
			FKSActivity.actionLaunch(this, entity.examId, entity.back, due, entity.duration());
		} else if("0".equals(entity.examStatus.split("-")[0]) && due > 1000 && due < 1000 * 60 * 20) {
			// countdown only when the exam starts within the next 20 minutes
			CountdownActivity.actionLaunch(this, entity.examId, entity.back, due, entity.duration());
		}
	}
	
	/**
	 * Adapter over the outer exams list with positions as item ids.
	 */
	class ExamsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return exams.size();
		}

		@Override
		public ExamEntity getItem(int position) {
			return exams.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern: views are looked up once per inflated row and reused through the
			// tag.
			Holder holder;
			if(convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_exam_list, null);
				holder = new Holder();
				holder.tvName = (TextView) convertView.findViewById(R.id.text_exam_name);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.text_exam_status);
				holder.tvBeginTime = (TextView) convertView.findViewById(R.id.text_begin_time);
				holder.tvEndTime = (TextView) convertView.findViewById(R.id.text_end_time);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ExamEntity entity = getItem(position);
			holder.tvName.setText(entity.examName);
			// Shows only the label after the first hyphen, so a status such as "1-x" displays "x".
			holder.tvStatus.setText(entity.examStatus.split("-")[1]);
			holder.tvBeginTime.setText(entity.examBegin);
			holder.tvEndTime.setText(entity.examEnd);
			return convertView;
		}

		class Holder {
			TextView tvName;
			TextView tvStatus;
			TextView tvBeginTime;
			TextView tvEndTime;
		}
		
	}
	
	/**
	 * One exam row as received; every field is kept as the raw JSON string.
	 */
	class ExamEntity {
		String examId;
		String examName;
		String examStatus;
		String examBegin;
		String examEnd;
		String examDuration;
		String back;
		/**
		 * Parses examDuration as a long; anything unparsable, including null, yields 0 instead of
		 * throwing.
		 */
		public long duration() {
			try {
				return Long.valueOf(examDuration);
			} catch (Exception e) {
			}
			return 0;
		}
	}

}
