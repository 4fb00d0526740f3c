/*
 * Shows the questions of one category one at a time for reciting, with previous/next navigation.
 * onCreate shows a trial-limit toast when access is missing, then starts initData on a worker
 * thread. That thread fills questionIds, picks curPosition from the intent and loads the Question
 * there, then posts updater to the main handler, which renders it or closes the screen. Back and
 * next clicks record history, move curPosition and reload on a worker thread, with loadingQuestion
 * blocking repeated taps until the UI thread has re-rendered. The collect, note and
 * error-correction buttons all act on the first detail of the current question.
 */
package com.zl.ksassist.activity.question;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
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

/**
 * Subclasses can reuse the navigation and rendering by overriding initDataImpl to fill questionIds
 * another way and by setting mark.
 */
public class ReciteQuestionActivity extends SecondaryBaseActivity {
	private TextView tvQuestionDesc;
	private LinearLayout lineDetails;// 所有题目详情的容器
	protected ImageButton delete, add;
	protected ImageButton note, collect;
	protected View back, forward;
	protected Button errorCorrection;
	private ScrollView scroll;
	/**
	 * Index into questionIds, starting at 0. It is written on worker threads and read on the UI
	 * thread.
	 */
	protected int curPosition = 0;
	/**
	 * Holds a resource id; if onCreate cannot resolve it as a color, textColor falls back to the
	 * parchment color.
	 */
	private final int background = MainApplication.getBackground();
	private int textColor = MainApplication.getTextColor();

	/**
	 * Holds one wrapper per detail view now on screen; updateView releases and clears the old ones
	 * before it builds new ones.
	 */
	private final List<DetailWrapper> detailsWrapper = new ArrayList<DetailWrapper>();
	/**
	 * Filled on the worker thread by initDataImpl; its order is the order that back and next move
	 * through.
	 */
	protected List<Integer> questionIds = new ArrayList<Integer>();
	protected Question question = null;
	protected Handler handler = new Handler();

	protected String mark = "Question";
	protected int count = 0;

	/**
	 * Runs on the main thread after loading. A null question means nothing was loaded, for example
	 * from an empty id list, so the screen closes instead of rendering.
	 */
	protected Runnable updater = () -> {
        // 数据更新结束后的回调
        if (question != null) {
            CategoryTypeActivity.actionLaunch(ReciteQuestionActivity.this,
                    question.getQuestionType());
            updateView(); // 进行界面更新
        } else {
            finish();
        }
    };
	
	/**
	 * The hasAuth extra only counts when yt is true (see hasAuth). initMedicalID is the question
	 * id to open at when no "type" extra is given.
	 */
	public static void actionLaunch(Activity context, int categoryId, String categoryName, int initMedicalID, boolean yt, boolean auth) {
		Intent intent = new Intent(context.getBaseContext(), ReciteQuestionActivity.class);
		intent.putExtra("categoryId", categoryId);
		intent.putExtra("categoryName", categoryName);
		intent.putExtra("initMedicalID", initMedicalID);
		intent.putExtra("tk", true);
		intent.putExtra("yt", yt);
		intent.putExtra("hasAuth", auth);
		context.startActivity(intent);
	}

	private boolean yati(){
		return getIntent().getBooleanExtra("yt", false);
	}
	
	/**
	 * Stays false in question-bank mode whatever the extra says; the result also goes to
	 * getQuestionIdsByCategory.
	 */
	private boolean hasAuth(){
		return yati()&& getIntent().getBooleanExtra("hasAuth", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// In question-bank mode the application check picks the message: 1 means not activated and
		// 2 means expired, and any other value shows no toast.
		if(!yati()){
			int result = MainApplication.getInstance().tikuValidate();
			if (result == 1) {
				Toast.makeText(getBaseContext(), "由于您没有激活题库，只能试用5题！", Toast.LENGTH_LONG).show(); // 表示没有激活题库
			} else if (result == 2) {
				Toast.makeText(getBaseContext(), "由于您的题库已过期，只能试用5题！", Toast.LENGTH_LONG).show(); // 表示题库过期
			}
		}else{
			if(!hasAuth())
				Toast.makeText(getBaseContext(), "由于您没有激活押题，只能试用5题！", Toast.LENGTH_LONG).show(); // 表示没有激活押题
		}

		if (curPosition < 0) {
			curPosition = 0;
		}

		// Safe to start before setContentView: updater touches the views only after it is posted
		// to the main looper, which cannot run it until onCreate has returned.
		initData(); // 初始化数据的过程

		setContentView(isNightOn() ? R.layout.activity_question_night
				: R.layout.activity_question);

		LinearLayout whole = (LinearLayout) this.findViewById(R.id.whole);
		// getColor throws if background is not a usable color id; the catch then keeps the default
		// background and switches the text color.
		try {
			whole.setBackgroundColor(this.getResources().getColor(background));
		} catch (Exception e) {
			e.printStackTrace();
			textColor = getResources().getColor(R.color.text_parchment);
		}

		initTitleBar(getIntent().getStringExtra("categoryName"));

		// 监听点击空白处取消焦点
		scroll = (ScrollView) this.findViewById(R.id.scroll);
		// Returning false hides the keyboard but still lets the scroll view handle the touch.
		scroll.setOnTouchListener((v, event) -> {
            hideSoftKeyboard();
            return false;
        });

		back = this.findViewById(R.id.btn_last);
		back.setOnClickListener(this);
		forward = this.findViewById(R.id.btn_next);
		forward.setOnClickListener(this);

		tvQuestionDesc = (TextView) this.findViewById(R.id.tv_question_desc);
		// A stored size of 0 means none is set, so the layout default is kept; otherwise the size
		// is converted with sp2px and applied in pixels.
		if (this.getTextSize() != 0) {
			tvQuestionDesc
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(getTextSize()));
		}
		tvQuestionDesc.setTextColor(textColor);
		// Alpha 100 of 255 makes the description background partly see-through.
		tvQuestionDesc.getBackground().setAlpha(100);
		lineDetails = (LinearLayout) this.findViewById(R.id.line_details);

		collect = (ImageButton) this.findViewById(R.id.btn_collect);
		collect.setOnClickListener(this);
		note = (ImageButton) this.findViewById(R.id.btn_note);
		note.setOnClickListener(this);
		add = (ImageButton) this.findViewById(R.id.btn_text_add);
		add.setOnClickListener(this);
		delete = (ImageButton) this.findViewById(R.id.btn_text_delete);
		delete.setOnClickListener(this);
		
		errorCorrection = (Button) this.findViewById(R.id.error_correction);
		if (this.getTextSize() != 0) {
			errorCorrection
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(getTextSize()));
		}
		errorCorrection.setOnClickListener(this);
	}

	/**
	 * 数据初始化 通过数据库操作来实现
	 */
	protected void initData() {
		new Thread(() -> {
            initDataImpl();
            // With type "record", a count of n opens at index n-1 (count 5 gives index 4) and a
            // count of 0 opens at index 0. Any other non-empty type leaves curPosition as it is.
            // With no type, the code looks up initMedicalID.
            if (!TextUtils.isEmpty(getIntent().getStringExtra("type"))) {
                if (getIntent().getStringExtra("type").equalsIgnoreCase("record")) {
                    if (getIntent().getIntExtra("count", 0) != 0) {
                        curPosition = getIntent().getIntExtra("count", 0) - 1;
                    } else {
                        curPosition = 0;
                    }
                }
            } else {
                // 没有记录值直接跳转到initMedicalID的值所在的位置方法
                setCurPosition(getIntent()
                        .getIntExtra("initMedicalID", 0));
            }

            // With no ids, question stays null and updater finishes the activity.
            if (questionIds.size() > 0) {
                updateQuestion(); // 更新当前问题
            }
            handler.post(updater); // 调用数据更新后的回调
        }).start();
	}

	/**
	 * 记录当前题目的浏览历史
	 */
	protected void record() {

		// History is written for the first detail only, along with the question id, the category
		// and the question number.
		if (question == null) {
			return;
		}

		if (question.getDetails().size() == 0) {
			return;
		}
		
		HistoryTable.instance.record(MainApplication.getDb(),
				question.getDetails().get(0).getQuestionDeatilId(), question.getQuestionId(), getIntent().getIntExtra("categoryId", 0), question.getQuestionNo());
	}

	/**
	 * The second value is the 1-based position of the question, so index 4 is passed as 5. An index
	 * outside the list, as after onDestroy has cleared it, leaves question unchanged.
	 */
	private void updateQuestion() {
		if (curPosition >= 0 && curPosition < questionIds.size()) {
			question = QuestionTable.getQuestionByQuestionId(MainApplication.getDb(), questionIds
					.get(curPosition), curPosition + 1, false);
		}
	}


	protected void initDataImpl() {
		mark = "Question";
		// The list is filled in place, so questionIds keeps its identity for the other methods.
		QuestionTable.getQuestionIdsByCategory(MainApplication.getDb(), getIntent().getIntExtra("categoryId", 0),
				questionIds, hasAuth());
	}

    /**
     * 根据题目ID查找并设置当前位置
     * 
     * @param initId 题目ID，为0时不处理
     */
	protected void setCurPosition(int initId) {
		// An id of 0, or an id not found in the list, leaves curPosition unchanged; the first
		// match wins.
		if (initId == 0)
			return;
		for (int i = 0; i < questionIds.size(); ++i) {
			// Comparing an Integer with an int unboxes it, so this compares values, not
			// references.
			if (questionIds.get(i) == initId) {
				curPosition = i;
				break;
			}
		}
	}

	/**
	 * 界面更新
	 */
	private void updateView() {
		if (question == null)
			return;

		String desc = getString(R.string.question_no, question.getQuestionNo(),
                question.getQuestionDesc());
		// LinkMovementMethod makes links in the rich text clickable.
		tvQuestionDesc.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuestionDesc.setText(EmotionUtil.createRichText(desc));
		// With no stored size, the description's current size, which TextView reports in pixels,
		// is saved under "ts", the key that the text-size buttons write.
		if (this.getTextSize() != 0) {
			tvQuestionDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					sp2px(getTextSize()));
			errorCorrection.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					sp2px(getTextSize()));
		} else {
			SharedPreferences prefs = this.getSharedPreferences("config",
					Context.MODE_PRIVATE);
			prefs.edit().putInt("ts", (int) tvQuestionDesc.getTextSize())
					.commit();
		}

		// Everything is made visible again first, because an earlier render may have hidden an
		// arrow; setLastNextShow then hides the arrows at the ends.
		back.setVisibility(View.VISIBLE);
		forward.setVisibility(View.VISIBLE);
		collect.setVisibility(View.VISIBLE);
		note.setVisibility(View.VISIBLE);
		setLastNextShow();

		// Clearing the container and the wrappers first keeps each detail from showing twice after
		// a re-render.
		lineDetails.removeAllViews(); // 最好能够重用
		releaseDetails();
		for (int i = 0; i < question.getDetails().size(); ++i) {
			QuestionDetail detail = question.getDetails().get(i);
			View view = LayoutInflater.from(getBaseContext()).inflate(
					isNightOn() ? R.layout.item_detail_night
							: R.layout.item_detail, null);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = getResources().getDimensionPixelSize(
					R.dimen.activity_vertical_margin);
			lineDetails.addView(view, layoutParams); // 添加子项的view
			
			switch (question.getQuestionType()) {
			case 3:
			case 23:
			case 24:
			case 25:
			case 26:
			case 28:
			case 4:
			case 29:
			case 7:
			case 14:
				detailsWrapper.add(new DetailWrapper(mark, view, detail,
						getBaseContext(), 0, scroll, getTextSize() == 0 ? 0
								: sp2px(getTextSize()), isNightOn(), true));
				break;
			default:
				detailsWrapper.add(new DetailWrapper(mark, view, detail,
						getBaseContext(), 0, scroll, getTextSize() == 0 ? 0
								: sp2px(getTextSize()), isNightOn(), true));
				break;
			}
			
			// The icons show the first detail's state, the detail that the collect and note buttons
			// act on.
			if(!MainApplication.isHospitalVersion()){
				if(HistoryTable.instance.isCollect(MainApplication.getDb(), question.getDetails().get(0).getQuestionDeatilId()))
					collect.setImageResource(R.drawable.ic_collect_has);
				else
					collect.setImageResource(R.drawable.ic_collect);
				
				if(!TextUtils.isEmpty(HistoryTable.instance.getNote(MainApplication.getDb(), question.getDetails().get(0).getQuestionDeatilId())))
					note.setImageResource(R.drawable.ic_note_has);
				else
					note.setImageResource(R.drawable.ic_note);
			}
		}

		// 滚动
		scroll.fullScroll(ScrollView.FOCUS_DOWN);
		
		// This runs after collect was made visible above, so in yt mode it always ends hidden.
		if(yati()){
			collect.setVisibility(View.GONE);
		}
	}

	private void releaseDetails() {
		for (int i = 0; i < detailsWrapper.size(); ++i) {
			detailsWrapper.get(i).release();
		}
		detailsWrapper.clear();
	}

	@Override
	public void finish() {
		// History for the current question is written before the activity goes away.
		MainApplication.getInstance().saveQuestionAction(-1, "");
		record();
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On the first resume question is still null because loading is asynchronous. Later
		// resumes, such as returning from the note screen, record history and re-render, which
		// reloads the collect and note icons.
		if(question != null){
			record();
			updateView();
		}
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tvTitle
				.getLayoutParams();
		// Margins of 64dp on each side keep the title clear of the title-bar buttons.
		params.setMargins(dp2px(64), 0, dp2px(64), 0);
		tvTitle.setLayoutParams(params);
	}

	protected void setLastNextShow() {
		// With a single question both checks hit, so both arrows are hidden.
		if (curPosition == 0) {
			back.setVisibility(View.INVISIBLE);
		}
		if (curPosition == questionIds.size() - 1) {
			forward.setVisibility(View.INVISIBLE);
		}
	}

	private void doLast() {
		showProgress("正在加载题目……"); // 转圈
		// 启动新的线程实现获取题目
		new Thread(() -> {
			// History is recorded before the index changes, so it is stored for the question being
			// left.
			record();
			curPosition--; // 进度减一
			updateQuestion();
			runOnUiThread(() -> {
				dismissProgress(); // 取消转圈
				if (question != null) {
					updateView();
				}
				loadingQuestion = false;
			});
		}).start();
	}


	private void doNext() {
		showProgress("正在加载题目……");
		// With exactly one detail, that detail is answered on the UI thread before the next
		// question loads.
		if (detailsWrapper.size() == 1) { //只有一个题目的时候
			detailsWrapper.get(0).doAnswer(); //直接进行回答
		}
		new Thread(() -> {
			record();
			// The question being left is kept so that a change of type can be noticed. For
			// example, going from type 3 to type 4 opens CategoryTypeActivity before rendering,
			// except in the hospital version.
			Question preQuestion = question;
			curPosition++;
			updateQuestion();

			runOnUiThread(() -> {
				dismissProgress();

				// 题目类型改变时启动题型界面
				if(question != null && preQuestion != null && question.getQuestionId() != preQuestion.getQuestionId() 
						&& question.getQuestionType() != preQuestion.getQuestionType()){
					if (!MainApplication.isHospitalVersion())
						CategoryTypeActivity.actionLaunch(
								ReciteQuestionActivity.this,
								question.getQuestionType());
				}

				updateView();
				loadingQuestion = false;
			});
		}).start();
	}

	@Override
	protected void onDestroy() {
		// Clearing the ids makes a worker that is still running find curPosition out of range, so
		// it leaves question as it was.
		questionIds.clear();
		super.onDestroy();
	}

	/**
	 * Set on the UI thread before a worker starts and cleared on the UI thread after rendering;
	 * while it is true, back and next taps are ignored.
	 */
	boolean loadingQuestion = false;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_last) {
			if (loadingQuestion){
				return;
			}
			// The bounds checks here and for next mean doLast and doNext never step outside
			// questionIds.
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
			if (details != null) {
				if (details.size() == 0) {
					return;
				}
			}

			NoteActivity.actionLaunch(this, details.get(0).getQuestionDeatilId(), question.getQuestionId());
		} else if (v.getId() == R.id.btn_collect) {
			if (question == null) {
				Toast.makeText(getBaseContext(), "没有符合条件的题目！",
						Toast.LENGTH_LONG).show();
				return;
			}

			List<QuestionDetail> details = question.getDetails();
			if (details.size() <= 0)
				return;
			
			// The icon is switched before the database write, toggling the first detail between
			// collected and not collected.
			if(HistoryTable.instance.isCollect(MainApplication.getDb(), details.get(0).getQuestionDeatilId())){
				collect.setImageResource(R.drawable.ic_collect);
				HistoryTable.instance.collect(MainApplication.getDb(), question.getQuestionId(), details.get(0).getQuestionDeatilId(), false);
			}else{
				collect.setImageResource(R.drawable.ic_collect_has);
				HistoryTable.instance.collect(MainApplication.getDb(), question.getQuestionId(), details.get(0).getQuestionDeatilId(), true);
			}
		} else if (v.getId() == R.id.btn_text_add) {
			// The size goes up by one step, is saved under "ts" and is reapplied by updateView;
			// delete does the same downward.
			int ts = this.getTextSize();
			ts++;
			this.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
					.putInt("ts", ts).commit();

			updateView();
		} else if (v.getId() == R.id.btn_text_delete) {
			int ts = this.getTextSize();
			ts--;
			this.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
					.putInt("ts", ts).commit();

			updateView();
		} else if (v.getId() == R.id.error_correction) {
			if (question == null) {
				Toast.makeText(getBaseContext(), "没有符合条件的题目！",
						Toast.LENGTH_LONG).show();
				return;
			}

			List<QuestionDetail> details = question.getDetails();
			if (details != null) {
				if (details.size() <= 0) {
					Toast.makeText(getBaseContext(), "没有符合条件的题目！",
							Toast.LENGTH_LONG).show();
					return;
				}
			}

			ErrorCorrectionActivity.actionLaunch(this, String.valueOf(details.get(0).getQuestionDeatilId()));
		}

		// Every click also reaches the base class, including those already handled above.
		super.onClick(v);
	}
}
