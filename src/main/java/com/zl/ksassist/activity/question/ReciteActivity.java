/*
 * Shows the questions of one category one at a time for reciting, with buttons to move back and
 * forward, collect, take notes, change text size and report errors. The question ids and the first
 * question load on a worker thread, which then posts updater to the main-thread handler to render
 * the question. Moving back or forward changes curPosition and reloads question on a new worker
 * thread, then redraws on the UI thread. curPosition, questionIds and question are shared between
 * those threads, and loadingQuestion stops a second move while one is running. The detail views in
 * lineDetails are rebuilt on each redraw.
 */
package com.zl.ksassist.activity.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class ReciteActivity extends SecondaryBaseActivity {


    /**
     * 前一个题
     */
    protected View back;
    /**
     * 下一个题
     */
    protected View forward;

    /**
     * 收藏按钮
     */
    protected ImageButton collect;
    /**
     * 笔记按钮
     */
    protected ImageButton note;
    /**
     * 增大字体
     */
    protected ImageButton add;
    /**
     * 减小字体
     */
    protected ImageButton delete;
    /**
     * 纠错按钮
     */
    protected Button errorCorrection;
    /**
     * 滚动单位
     */
    private ScrollView scroll;
    /**
     * 页面背景
     */
    private final int background = MainApplication.getBackground();
    /**
     * 字体颜色
     */
    private int textColor = MainApplication.getTextColor();

    /**
     * 题干内容
     */
    private TextView tvQuestionDesc;
    /**
     * 题目细节
     */
    private LinearLayout lineDetails;
    /**
     * 整体布局
     */
    private LinearLayout whole;

    /**
     * 题目细节容器
     */
    private final List<DetailWrapper> detailsWrapper = new ArrayList<>();
    /**
     * 当前题目位置
     */
    protected int curPosition = 0;
    /**
     * 当前类型下所有题目id的集合
     */
    protected List<Integer> questionIds = new ArrayList<>();
    /**
     * Question currently shown; null until the first load finishes, written on worker threads and
     * read on the UI thread.
     */
    protected Question question = null;
    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run on
     * the UI thread.
     */
    protected Handler handler = new Handler();
    /**
     * 题目类型标签，默认是Question
     * 取值为：Record/Question
     */
    protected String mark = "Question";

    protected int count = 0;

    /**
     * Starts this activity for a category, positioned on the given question id, and stores the
     * category as the current question action.
     */
    public static void actionLaunch(Activity context, int id, String title, int questionId) {
        context.startActivity(new Intent(context.getBaseContext(), ReciteActivity.class)
                .putExtra("categoryId", id)
                .putExtra("categoryName", title)
                .putExtra("initMedicalID", questionId)
                .putExtra("tk", true));
        MainApplication.getInstance().saveQuestionAction(id, title);
    }

    /**
     * Same as the shorter overload but also passes count and type; type "record" makes initData
     * start at position count - 1 instead of searching for questionId.
     */
    public static void actionLaunch(Activity context, int tkId, String tkName, int questionId, int count, String tp) {
        context.startActivity(new Intent(context.getBaseContext(), ReciteActivity.class)
                .putExtra("categoryId", tkId)
                .putExtra("categoryName", tkName)
                .putExtra("initMedicalID", questionId)
                .putExtra("count", count)
                .putExtra("type", tp)
                .putExtra("tk", true));
        MainApplication.getInstance().saveQuestionAction(tkId, tkName);
    }

    /**
     * Only results 1 and 2 from tikuValidate show a long toast about the five-question trial
     * limit; any other code shows nothing.
     */
    public void validateToast() {
        int code = MainApplication.getInstance().tikuValidate();
        if (code == 1) {
            Toast.makeText(getBaseContext(), "由于您没有激活题库，只能试用5题！", Toast.LENGTH_LONG).show();
        } else if (code == 2) {
            Toast.makeText(getBaseContext(), "由于您的题库已过期，只能试用5题！", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validateToast();
        // Starts the background load before the layout exists; the view work it triggers is posted
        // to handler, so it can only run after onCreate returns.
        initData();

        if (curPosition < 0) {
            curPosition = 0;
        }

        //加载布局
        if (isNightOn()) {
            setContentView(R.layout.activity_question_night);
        } else {
            setContentView(R.layout.activity_question);
        }
        //改变背景
        whole = (LinearLayout) findViewById(R.id.whole);
        // If the background colour lookup throws, the text colour falls back to the parchment
        // colour.
        try {
            whole.setBackgroundColor(getResources().getColor(background));
        } catch (Exception e) {
            e.printStackTrace();
            textColor = getResources().getColor(R.color.text_parchment);
        }
        //标题
        initTitleBar(getIntent().getStringExtra("categoryName"));
        //滚动单位
        scroll = (ScrollView) findViewById(R.id.scroll);
        scroll.setOnTouchListener((v, event) -> {
            hideSoftKeyboard();
            return false;
        });

        back = findViewById(R.id.btn_last);
        back.setOnClickListener(this);
        forward = findViewById(R.id.btn_next);
        forward.setOnClickListener(this);
        tvQuestionDesc = (TextView) findViewById(R.id.tv_question_desc);
        // A text size of 0 means no size is saved yet, so the layout's default size is kept.
        if (getTextSize() != 0) {
            tvQuestionDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(getTextSize()));
        }
        tvQuestionDesc.setTextColor(textColor);
        // Alpha 100 of 255 makes the question text's background partly transparent.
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
        if (getTextSize() != 0) {
            errorCorrection.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(getTextSize()));
        }
        errorCorrection.setOnClickListener(this);
    }

    protected void initData() {
        // Loads on a worker thread, then hands rendering to the UI thread through
        // handler.post(updater).
        new Thread(() -> {
            initDataImpl();

            // With no type extra, the position is found by question id; with type "record" it
            // comes from count, e.g. count 3 gives curPosition 2, and count 0 gives 0.
            if (TextUtils.isEmpty(getIntent().getStringExtra("type"))) {
                setCurPosition(getIntent().getIntExtra("initMedicalID", 0));
            } else {
                if (getIntent().getStringExtra("type").equalsIgnoreCase("record")) {
                    if (getIntent().getIntExtra("count", 0) != 0)
                        curPosition = getIntent().getIntExtra("count", 0) - 1;
                    else
                        curPosition = 0;
                }
            }

            // An empty category leaves question null, so updater shows nothing.
            if (questionIds.size() > 0) {
                updateQuestion();
            }

            handler.post(updater);

        }).start();
    }

    protected void initDataImpl() {

        // A "record" type switches mark to "Record", which updateQuestion passes on as true when
        // loading each question.
        if (getIntent().getStringExtra("type") != null) {
            if (getIntent().getStringExtra("type").equalsIgnoreCase("record"))
                mark = "Record";
        }

        //找到所有本分类试题Id集合
        QuestionTable.getQuestionIdsByCategory(MainApplication.getDb(), getIntent().getIntExtra("categoryId", 0), questionIds, false);

    }


    /**
     * Linear search for the id: with questionIds [10, 42, 7] and id 42 the position becomes 1. An
     * id of 0, or one not in the list, leaves curPosition unchanged.
     */
    protected void setCurPosition(int initMedicalId) {
        if (initMedicalId == 0) {
            return;
        }
        for (int i = 0; i < questionIds.size(); ++i) {
            if (questionIds.get(i) == initMedicalId) {
                this.curPosition = i;
                return;
            }
        }

    }

    /**
     * 题干文本
     */
    protected String content() {
        // Fills the question_no string resource with the question number and its description.
        return getString(R.string.question_no, question.getQuestionNo(), question.getQuestionDesc());
    }

    /**
     * Runs on the UI thread after the first load and opens CategoryTypeActivity for the question's
     * type unless this is the hospital version.
     */
    protected Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (question != null && !MainApplication.isHospitalVersion()) {
                CategoryTypeActivity.actionLaunch(ReciteActivity.this, question.getQuestionType());
            }
            updateView();
        }
    };

    /**
     * Redraws everything for question; does nothing while question is null.
     */
    public void updateView() {
        if (question == null) {
            return;
        }
        String source = content();

        tvQuestionDesc.setMovementMethod(LinkMovementMethod.getInstance());
        tvQuestionDesc.setText(EmotionUtil.createRichText(source));

        // When no size is saved, the current pixel size of the question text is written to "ts";
        // otherwise the saved size, converted from sp, is applied to the question text and the
        // error button.
        if (getTextSize() == 0) {
            getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("ts", (int) tvQuestionDesc.getTextSize()).commit();
        } else {
            tvQuestionDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(getTextSize()));
            errorCorrection.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(getTextSize()));
        }
        back.setVisibility(View.VISIBLE);
        forward.setVisibility(View.VISIBLE);
        collect.setVisibility(View.VISIBLE);
        note.setVisibility(View.VISIBLE);
        // Shows all navigation buttons first, then hides the ones that cannot move.
        setLastNextShow();

        // Old wrappers are released and cleared before new ones are built, so detailsWrapper holds
        // only the current question's details.
        lineDetails.removeAllViews();
        releaseDetails();
        for (int i = 0; i < question.getDetails().size(); i++) {
            QuestionDetail detail = question.getDetails().get(i);
            // Inflated with no parent; the layout params added next set its full width and top
            // margin.
            @SuppressLint("InflateParams")
            View item = LayoutInflater.from(getBaseContext())
                    .inflate((isNightOn() ? R.layout.item_detail_night : R.layout.item_detail), null);
            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lps.topMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
            lineDetails.addView(item, lps);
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
                    detailsWrapper.add(new DetailWrapper(mark, item, detail, getBaseContext()
                            , 0, scroll, (getTextSize() == 0 ? 0 : sp2px(getTextSize())), isNightOn(), true));
                    break;
                default:
                    detailsWrapper.add(new DetailWrapper(mark, item, detail, getBaseContext()
                            , 0, scroll, (getTextSize() == 0 ? 0 : sp2px(getTextSize())), isNightOn(), true));
                    break;
            }

            // The icons show the first detail's state, the detail that the collect and note buttons act on.
            if (!MainApplication.isHospitalVersion()) {
                if (HistoryTable.instance.isCollect(MainApplication.getDb(), question.getDetails().get(0).getQuestionDeatilId())) {
                    collect.setImageResource(R.drawable.ic_collect_has);
                } else {
                    collect.setImageResource(R.drawable.ic_collect);
                }
                if (!TextUtils.isEmpty(HistoryTable.instance.getNote(MainApplication.getDb(), question.getDetails().get(0).getQuestionDeatilId()))) {
                    note.setImageResource(R.drawable.ic_note_has);
                } else {
                    note.setImageResource(R.drawable.ic_note);
                }
            }

        }
        // Each new question starts scrolled to the top.
        scroll.fullScroll(ScrollView.FOCUS_UP);

    }

    @Override
    public void finish() {
        // Resets the saved question action to -1 and an empty name, and records the shown question
        // before closing.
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
     * On return to this screen the question is recorded again and redrawn, which refreshes the
     * collect and note icons.
     */
    protected void onResumeImpl() {
        if (question != null) {
            record();
            updateView();
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tvTitle.getLayoutParams();
        // Gives the title 64dp on the left and right.
        params.setMargins(dp2px(64), 0, dp2px(64), 0);//4个参数按顺序分别是左上右下
        tvTitle.setLayoutParams(params);
    }


    /**
     * History is kept against the first detail's id plus the question id, the categoryId extra and
     * the question number; nothing is written without a question or details.
     */
    protected void record() {
        if (question == null) {
            return;
        }
        if (question.getDetails().size() == 0) {
            return;
        }
        HistoryTable.instance.record(MainApplication.getDb(), question.getDetails().get(0).getQuestionDeatilId(), question.getQuestionId(), getIntent().getIntExtra("categoryId", 0), question.getQuestionNo());
    }

    /**
     * 判断是否显示前进和后退按钮
     */
    protected void setLastNextShow() {
        // With questionIds of size 3, position 0 hides back and position 2 hides forward; a single
        // question hides both.
        if (curPosition == 0) {
            back.setVisibility(View.INVISIBLE);
        }
        if (curPosition == questionIds.size() - 1) {
            forward.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 释放details wrapper
     */
    private void releaseDetails() {
        for (int i = 0; i < detailsWrapper.size(); i++) {
            detailsWrapper.get(i).release();
        }
        detailsWrapper.clear();
    }

    /**
     * Set by onClick before doLast or doNext starts and cleared on the UI thread once the new
     * question is drawn, so taps in between are ignored.
     */
    boolean loadingQuestion = false;

    /**
     * Records the question being left, then loads the previous one off the UI thread and redraws
     * it on the UI thread.
     */
    private void doLast() {
        showProgress("正在加载题目……");
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
                curPosition--;
                updateQuestion();
                runOnUiThread(() -> {
                    dismissProgress();
                    if (question != null)
                        updateView();
                    loadingQuestion = false;
                });
            }
        }).start();
    }

    /**
     * Leaves question unchanged when curPosition is out of range; the second-to-last argument is
     * the 1-based position, e.g. position 0 is shown as number 1.
     */
    public void updateQuestion() {
        if (curPosition >= 0 && curPosition < questionIds.size()) {
            question = QuestionTable.getQuestionByQuestionId(MainApplication.getDb(), questionIds.get(curPosition), curPosition + 1, mark.equals("Record"));
        }
    }

    protected void doNext() {
        showProgress("正在加载题目……");
        // With exactly one detail, its doAnswer runs before moving on.
        if (detailsWrapper.size() == 1) {
            detailsWrapper.get(0).doAnswer();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
                // Keeps the previous question so the type change can be detected after the load.
                final Question pre_question = question;
                curPosition++;
                updateQuestion();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (question != null) {
                            if (pre_question != null) {
                                // CategoryTypeActivity opens only when both the id and the type
                                // differ from the previous question, and not in the hospital
                                // version.
                                if (question.getQuestionId() != pre_question.getQuestionId()
                                        && question.getQuestionType() != pre_question.getQuestionType()
                                        && !MainApplication.isHospitalVersion()) {
                                    CategoryTypeActivity.actionLaunch(ReciteActivity.this, question.getQuestionType());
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
    public void onClick(View v) {

        if (v.getId() == R.id.btn_last) {
            if (loadingQuestion) {
                return;
            }
            // Bounds are checked here, so doLast and doNext always move to a position inside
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
                Toast.makeText(getBaseContext(), "没有符合条件的题目！", Toast.LENGTH_LONG).show();
                return;
            }
            List<QuestionDetail> details = question.getDetails();
            // Notes and collecting act on the first detail only, matching the icons set in
            // updateView.
            if (details != null && details.size() <= 0) {
                return;
            }
            NoteActivity.actionLaunch(ReciteActivity.this, details.get(0).getQuestionDeatilId(), question.getQuestionId());
        } else if (v.getId() == R.id.btn_collect) {
            if (question == null) {
                Toast.makeText(getBaseContext(), "没有符合条件的题目！", Toast.LENGTH_LONG).show();
                return;
            }
            List<QuestionDetail> details = question.getDetails();
            if (details.size() <= 0) {
                return;
            }
            // Toggles the collected state: the icon changes first, then the new state is written
            // with the question id and the first detail's id.
            if (HistoryTable.instance.isCollect(MainApplication.getDb(), details.get(0).getQuestionDeatilId())) {
                collect.setImageResource(R.drawable.ic_collect);
                HistoryTable.instance.collect(MainApplication.getDb(), this.question.getQuestionId(), details.get(0).getQuestionDeatilId(), false);
            } else {
                collect.setImageResource(R.drawable.ic_collect_has);
                HistoryTable.instance.collect(MainApplication.getDb(), this.question.getQuestionId(), details.get(0).getQuestionDeatilId(), true);
            }
        } else if (v.getId() == R.id.btn_text_add) {
            // Saves one step larger under "ts" and redraws; for example a saved size of 16 becomes
            // 17.
            int ts = getTextSize() + 1;
            getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("ts", ts).apply();
            updateView();
        } else if (v.getId() == R.id.btn_text_delete) {
            int ts = getTextSize() - 1;
            getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("ts", ts).apply();
            updateView();
        } else if (v.getId() == R.id.error_correction) {
            if (question == null) {
                Toast.makeText(getBaseContext(), "没有符合条件的题目！", Toast.LENGTH_LONG).show();
                return;
            }
            List<QuestionDetail> details = question.getDetails();
            if (details != null && details.size() == 0) {
                Toast.makeText(getBaseContext(), "没有符合条件的题目！", Toast.LENGTH_LONG).show();
                return;
            }
            ErrorCorrectionActivity.actionLaunch(ReciteActivity.this, String.valueOf(details.get(0).getQuestionDeatilId()));
        }
        // Every click, including the ones handled above, is also passed to the base class.
        super.onClick(v);
    }
}
