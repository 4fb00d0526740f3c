/*
 * Exam screen for one point tag. initDataImpl loads the tag's question ids and keeps only the
 * first ten unless tikuValidate returns 3, and updateQuestion loads each question through
 * queryPointQuestion. A receiver registered in onCreate records answer results broadcast under
 * "com.detailwrapper.result". Subclasses can add more actions through addKsAction and handle them
 * in handleOtherAction, or override handleAnswer. The submit button appears on the last question
 * and always tallies the results on a worker thread before opening KSResultActivity.
 */
package com.zl.ksassist.activity.point;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.kszn.KSResultActivity;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.activity.question.QuestionDetail;
import com.zl.ksassist.db.QuestionTable;

public class PKSActivity extends QuestionActivity {
    public static void actionLaunch(Activity from, String tagId, String cname) {
        Intent it = new Intent(from.getBaseContext(), PKSActivity.class);
        it.putExtra("tid", tagId);
        it.putExtra("categoryName", cname);
        from.startActivity(it);
    }

    /**
     * Keyed by question detail id, with the value telling whether the answer was right. It is
     * protected so subclasses can read or fill it.
     */
    protected SparseBooleanArray results = new SparseBooleanArray();
    private int compareCount = 0;
    private int rightCount = 0;
    private ResultReceiver receiver;

    /**
     * A broadcast without "queId" is stored under key 0, and a missing "ret" counts as wrong.
     */
    protected void handleAnswer(Intent intent) {
        results.put(intent.getIntExtra("queId", 0), intent.getBooleanExtra("ret", false));
    }

    private void regist() {
        receiver = new ResultReceiver();
        IntentFilter filter = new IntentFilter("com.detailwrapper.result");
        // Extra actions must be added before registration, because the filter cannot be changed
        // once the receiver is registered.
        addKsAction(filter);
        // RECEIVER_NOT_EXPORTED is required on Android 13 and later and keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void unregist() {
        // The guard makes a repeated call harmless instead of throwing on a second unregister.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregist();
    }

    protected Button btnKs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnKs = findViewById(R.id.btn_submit_ks);
        btnKs.setOnClickListener(this);
        btnKs.setVisibility(View.GONE);
        regist();
    }

    @Override
    public void initDataImpl() {
        mark = "KsTest";
        QuestionTable.getPointQuestionIds(MainApplication.getDb(),
                getIntent().getStringExtra("tid"), questionIds);
        // Removing from the end keeps the earlier indices stable. For example, 15 ids lose indices
        // 14 down to 10, leaving the first 10.
        if (questionIds.size() > 10 && 3 != MainApplication.getInstance().tikuValidate()) {
            for (int i = questionIds.size() - 1; i >= 10; i--) {
                questionIds.remove(i);
            }
        }
    }

    @Override
    protected void record() {
    }

    @Override
    protected void setLastNextShow() {
        if (question == null) {
            return;
        }
        // Back is hidden at the first question, or for type 4 and 29 questions when the previous
        // id resolves to the same question, which stops back-navigation inside one grouped
        // question.
        if (curPosition == 0) {
            back.setVisibility(View.INVISIBLE);
        } else if ((question.getQuestionType() == 4 || question.getQuestionType() == 29)
                && QuestionTable.getQuestionByQuestionId(MainApplication.getDb(),
                questionIds.get(curPosition - 1), curPosition, false).getQuestionId()
                == question.getQuestionId()) {
            back.setVisibility(View.INVISIBLE);
        }
        // Submit is hidden on every call and shown only at the last index, replacing the forward
        // button.
        btnKs.setVisibility(View.GONE);
        if (curPosition == questionIds.size() - 1) {
            forward.setVisibility(View.INVISIBLE);
            btnKs.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit_ks) {
            doKsAnalysis();
        } else {
            super.onClick(v);
        }
    }

    /**
     * 提交试卷
     */
    public void doKsAnalysis() {
        // Unlike a submit with no answers elsewhere, this path always scores, so an empty results
        // map still opens the result screen with 0 right.
        showProgress("正在统计考试数据，请稍候……");
        compareCount = 0;
        rightCount = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < questionIds.size(); i++) {
                    int qid = questionIds.get(i);
                    // i + 1 is passed as the 1-based position of the question in the exam.
                    Question qt = QuestionTable.queryPointQuestion(qid, i + 1, MainApplication.getDb());
                    QuestionDetail qd = qt.getDetails().get(0);
                    if (qt.isAnswerCompare()) {
                        compareCount++;
                        // Only questions flagged isAnswerCompare count toward the total, and an
                        // unanswered detail id reads false.
                        if (results.get(qd.getQuestionDeatilId())) {
                            rightCount++;
                        }
                    }
                }
                // Counters are written on the worker thread and read only after it posts back to
                // the UI thread.
                PKSActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        KSResultActivity.actionLaunch(PKSActivity.this, rightCount, compareCount);
                    }
                });
            }
        }).start();
    }

    @Override
    public void updateQuestion() {
        // An out-of-range position leaves the current question unchanged instead of throwing.
        if (curPosition < 0 || curPosition >= questionIds.size()) {
            return;
        }
        question = QuestionTable.queryPointQuestion(questionIds.get(curPosition), curPosition + 1, MainApplication.getDb());
    }

    class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The result action goes to handleAnswer, and any action a subclass added through
            // addKsAction goes to handleOtherAction.
            if ("com.detailwrapper.result".equals(intent.getAction())) {
                handleAnswer(intent);
            } else {
                handleOtherAction(intent);
            }
        }
    }

    /**
     * Empty by default, so the base screen listens only for answer results.
     */
    protected void addKsAction(IntentFilter filter) {
    }

    protected void handleOtherAction(Intent intent) {
    }
}
