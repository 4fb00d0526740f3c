package com.zl.ksassist.activity.redoerror;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.db.QuestionTable;

/**错题重做题目界面*/
public class ErrorQuestionActivity extends QuestionActivity{

	/**
	 * 启动Activity
	 * @param fromActivity 启动前的Activity
	 * @param categoryId  大类Id
	 * @param cateIdName  大类名称
	 * @param errorCount  错题数量
	 */
	public static void actionLaunch(Activity fromActivity,int categoryId,
			String cateIdName,int errorCount){
		// categoryId is read back in initDataImpl, and "type" marks this launch as error-redo.
		fromActivity.startActivity(new Intent(fromActivity.getBaseContext(), ErrorQuestionActivity.class)
			.putExtra("categoryId", categoryId)
			.putExtra("categoryName", cateIdName)
			.putExtra("count", errorCount)
			.putExtra("type", "error"));
	}
	
	@Override
	protected void initDataImpl() {
		mark="Question";
		// Fills questionIds with the category's error questions. A missing extra falls back to
		// category 0.
		QuestionTable.getErrorQuestionIds(MainApplication.getDb(),getIntent().getIntExtra("categoryId", 0), questionIds);
	}
	
	/**
	 * Left empty, so whatever the base screen records is skipped for error redo.
	 */
	@Override
	protected void record() {
		// do nothing
	}
	
	@Override
	protected void doBack(boolean fromTitleBar) {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen before the base handling runs; other keys go to the base only.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
