/*
 * Shows one question at a time from a category's list of question ids, loading the list and the
 * current question on a worker thread and drawing it on the UI thread. initData fills questionIds,
 * picks curPosition from the intent, loads the Question through updateQuestion and posts updater,
 * which calls updateView to build one DetailWrapper per detail. The back and forward buttons and
 * horizontal flings move curPosition by one through doLast and doNext. Each of these records
 * history for the question being left, and loadingQuestion blocks button presses while a load
 * runs. Text size is kept in the "config" preferences under "ts", and the collect and note icons
 * follow the first detail's history state.
 */
package com.zl.ksassist.activity.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.question.wrapper.DetailWrapper;
import com.zl.ksassist.db.HistoryTable;
import com.zl.ksassist.db.QuestionTable;
import com.zl.ksassist.util.EmotionUtil;

import java.util.ArrayList;
import java.util.List;

public class QuestionActivity extends SecondaryBaseActivity {
	/**
	 * A fling turns the page only if it moves more than this many pixels sideways and its
	 * horizontal speed is above FLING_MIN_VELOCITY; see onFling.
	 */
	private static final int FLING_MIN_DISTANCE = 120;
	private static final int FLING_MIN_VELOCITY = 200;
	protected boolean showAnswer = false;
	protected ImageButton add, delete;
	protected ImageButton collect, note;
	protected View back, forward;
	/**
	 * Index into questionIds of the question shown; updateQuestion only loads when it lies within
	 * 0 to size - 1.
	 */
	protected int curPosition = 0;
	private GestureDetector gestureDetector;
	private LinearLayout lineDetails;
	private ScrollView scroll;
	private TextView tvQuestionDesc;
	private LinearLayout whole;
	/**
	 * background is a color resource id that onCreate resolves with getColor, while textColor is
	 * passed straight to setTextColor as a color value.
	 */
	private int background = MainApplication.getBackground();
	private int textColor = MainApplication.getTextColor();
	/**
	 * One wrapper per detail of the current question; updateView releases and clears the old ones
	 * before building new ones.
	 */
	private List<DetailWrapper> detailsWrapper = new ArrayList<DetailWrapper>();
	protected List<Integer> questionIds = new ArrayList<Integer>();
	protected Question question = null;
	protected Handler handler = new Handler();
	/**
	 * Handed to each DetailWrapper; when it equals "Record", updateQuestion passes true as the
	 * last argument of getQuestionByQuestionId. initDataImpl sets it from the intent's "type".
	 */
	protected String mark = "Question";
	protected int count = 0;
	protected Button errorCorrection;
	/**
	 * Posted to the main-thread handler when initData's worker finishes, so the views are only
	 * touched on the UI thread. Outside the hospital version it first opens CategoryTypeActivity
	 * for the loaded question's type, then draws.
	 */
	protected Runnable updater = new Runnable() {

		@Override
		public void run() {
			if (question != null) {
				if (!MainApplication.isHospitalVersion()) {
					CategoryTypeActivity.actionLaunch(QuestionActivity.this,
							question.getQuestionType());
				}
			}

			updateView();

		}

	};

	/**
	 * Starts the activity for a category with "tk" set true, where initMedicalID names the
	 * question id to open at and 0 keeps the first question. It also stores the category through
	 * saveQuestionAction, which finish resets with -1.
	 */
	public static void actionLaunch(Activity activity, int categoryId,
			String categoryName, int initMedicalId) {
		activity.startActivity(new Intent(activity.getBaseContext(),
				QuestionActivity.class)
				.putExtra("categoryId", categoryId)
				.putExtra("categoryName", categoryName)
				.putExtra("initMedicalID", initMedicalId).putExtra("tk", true));
		MainApplication.getInstance().saveQuestionAction(categoryId,
				categoryName);
	}

	/**
	 * Also passes count and type; with type "record", initData opens at count - 1 instead of
	 * seeking initMedicalID, so count is 1-based, e.g. count 5 opens index 4.
	 */
	public static void actionLaunch(Activity activity, int categoryId,
			String categoryName, int initMedicalId, int count, String type) {
		activity.startActivity(new Intent(activity.getBaseContext(),
				QuestionActivity.class)
				.putExtra("categoryId", categoryId)
				.putExtra("categoryName", categoryName)
				.putExtra("initMedicalID", initMedicalId)
				.putExtra("count", count).putExtra("type", type)
				.putExtra("tk", true));
		MainApplication.getInstance().saveQuestionAction(categoryId,
				categoryName);
	}

	/**
	 * Shows a long toast only when tikuValidate returns 1 or 2; any other value shows nothing.
	 */
	public void validateToast() {
		int v = MainApplication.getInstance().tikuValidate();
		if (v == 1) {
			Toast.makeText(getBaseContext(), "由于您没有激活，只能试用5题！",
					Toast.LENGTH_LONG).show();
			
		} else if (v == 2) {
			Toast.makeText(getBaseContext(), "由于您的题库已过期，只能试用5题！", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		validateToast();

		// The updater that initData posts to the main-thread handler cannot run until onCreate
		// returns, so the views found below are in place before updateView uses them.
		initData();
		gestureDetector = new GestureDetector(this, mySimpleOnGestureListener);

		// A negative index is clamped to the first question.
		if (curPosition < 0) {
			curPosition = 0;
		}

		// 调整夜间模式的设置
		if (isNightOn()) {
			setContentView(R.layout.activity_question_night);
		} else {
			setContentView(R.layout.activity_question);
		}

		// 配置背景
		whole = (LinearLayout) findViewById(R.id.whole);
		// If the background lookup throws, the background stays unchanged and the text color falls
		// back to the parchment color.
		try {
			whole.setBackgroundColor(getResources().getColor(this.background));
		} catch (Exception e) {
			e.printStackTrace();
			this.textColor = getResources().getColor(R.color.text_parchment);
		}
		// 设置标题
		initTitleBar(getIntent().getStringExtra("categoryName"));
		scroll = (ScrollView) findViewById(R.id.scroll);
		// Hides the soft keyboard on any touch in the scroll area; returning false lets the scroll
		// view still handle the touch.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyboard();
				return false;
			}
		});

		back = findViewById(R.id.btn_last);
		back.setOnClickListener(this);
		forward = findViewById(R.id.btn_next);
		forward.setOnClickListener(this);
		tvQuestionDesc = (TextView) findViewById(R.id.tv_question_desc);
		// 设置字体大小
		if (getTextSize() != 0) {
			// A stored size of 0 means none has been saved yet, so the layout's own size is kept;
			// otherwise the sp value is turned into pixels.
			tvQuestionDesc.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					sp2px(getTextSize()));
		}
		tvQuestionDesc.setTextColor(textColor);
		// 配置透明度
		tvQuestionDesc.getBackground().setAlpha(100);
		lineDetails = (LinearLayout) findViewById(R.id.line_details);

		collect = (ImageButton) findViewById(R.id.btn_collect);
		collect.setOnClickListener(this);
		note = (ImageButton) findViewById(R.id.btn_note);
		note.setOnClickListener(this);
		add = (ImageButton) findViewById(R.id.btn_text_add);
		add.setOnClickListener(this);
		delete = (ImageButton) findViewById(R.id.btn_text_delete);
		delete.setOnClickListener(this);

		errorCorrection = (Button) findViewById(R.id.error_correction);
		// 设置字体大小
		if (getTextSize() != 0) {
			errorCorrection.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					sp2px(getTextSize()));
		}
		errorCorrection.setOnClickListener(this);

	}

	/**
	 * Without a "type" extra it seeks the initMedicalID question; with type "record" it uses count
	 * - 1, or 0 when count is 0; any other type leaves curPosition as it is. The question is only
	 * loaded when the list is non-empty, but updater is posted either way, and updateView returns
	 * early while question is null.
	 */
	protected void initData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				initDataImpl();
				if (TextUtils.isEmpty(getIntent().getStringExtra("type"))) {
					int id = getIntent().getIntExtra("initMedicalID", 0);
					setCurPosition(id);
				} else {
					if (getIntent().getStringExtra("type").equalsIgnoreCase(
							"record")) {
						if (getIntent().getIntExtra("count", 0) != 0) {
							curPosition = getIntent().getIntExtra("count", 0) - 1;
						} else {
							curPosition = 0;
						}
					}
				}
				if (questionIds.size() > 0) {
					updateQuestion();
				}
				handler.post(updater);
			}
		}).start();
	}

	/**
	 * Hook that subclasses may override; this version sets mark to "Record" for record launches
	 * and fills questionIds with the category's ids, passing false as the last argument.
	 */
	protected void initDataImpl() {
		if (getIntent().getStringExtra("type") != null
				&& getIntent().getStringExtra("type").equalsIgnoreCase(
						"record")) {
			mark = "Record";
		}
		QuestionTable
				.getQuestionIdsByCategory(MainApplication.getDb(),
						getIntent().getIntExtra("categoryId", 0), questionIds,
						false);
	}

	/**
	 * Finds the index of questionId by a linear scan; 0, or an id not in the list, leaves
	 * curPosition unchanged. For ids [11, 42, 57] and id 42, curPosition becomes 1.
	 */
	protected void setCurPosition(int questionId) {
		if (questionId == 0) {
			return;
		}
		for (int i = 0; i < questionIds.size(); i++) {
			// The Integer is unboxed here, so values are compared, not references.
			if (questionIds.get(i) == questionId) {
				curPosition = i;
				return;
			}
		}
	}

	/**
	 * Formats the header from the question_no string with the question's number and description;
	 * subclasses may override it, and it needs question to be non-null.
	 */
	protected String content() {
		return getString(R.string.question_no, question.getQuestionNo(),
				question.getQuestionDesc());
	}

	public void updateView() {
		if (question == null) {
			return;
		}
		String content = this.content();
		tvQuestionDesc.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuestionDesc.setText(EmotionUtil.createRichText(content));
		if (getTextSize() != 0) {
			tvQuestionDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					sp2px(getTextSize()));
			errorCorrection.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					sp2px(getTextSize()));
		} else {
			// With no stored size yet, the description's current size as getTextSize reports it in
			// pixels is saved under "ts", so later +/- presses start from it.
			getSharedPreferences("config", MODE_PRIVATE).edit()
					.putInt("ts", (int) tvQuestionDesc.getTextSize()).commit();
		}
		// All four buttons are shown first, and setLastNextShow then hides back at the first index
		// and forward at the last.
		back.setVisibility(View.VISIBLE);
		forward.setVisibility(View.VISIBLE);
		collect.setVisibility(View.VISIBLE);
		note.setVisibility(View.VISIBLE);
		setLastNextShow();

		// Old item views and wrappers are removed before new ones are built, so items do not pile
		// up from one question to the next.
		lineDetails.removeAllViews();
		releaseDetails();
		for (int i = 0; i < question.getDetails().size(); i++) {
			QuestionDetail detail = question.getDetails().get(i);
			int resourceId = isNightOn() ? R.layout.item_detail_night
					: R.layout.item_detail;
			View item = LayoutInflater
					.from(QuestionActivity.this.getBaseContext()).inflate(
							resourceId, null);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = getResources().getDimensionPixelSize(
					R.dimen.activity_vertical_margin);
			lineDetails.addView(item, lp);

			DetailWrapper detailWrapper;
			int questionType = question.getQuestionType();
			if (questionType == 3
					|| questionType == 23
					|| questionType == 24
					|| questionType == 25
					|| questionType == 26
					|| questionType == 28
					|| questionType == 4
					|| questionType == 29
					|| questionType == 7
					|| questionType == 14) {
				detailWrapper = new DetailWrapper(mark, item, detail,
						getBaseContext(), 0, scroll,
						getTextSize() == 0 ? 0 : sp2px(getTextSize()),
						isNightOn(), QuestionActivity.this.showAnswer);
			} else {
				detailWrapper = new DetailWrapper(mark, item, detail,
						getBaseContext(), 0, scroll,
						getTextSize() == 0 ? 0 : sp2px(getTextSize()),
						isNightOn(), QuestionActivity.this.showAnswer);
			}
			detailsWrapper.add(detailWrapper);
			// The icons show the first detail's collect and note state, the detail that the collect
			// and note buttons act on.
			if (!MainApplication.isHospitalVersion()) {
				// 改变收藏和笔记图标
				if (HistoryTable.instance.isCollect(MainApplication.getDb(),
						question.getDetails().get(0).getQuestionDeatilId())) {
					collect.setImageResource(R.drawable.ic_collect_has);
				} else {
					collect.setImageResource(R.drawable.ic_collect);
				}
				if (!TextUtils.isEmpty(HistoryTable.instance.getNote(
						MainApplication.getDb(), question.getDetails().get(0).getQuestionDeatilId()))) {
					note.setImageResource(R.drawable.ic_note_has);
				} else {
					note.setImageResource(R.drawable.ic_note);
				}
			}
		}
		// Scrolls back to the top so each question is shown from its start.
		this.scroll.fullScroll(ScrollView.FOCUS_UP);
	}

	/**
	 * Clears the saved question action with -1 and an empty name, and records history for the
	 * shown question, before closing.
	 */
	@Override
	public void finish() {
		MainApplication.getInstance().saveQuestionAction(-1, "");
		record();
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeImpl();
	}

	/**
	 * When a question is loaded, re-records it and redraws, so the collect and note icons reflect
	 * changes made while the activity was paused. It then gives the title 64dp side margins.
	 */
	protected void onResumeImpl() {
		if (question != null) {
			record();
			updateView();
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tvTitle.getLayoutParams();
		lp.setMargins(dp2px(64), 0, dp2px(64), 0);
		tvTitle.setLayoutParams(lp);
	}

	/**
	 * Writes a history entry keyed by the first detail's id, together with the question id, the
	 * intent's category id and the question number. Nothing is written without a question or when
	 * it has no details.
	 */
	protected void record() {
		if (question == null) {
			return;
		}
		if (question.getDetails().size() <= 0) {
			return;
		}
		HistoryTable.instance.record(
				MainApplication.getDb(),
				question.getDetails().get(0).getQuestionDeatilId(),
				question.getQuestionId(),
				getIntent().getIntExtra("categoryId", 0),
				question.getQuestionNo());
	}

	/**
	 * Only hides buttons; updateView makes them visible first. With a single question, both are
	 * hidden.
	 */
	protected void setLastNextShow() {
		if (curPosition == 0) {
			back.setVisibility(View.INVISIBLE);
		}
		if (curPosition == questionIds.size() - 1) {
			forward.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each wrapper is released before the list is cleared, so none is dropped without release.
	 */
	private void releaseDetails() {
		for (int i = 0; i < detailsWrapper.size(); i++) {
			detailsWrapper.get(i).release();
		}
		detailsWrapper.clear();
	}

	/**
	 * Steps back one question on a worker thread, then redraws on the UI thread and clears
	 * loadingQuestion there.
	 */
	private void doLast() {
		showProgress("正在加载题目……");
		new Thread(new Runnable() {

			@Override
			public void run() {
				// record runs before curPosition changes, so the history entry belongs to the
				// question being left.
				record();
				curPosition--;
				updateQuestion();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						if (question != null) {
							updateView();
						}
						loadingQuestion = false;
					}
				});
			}
		}).start();

	}

	/**
	 * Passes curPosition + 1 as the 1-based question number (index 0 is number 1) and whether mark
	 * is "Record". An index out of range leaves question unchanged.
	 */
	public void updateQuestion() {
		if (curPosition >= 0 && curPosition < questionIds.size()) {
			question = QuestionTable.getQuestionByQuestionId(
					MainApplication.getDb(),
					questionIds.get(curPosition),
					curPosition + 1,
					mark.equals("Record") ? true : false);
		}
	}

	protected void doNext() {

		showProgress("正在加载题目……");
		// With a single detail, its answer is submitted through doAnswer before moving on.
		if (detailsWrapper.size() == 1) {
			detailsWrapper.get(0).doAnswer();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				record();
				// Keeps the question being left so the UI step can tell whether the question type
				// changed.
				final Question preQuestion = question;
				curPosition++;
				updateQuestion();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgress();
						// Opens CategoryTypeActivity only when a different question was loaded,
						// its type differs from the previous one and this is not the hospital
						// version; e.g. type 3 to type 4 opens it, 3 to 3 does not.
						if (question != null && preQuestion != null
								&& question.getQuestionId() != preQuestion.getQuestionId()) {
							// 跳转到题目类型页面
							if (question.getQuestionType() != preQuestion
									.getQuestionType()) {
								if (!MainApplication.isHospitalVersion()) {
									CategoryTypeActivity.actionLaunch(
											QuestionActivity.this,
											question.getQuestionType());
								}
							}

						}

						updateView();
						loadingQuestion = false;
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		questionIds.clear();
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector before normal dispatch, so flings are seen even
		// over child views that use up the touch.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private GestureDetector.SimpleOnGestureListener mySimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A leftward swipe, with start x more than 120 px past end x, goes to the next
			// question if one exists; e.g. x from 400 to 250 at 300 px/s qualifies.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY
					&& curPosition < questionIds.size() - 1) {
				doNext();
			}
			// A rightward swipe goes back, but not in the hospital version. Returning false leaves
			// the event to other handlers.
			if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY
					&& curPosition > 0
					&& !MainApplication.isHospitalVersion()) {
				doLast();
			}
			return false;
		}
	};
	/**
	 * Set by the back and forward buttons before a load and cleared on the UI thread when it ends,
	 * so presses during a load are ignored.
	 */
	boolean loadingQuestion = false;

	/**
	 * Dispatches by view id; each click also reaches the base class onClick at the end.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_last) {
			if (loadingQuestion) {
				return;
			}
			if (curPosition > 0) {
				loadingQuestion = true;
				doLast();
			}
		} else if (v.getId() == R.id.btn_next) {
			if (loadingQuestion) {
				return;
			}
			if (curPosition < questionIds.size() - 1) {
				loadingQuestion = true;
				doNext();
			}
		} else if (v.getId() == R.id.btn_note) {
			if (question == null) {
				Toast.makeText(getBaseContext(), "没有符合条件的题目！",
						Toast.LENGTH_LONG).show();
				return;
			}
			List<QuestionDetail> details = question.getDetails();
			if (details != null && details.size() <= 0) {
				return;
			}
			NoteActivity.actionLaunch(QuestionActivity.this, details.get(0)
					.getQuestionDeatilId(), question.getQuestionId());
		} else if (v.getId() == R.id.btn_collect) {
			if (question == null) {
				Toast.makeText(getBaseContext(), "没有符合条件的题目！",
						Toast.LENGTH_LONG).show();
				return;
			}
			List<QuestionDetail> details = question.getDetails();
			if (details.size() <= 0) {
				return;
			}
			// Toggles the favourite: the icon is switched first, then the stored collect flag for
			// the first detail is set to the opposite of its current value.
			if (HistoryTable.instance.isCollect(MainApplication.getDb(),
					details.get(0).getQuestionDeatilId())) {
				collect.setImageResource(R.drawable.ic_collect);
				HistoryTable.instance.collect(MainApplication.getDb(),
						question.getQuestionId(), details.get(0)
								.getQuestionDeatilId(), false);
			} else {
				collect.setImageResource(R.drawable.ic_collect_has);
				HistoryTable.instance.collect(MainApplication.getDb(),
						question.getQuestionId(), details.get(0)
								.getQuestionDeatilId(), true);
			}
		} else if (v.getId() == R.id.btn_text_add) {
			// Each press changes the stored size by one; updateView then reapplies it to the
			// description, the error-correction button and the new detail items.
			int textSize = getTextSize() + 1;
			getSharedPreferences("config", MODE_PRIVATE).edit()
					.putInt("ts", textSize).commit();
			updateView();
		} else if (v.getId() == R.id.btn_text_delete) {
			int textSize = getTextSize() - 1;
			getSharedPreferences("config", MODE_PRIVATE).edit()
					.putInt("ts", textSize).commit();
			updateView();
		} else if (v.getId() == R.id.error_correction) {
			if (question == null) {
				Toast.makeText(getBaseContext(), "没有符合条件的题目！",
						Toast.LENGTH_LONG).show();
				return;
			}
			List<QuestionDetail> details = question.getDetails();
			if (details != null && details.size() <= 0) {
				Toast.makeText(getBaseContext(), "没有符合条件的题目！",
						Toast.LENGTH_LONG).show();
				return;
			}
			// Error correction is opened with the first detail's id as a string.
			ErrorCorrectionActivity.actionLaunch(QuestionActivity.this, String
					.valueOf(details.get(0).getQuestionDeatilId()));
		}
		super.onClick(v);
	}
}
