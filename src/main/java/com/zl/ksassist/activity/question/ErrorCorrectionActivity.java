/*
 * Collects a user's error report for one sub-question and writes it as a log row. actionLaunch
 * passes the sub-question id as a String extra. When the user submits, onClick stores that id as
 * queId together with the report type constant, the trimmed text and the formatted current time.
 */
package com.zl.ksassist.activity.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.db.DatabaseUtil;
import com.zl.ksassist.db.HistoryTable;
import com.zl.ksassist.util.DateUtil;

/**
 * 纠错：用户报告题目有误，记入 tQueLog（类型 HISTORY_REBACK "002"，内容在 userNote）
 */
public class ErrorCorrectionActivity extends SecondaryBaseActivity {

	private EditText etContent;

	public static void actionLaunch(Activity activity, String questionDetailId) {
		activity.startActivity(new Intent(activity.getBaseContext(), ErrorCorrectionActivity.class)
				.putExtra("questionDetailId", questionDetailId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_correction);
		initTitleBar("纠错");
		etContent = (EditText) findViewById(R.id.et_content);
		// The activity itself is the click listener. onClick handles submit and passes any other
		// view to the base class.
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_submit) {
			String content = etContent.getText().toString().trim();
			// Input made only of whitespace trims to empty and is rejected before any database
			// work.
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(getBaseContext(), "请填写纠错内容！", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				MainApplication.getDb().get_table("insert into " + DatabaseUtil.QueLog()
						+ " (queId,type,userNote,userTime) values(%Q,%Q,%Q,%Q)", new String[]{
						getIntent().getStringExtra("questionDetailId"), HistoryTable.HISTORY_REBACK, content,
						DateUtil.formatLogTime(System.currentTimeMillis())});
				Toast.makeText(getBaseContext(), "纠错已提交，谢谢！", Toast.LENGTH_SHORT).show();
				// The page finishes only after a successful insert. On failure it stays open, so
				// the text can be submitted again.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "纠错提交失败！", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		super.onClick(v);
	}
}
