/*
 * Runs the inherited question flow on the user's wrongly answered questions for one study. It
 * marks the screen as "fexam", shows progress, and requests the questions with a key hashed from a
 * fixed prefix, userId and studyId. The response goes to the callback inherited from
 * ContinueStudyActivity. Navigation then starts at the first question, the answer button is
 * hidden, and back and forward appear only when a neighbouring question exists.
 */
package com.zl.ksassist.activity.study;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.util.StringUtil;

/**
 * 错题测试界面
 * 
 */
public class ErrorStudyActivity extends ContinueStudyActivity {

	public static void actionLaunch(Activity from, String studyId) {
		from.startActivity(new Intent(from.getBaseContext(),
				ErrorStudyActivity.class).putExtra("sid", studyId));
	}

	@Override
	protected void initData() {
		// mark is set before the request is sent, so it is already in place when the response
		// arrives.
		mark = "fexam";
		String studyId = getIntent().getStringExtra("sid");

		showProgress("正在下载题目...");

		String userId = MainApplication.getInstance().getFUserid();
		// 请求地址
		String url = "https://" + MainApplication.domain()
				+ "/apiApp/studyErrorSee.php";

		// 请求参数
		StringBuffer sb = new StringBuffer();
		sb.append("?userId=").append(userId);
		sb.append("&studyId=").append(studyId);
		sb.append("&key=").append(
				StringUtil.getMd5Password("YOUR_API_SALT" + userId
						+ studyId));

		// initTimestamp is an inherited field, set just before sending so the inherited callback
		// can be tied to this request.
		initTimestamp = System.currentTimeMillis();
		HttpRequest request = new HttpRequest(initTimestamp, url + sb.toString(),
				ErrorStudyActivity.this);
		getApp().getChannel().request(request);
	}

	@Override
	protected void parseQuestionIds() {
		super.parseQuestionIds();
		// 从第一道题开始
		curPosition = 0;
	};

	@Override
	protected void setLastNextShow() {
		// 隐藏看答案按钮
		btnKs.setVisibility(View.GONE);
		// 如果是最后一道题不显示下一题
		forward.setVisibility(curPosition == questionIds.size() - 1 ? View.INVISIBLE
				: View.VISIBLE);
		// 如果是第一道题不显示上一题
		back.setVisibility(curPosition == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	protected void handleAnswer(Intent data) {

	}
}
