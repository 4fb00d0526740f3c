/*
 * Shows the signed-in user's finished exams with their scores and start and end times. onCreate
 * wires an empty list to the adapter and sends one request, and the reply arrives in callback,
 * which refills the shared exams list and tells the adapter to redraw. Tapping a row either shows
 * a toast or opens FKSResultActivity with that exam's id.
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
import android.widget.Toast;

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

public class ExamResultsActivity extends SecondaryBaseActivity implements ResponseCallback, AdapterView.OnItemClickListener {
	private ListView lvExams;
	private ExamsAdapter adapter;
	/**
	 * Backing list for the adapter; only callback changes it, and each change is followed by
	 * notifyDataSetChanged.
	 */
	private List<ExamResult> exams = new ArrayList<ExamResult>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_list);
		initTitleBar("我的成绩");
		lvExams = (ListView) findViewById(R.id.list_exams);
		lvExams.setOnItemClickListener(this);
		adapter = new ExamsAdapter();
		lvExams.setAdapter(adapter);
		retriveDataFromServer();
	}
	
	/**
	 * Builds a GET query with userId and a key made by getMd5Password from a fixed prefix plus the
	 * user id, so the key changes with the user. The current time serves as request id, and this
	 * activity is the callback.
	 */
	private void retriveDataFromServer() {
		String uid = MainApplication.getInstance().getFUserid();
		String url = "https://" + MainApplication.domain() + "/apiApp/score.php";
		StringBuffer params = new StringBuffer();
		params.append("?").append("userId=").append(uid);
		params.append("&").append("key=").append(StringUtil.getMd5Password("YOUR_API_KEY_SALT"+uid));
		HttpRequest request = new HttpRequest(System.currentTimeMillis(), url+params.toString(), this);
		getApp().getChannel().request(request);
	}
	
	@Override
	public void callback(long id, byte[] bytes, int statusCode) {
		// Any non-200 status, empty body or nonzero "status" returns without touching the list, so
		// rows from an earlier load stay on screen.
		if(statusCode != HttpURLConnection.HTTP_OK) return;
		if(bytes == null || bytes.length == 0) return;
		System.out.println(new String(bytes));
		try {
			JSONObject json = new JSONObject(new String(bytes));
			if(json.getInt("status") != 0) return;
			// The list is cleared before parsing, so a parse failure part way leaves only the rows
			// read so far; the catch still notifies the adapter so the view matches that partial
			// list.
			exams.clear();
			JSONArray array = json.getJSONObject("data").getJSONArray("list");
			for(int i=0;i< array.length();i++){
				JSONObject obj = (JSONObject) array.get(i);
				ExamResult entity = new ExamResult();
				entity.examName = obj.getString("exName");
				entity.examId = obj.getString("exId");
				// Wipes every value stored in the private preferences file named "exam_" plus the
				// exam id, each time that exam appears in the results.
				getSharedPreferences("exam_"+entity.examId, MODE_PRIVATE).edit().clear().commit();
				entity.examScore = obj.getString("exPoint");
				entity.examBegin = obj.getString("exStartTime");
				entity.examEnd = obj.getString("exEndTime");
				entity.examDuration = obj.getString("endTime");
				// Only an integer 1 sets rePaper; any other number leaves it false.
				entity.rePaper = 1 == obj.getInt("rePaper");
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
		ExamResult entity = adapter.getItem(position);
		// When rePaper is set, a long toast is shown and no screen opens; otherwise the exam id
		// alone is passed on.
		if(entity.rePaper){
			Toast.makeText(getBaseContext(), "此考试禁止复卷！", Toast.LENGTH_LONG).show();
		} else {
			FKSResultActivity.actionLaunch(this, entity.examId);
		}
	}
	
	/**
	 * Adapter over the outer exams list; item ids are simply the row positions.
	 */
	class ExamsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return exams.size();
		}

		@Override
		public ExamResult getItem(int position) {
			return exams.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows: the four TextViews are looked up once per inflated row and
			// kept in its tag, so scrolling skips findViewById.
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
			ExamResult entity = getItem(position);
			holder.tvName.setText(entity.examName);
			// The score string is shown as received, with a unit suffix appended, so "85" becomes
			// "85" plus that suffix.
			holder.tvStatus.setText(entity.examScore + "分");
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
	 * One row of the score reply; every field is filled from a JSON string except rePaper, which
	 * comes from an integer.
	 */
	class ExamResult {
		String examId;
		String examName;
		String examBegin;
		String examEnd;
		String examScore;
		String examDuration;
		boolean rePaper;
	}

}
