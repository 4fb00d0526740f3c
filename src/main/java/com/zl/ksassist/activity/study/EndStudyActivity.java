/*
 * Reuses ContinueStudyActivity's question flow for a final exam. It always starts at the first
 * question and hides the answer button. The back and forward buttons appear only where a question
 * exists in that direction. handleAnswer is left empty, so answer results passed to it are
 * dropped.
 */
package com.zl.ksassist.activity.study;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * 结业考试界面
 * 
 */
public class EndStudyActivity extends ContinueStudyActivity {

	/**
	 * Passes the study id as "sid" and a count as "num" for the inherited screen to read.
	 */
	public static void actionLaunch(Activity from, String studyId,
			String num) {
		from.startActivity(new Intent(from.getBaseContext(),
				EndStudyActivity.class).putExtra("sid", studyId).putExtra(
				"num", num));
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
