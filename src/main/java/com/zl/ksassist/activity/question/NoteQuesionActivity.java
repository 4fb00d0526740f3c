/*
 * Reuses QuestionActivity to step through every question that has a note, filling questionIds from
 * the note query.
 */
package com.zl.ksassist.activity.question;

import android.app.Activity;
import android.content.Intent;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.db.QuestionTable;

/**
 * 我的笔记：逐题显示所有记过笔记的题目
 */
public class NoteQuesionActivity extends QuestionActivity {

	public static void actionLaunch(Activity activity) {
		activity.startActivity(new Intent(activity.getBaseContext(), NoteQuesionActivity.class)
				.putExtra("categoryName", "我的笔记"));
	}

	@Override
	protected void initDataImpl() {
		mark = "Record";
		QuestionTable.getQuestionIdsByNote(MainApplication.getDb(), questionIds);
	}

	@Override
	protected void record() {
		// do nothing
	}
}
