/*
 * Review screen for one finished exam, built on FKSActivity with a results file name, answers
 * shown and no submit button. The exam id travels in the "examId" extra, which both the file name
 * and the download query use. When the file is already present, questions are shown straight away;
 * otherwise the review data is requested and the reply goes to this activity as the callback.
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.util.FileUtil;
import com.zl.ksassist.util.StringUtil;

public class FKSResultActivity extends FKSActivity {
	public static void actionLaunch(Activity activity, String examId) {
		activity.startActivity(new Intent(activity.getBaseContext(), FKSResultActivity.class).putExtra("examId", examId));
	}

	protected String fileName() {
		// Per-exam file name, so each exam id gets its own cached results file.
		return "examrt" + getIntent().getStringExtra("examId") + ".xml";
	}
	
	protected void initData() {
		mark = "fexam";
		showAnswer = true;
		// A cached file skips the network: ids are parsed from it and the view is updated, then
		// updater is posted after 200 ms.
		if(FileUtil.exist(fileName())) {
			parseQuestionIds();
			updateQuestion();
			handler.postDelayed(updater, 200);
		} else {
			// Progress is shown before the request, and the reply is delivered to this activity,
			// passed as the callback.
			showProgress("正在下载数据...");
			String uid = MainApplication
					.getInstance().getFUserid();
			String url = "https://"
					+ MainApplication.domain()
					+ "/apiApp/examCheck.php";
			StringBuffer params = new StringBuffer();
			params.append("?").append("userId=").append(uid);
			params.append("&").append("exId=").append(getIntent().getStringExtra("examId"));
			params.append("&").append("key=")
					.append(StringUtil.getMd5Password("YOUR_API_KEY_SALT" + uid));
			HttpRequest request = new HttpRequest(System.currentTimeMillis(),
					url + params.toString(), this);
			getApp().getChannel().request(request);
		}
	}

	@Override
	protected void handleAnswer(Intent intent) {
	}
	
	/**
	 * Submit stays hidden in review; forward is hidden on the last question and back on the first,
	 * using INVISIBLE so the layout keeps its spacing.
	 */
	protected void setLastNextShow() {
		btnKs.setVisibility(View.GONE);
		if (curPosition == questionIds.size() - 1) {
			forward.setVisibility(View.INVISIBLE);
		} else {
			forward.setVisibility(View.VISIBLE);
		}
		if (curPosition != 0) {
			back.setVisibility(View.VISIBLE);
		} else {
			back.setVisibility(View.INVISIBLE);
		}
	}

}
