/*
 * Shows the content of one study plan fetched from the server. When the launcher says the plan has
 * practice, it also reveals a panel with three entries: the error test, creating a practice, and
 * the study record list. Each entry is launched with the same "sid" this screen received. A single
 * request is sent, and callback only fills the content text.
 */
package com.zl.ksassist.activity.study;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.StringUtil;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 学习计划详情
 * 
 */
public class StudyDetailActivity extends SecondaryBaseActivity implements ResponseCallback {

	/**
	 * The title goes in "sname" for the title bar, and the haspa flag decides whether the practice
	 * panel is shown.
	 */
	public static void actionLuanch(Activity form, String studyId, String title,boolean haspa) {
		Intent i = new Intent(form, StudyDetailActivity.class);
		i.putExtra("sid", studyId);
		i.putExtra("sname", title);
		i.putExtra("haspa", haspa);
		form.startActivity(i);
	}

	private TextView tvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_study_detail);

		initTitleBar(getIntent().getStringExtra("sname"));

		tvContent = (TextView) findViewById(R.id.tv_content);

		// A missing haspa extra defaults to false, which hides the panel and attaches no listeners
		// to its entries.
		if (getIntent().getBooleanExtra("haspa", false)) {
			findViewById(R.id.line_pa).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_error).setOnClickListener(this);
			findViewById(R.id.tv_create).setOnClickListener(this);
			findViewById(R.id.tv_study_record).setOnClickListener(this);
		} else {
			findViewById(R.id.line_pa).setVisibility(View.GONE);
		}

		initData();
	}

	private void initData() {
		String userId = MainApplication.getInstance().getFUserid();
		// 请求地址
		String url = "https://" + MainApplication.domain()
				+ "/apiApp/studyInfo.php";

		// 请求参数
		StringBuffer sb = new StringBuffer();
		sb.append("?userId=").append(userId);
		sb.append("&studyId=").append(getIntent().getStringExtra("sid"));
		// Here the key hashes only the prefix and userId; studyId travels in the query but is not
		// part of the hash.
		sb.append("&key=").append(
				StringUtil.getMd5Password("YOUR_API_SALT" + userId));

		// The timestamp is not kept because this screen sends one request and callback does not
		// check it.
		HttpRequest request = new HttpRequest(System.currentTimeMillis(), url
				+ sb.toString(), StudyDetailActivity.this);
		getApp().getChannel().request(request);
	}

	@Override
	public void callback(long timestamp, byte[] responseBody, int statusCode) {
		// Errors, empty bodies and non-zero statuses all leave the content text as the layout set
		// it, with nothing shown to the user.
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
				JSONObject data = res.getJSONObject("data");
				// studyCon is parsed as HTML, so its markup is rendered rather than shown as text,
				// after a fixed "内容：" label.
				tvContent.setText(Html.fromHtml("内容："
						+ data.getString("studyCon")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.tv_error){
			ErrorStudyActivity.actionLaunch(this, getIntent().getStringExtra("sid"));
		}else if(v.getId() == R.id.tv_create){
			CreatePracticeActivity.actionLuanch(this, getIntent().getStringExtra("sid"));
		}else if(v.getId() == R.id.tv_study_record){
			StudyRecordListActivity.actionLuanch(this, getIntent().getStringExtra("sid"));
		}else{
			// Any view other than the three panel entries falls through to the base class
			// handling.
			super.onClick(v);
		}		
	}

}
