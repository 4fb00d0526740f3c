/*
 * Edits the note of one sub-question. onCreate loads the current note by the questionDetailId
 * extra; the save button writes the trimmed text back through HistoryTable with both ids, then
 * closes the page.
 */
package com.zl.ksassist.activity.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.db.HistoryTable;

/**
 * 笔记：编辑一道小题的笔记，保存到 tQue.userNote（HistoryTable.saveNote）
 */
public class NoteActivity extends SecondaryBaseActivity {

	private EditText etNote;

	/**
	 * @param questionDetailId 小题 id（tQue.queId）
	 * @param questionId       题组 id
	 */
	public static void actionLaunch(Activity activity, int questionDetailId, int questionId) {
		// Both ids are int extras. A missing extra reads back as 0 in both onCreate and onClick.
		activity.startActivity(new Intent(activity.getBaseContext(), NoteActivity.class)
				.putExtra("questionDetailId", questionDetailId)
				.putExtra("questionId", questionId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		initTitleBar("我的笔记");
		etNote = (EditText) findViewById(R.id.et_note);
		etNote.setText(HistoryTable.instance.getNote(MainApplication.getDb(),
				getIntent().getIntExtra("questionDetailId", 0)));
		findViewById(R.id.btn_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_save) {
			HistoryTable.instance.saveNote(MainApplication.getDb(), getIntent().getIntExtra("questionDetailId", 0),
					getIntent().getIntExtra("questionId", 0), etNote.getText().toString().trim());
			Toast.makeText(getBaseContext(), "笔记已保存！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Clicks on views other than save fall through to the base class handler.
		super.onClick(v);
	}
}
