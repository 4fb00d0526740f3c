/*
 * Runs an exam over local questions, grouped by question type and loaded one type at a time as the
 * user moves forward. Answer results arrive as broadcasts and are stored in results keyed by
 * question id; the receiver is registered in onCreate and removed in onDestroy. When the last
 * question of the last type is reached, the submit button appears, and doKsAnalysis counts correct
 * answers on a worker thread before opening KSResultActivity. A simulated exam also saves its
 * types and ids to the "ksCache" preferences.
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.activity.question.QuestionDetail;
import com.zl.ksassist.activity.question.QuestionTypeBean;
import com.zl.ksassist.db.QuestionTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KSActivity extends QuestionActivity {
	/**
	 * Types in exam order; curType is the type whose ids were appended to questionIds most
	 * recently.
	 */
	protected List<QuestionTypeBean> questionTypes = new ArrayList<QuestionTypeBean>();
	private String types = null;
	protected QuestionTypeBean curType = null;
	/**
	 * Question id to correctness; an id with no answer reads as false.
	 */
	protected SparseBooleanArray results = new SparseBooleanArray();
	/**
	 * Written on the worker thread in doKsAnalysis and read on the UI thread only after it
	 * finishes.
	 */
	private int compareCount = 0;
	private int rightCount = 0;

	public static void actionLaunch(Activity activity, String categoryName) {
		activity.startActivity(new Intent(activity.getBaseContext(), KSActivity.class).putExtra("categoryName", categoryName));
	}
	
	protected void handleAnswer(Intent intent) {
		// A missing "queId" is stored under 0 and a missing "ret" as false; a later answer for the
		// same id overwrites the earlier one.
		results.put(intent.getIntExtra("queId", 0),
				intent.getBooleanExtra("ret", false));
	}

	/**
	 * Hooks for subclasses: extra actions added here reach handleOtherAction through the same
	 * receiver.
	 */
	protected void addKsAction(IntentFilter filter){}
	protected void handleOtherAction(Intent intent) {
	}

	protected void record(){}
	protected Button btnKs;
	private ResultReceiver receiver;

	private void regist() {
		receiver = new ResultReceiver();
		IntentFilter filter = new IntentFilter("com.detailwrapper.result");
		addKsAction(filter);
		// From Android 13 the not-exported flag keeps broadcasts from other apps out; older
		// versions only offer the overload without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void unregist() {
		// The null check and reset make a second call a no-op instead of an unregister error.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		receiver = null;
	}
	class ResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.detailwrapper.result".equals(intent.getAction())) {
				handleAnswer(intent);
			} else {
				handleOtherAction(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregist();
	}
	
	private boolean isSimulator() {
		return getString(R.string.simulate_exam).equals(getIntent().getStringExtra("categoryName"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Submit starts hidden and is shown only by setLastNextShow at the very end.
		btnKs = (Button) this.findViewById(R.id.btn_submit_ks);
		btnKs.setOnClickListener(this);
		btnKs.setVisibility(View.GONE);
		regist();
	}

	@Override
	public void initDataImpl() {
		mark = "KsTest";
		boolean simulateExam = isSimulator();
		types = MainApplication.getInstance().getExamType();
		QuestionTable.getExamTypes(types, questionTypes);
		// With no exam types configured there is nothing to ask, so the screen closes.
		if(questionTypes.isEmpty()) {
			finish();
			return;
		}
		// move question type 4 or 29 to the end
		if(!"人机对话".equals(getIntent().getStringExtra("categoryName"))){
			QuestionTypeBean temp = null;
			for(int i=0;i<questionTypes.size();i++){
				if(questionTypes.get(i).getId() == 4 || questionTypes.get(i).getId() == 29) {
					temp = questionTypes.remove(i);
					break;
				}
			}
			if(temp != null) questionTypes.add(temp);
		} else {
			for(int i=0;i<questionTypes.size();i++){
				questionTypes.get(i).setCount(20);
			}
		}
		curType = questionTypes.get(0);
		getquestionIds();
		// The saved types and ids are what initFromSp reads back.
		if(simulateExam)
			saveData();
	}
	
	private void initFromSp(String json, String ids) {
		// Gson maps untyped JSON numbers to Double, hence the Double casts and intValue below.
		List<Map<String, Object>> list = new Gson().fromJson(json, List.class);
		List<Double> idList = new Gson().fromJson(ids, List.class);
		for(int i=0;i<list.size();i++) {
			Map<String, Object> map = list.get(i);
			QuestionTypeBean type = new QuestionTypeBean();
			type.setId(((Double) map.get("id")).intValue());
			type.setName((String) map.get("name"));
			type.setCount(((Double) map.get("count")).intValue());
			type.setTotal(((Double) map.get("total")).intValue());
			questionTypes.add(type);
		}
		for(int i=0;i<idList.size();i++) {
			questionIds.add(idList.get(i).intValue());
		}
		// The dialog must be shown on the UI thread, so it is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlert();
			}
		});
	}
	
	private void showAlert() {
		showAlertDialog("", "当前为复卷，是否重新生成考题？", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Regenerating drops the cached exam and restarts this screen with the same
				// category; the other button leaves the cached exam in place.
				getSharedPreferences("ksCache", MODE_PRIVATE).edit().clear().apply();
				actionLaunch(KSActivity.this, getIntent().getStringExtra("categoryName"));
				finish();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}, "重新生成", "忽略");
	}

	private void getquestionIds() {
		// Starting at curType, appends each type's ids until one adds something or the types run
		// out; e.g. if the first type adds none and the second adds 5, curType ends as the second
		// type.
		int size = questionIds.size();
		int index = questionTypes.indexOf(curType);
		// load ids type by type until one type yields questions
		do {
			curType = questionTypes.get(index);
			QuestionTable.getExamQuestionIds(MainApplication.getDb(), curType.getId(), curType.getCount(), questionIds);
			index ++;
		} while (questionIds.size() == size && index < questionTypes.size());
	}
	
	private void saveData() {
		String json = new Gson().toJson(questionTypes);
		String ids = new Gson().toJson(questionIds);
		getSharedPreferences("ksCache", MODE_PRIVATE).edit()
			.putString("types", json)
			.putString("ids", ids).apply();
	}

	protected void setLastNextShow() {
		// Nothing is set up until a question is loaded.
		if (question == null) return;
		if (curPosition == 0) {
			back.setVisibility(View.INVISIBLE);
		} else if (question.getQuestionType() == 4 || question.getQuestionType() == 29) {
			Question pre = QuestionTable.getQuestionByQuestionId(
					MainApplication.getDb(),
					questionIds.get(curPosition - 1), curPosition, false);
			if (pre.getQuestionId() != question.getQuestionId()) {
			}
		}
		btnKs.setVisibility(View.GONE);
		// Reaching the last loaded id either shows submit, when curType is the final type, or
		// advances curType and appends its ids, so this call changes state and is not only a
		// visibility update; e.g. with 10 ids at position 9 and 5 more added, position 9 is no
		// longer last.
		if (curPosition == questionIds.size() - 1) {
			int index = questionTypes.indexOf(curType);
			if (index == questionTypes.size() - 1) {
				forward.setVisibility(View.INVISIBLE);
				btnKs.setVisibility(View.VISIBLE);
			} else if ((curType = questionTypes.get(index + 1)) != null) {
				QuestionTable.getExamQuestionIds(MainApplication.getDb(), curType.getId(), curType.getCount(), questionIds);
				// a type without questions (no chapter of it in the exam): go on to the next type
				if (curPosition == questionIds.size() - 1) setLastNextShow();
			} else {
				forward.setVisibility(View.INVISIBLE);
				btnKs.setVisibility(View.VISIBLE);
			}
		}
	}

	public void onClick(View view) {
		// Only the submit button is handled here; every other view goes to the parent's handler.
		if (view.getId() == R.id.btn_submit_ks) {
			doKsAnalysis();
		} else {
			super.onClick(view);
		}
	}

	public void doKsAnalysis() {
		// Counters are reset so a repeated submit does not add to old totals.
		showProgress("正在统计考试数据，请稍候……");
		compareCount = 0;
		rightCount = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < questionIds.size(); i++) {
					Question q = QuestionTable.getQuestionByQuestionId(
							MainApplication.getDb(), questionIds.get(i), i + 1,
							mark.equals("Record"));
					QuestionDetail d = q.getDetails().get(0);
					// Questions that cannot be compared automatically are left out of both counts,
					// so compareCount can be smaller than the number of questions.
					if (!q.isAnswerCompare()) {
						continue;
					}
					compareCount++;
					// The result is looked up by the first detail's id, and an unanswered id
					// counts as wrong.
					if (results.get(d.getQuestionDeatilId())) {
						rightCount++;
					}
				}
				// UI work and the next screen start only after the loop, so the counts passed on
				// are final.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						showAnswer = true;
						KSResultActivity.actionLaunch(KSActivity.this, rightCount, compareCount);
					}
				});
			}
		}).start();
	}
}
