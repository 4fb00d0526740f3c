/*
 * Shows the name of one question type in a titled page. The type is chosen by the questionType int
 * extra that actionLaunch puts into the intent.
 */
package com.zl.ksassist.activity.question;

import SQLite3.TableResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.db.DatabaseUtil;

/**
 * 题型页：开始练习和换到新题型时显示题型名称（tQueType），返回即回到题目
 */
public class CategoryTypeActivity extends SecondaryBaseActivity {

	public static void actionLaunch(Activity activity, int questionType) {
		activity.startActivity(new Intent(activity.getBaseContext(), CategoryTypeActivity.class)
				.putExtra("questionType", questionType));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_type);
		initTitleBar("题型");
		// The name stays empty when the query throws, finds no row or finds a null name, so the
		// label is simply blank.
		String name = "";
		try {
			// The id goes in through %Q substitution. A missing extra defaults to 0.
			TableResult result = MainApplication.getDb().get_table("select queTypeName from " + DatabaseUtil.QueType()
					+ " where queTypeId = %Q", new String[]{String.valueOf(getIntent().getIntExtra("questionType", 0))});
			if (result.rows.size() > 0 && result.rows.get(0)[0] != null) {
				name = result.rows.get(0)[0];
			}
			// The rows are cleared only after the name has been copied out of them.
			result.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_type)).setText(name);
	}
}
