/*
 * An exam-mode question screen for one category. It is launched with category, auth and mark
 * extras, and it loads that category's question ids, keeping at most five when auth is false. A
 * receiver registered in onCreate listens for the "com.detailwrapper.result" broadcast; broadcasts
 * carrying a non-empty "qa" extra record a right or wrong result per question detail, and the rest
 * are handed to YatiKsModule.saveHistory. The submit button shows only on the last question. When
 * results exist, it tallies them on a worker thread and opens KSResultActivity; otherwise it
 * uploads the stored exam data and finishes on a reply containing "Y".
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.YatiKsModule;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.activity.question.QuestionDetail;
import com.zl.ksassist.db.QuestionTable;
import com.zl.ksassist.network.http.ResponseCallback;

public class YatiKSActivity extends QuestionActivity {
    public static void actionLaunch(Activity activity, int cid, String cname, int medicalId, boolean auth, String mark) {
        activity.startActivity(new Intent(activity.getBaseContext(), YatiKSActivity.class)
                .putExtra("categoryId", cid)
                .putExtra("categoryName", cname)
                .putExtra("initMedicalID", medicalId)
                .putExtra("auth", auth)
                .putExtra("mark", mark));
    }

    /**
     * Maps a question detail id to whether it was answered right. The broadcast receiver fills it,
     * and the counting thread in doKsAnalysis reads it; whether it is empty decides which submit
     * path runs.
     */
    private SparseBooleanArray results = new SparseBooleanArray();
    /**
     * Both counters are reset and incremented on the worker thread, then read on the UI thread
     * through runOnUiThread once counting ends.
     */
    private int compareCount = 0;
    private int rightCount = 0;
    private ResultReceiver receiver;

    /**
     * From Android 13 on, a runtime receiver must declare an export flag; RECEIVER_NOT_EXPORTED
     * keeps broadcasts from other apps out.
     */
    private void regist() {
        receiver = new ResultReceiver();
        IntentFilter filter = new IntentFilter("com.detailwrapper.result");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The null check stops a second call from unregistering twice, which would throw. Clearing the
     * field afterwards also tells the upload callback that the screen has been destroyed.
     */
    private void unregist() {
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

    private Button btnKs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnKs = findViewById(R.id.btn_submit_ks);
        btnKs.setOnClickListener(this);
        btnKs.setVisibility(View.GONE);
        regist();
        // Unactivated users get a trial notice that matches the five-question cap in initDataImpl.
        if (!getIntent().getBooleanExtra("auth", false)) {
            Toast.makeText(getBaseContext(), "由于您没有激活，只能试用5题！", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void updateView() {
        super.updateView();
        collect.setVisibility(View.GONE);
        note.setVisibility(View.GONE);
    }

    @Override
    public void initDataImpl() {
        String markInfo = getIntent().getStringExtra("mark");
        // Falls back to "KsTest" when the extra is null or empty.
        if (!TextUtils.isEmpty(markInfo)) {
            mark = markInfo;
        } else {
            mark = "KsTest";
        }
        QuestionTable.getYatiQuestionIdsByCategory(MainApplication.getDb(),
                getIntent().getIntExtra("categoryId", 0), questionIds);
        // For example, 12 ids for an unactivated user become the first 5; subList returns a view
        // backed by the original list.
        if (!getIntent().getBooleanExtra("auth", false) && questionIds.size() > 5) {
            questionIds = questionIds.subList(0, 5);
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
        // Back is hidden on the first question. It is also hidden for type 4 or 29 questions when
        // the previous id resolves to this same question id, so the user cannot step back inside
        // one grouped question.
        if (curPosition == 0) {
            back.setVisibility(View.INVISIBLE);
        } else if ((question.getQuestionType() == 4 || question.getQuestionType() == 29)
                && QuestionTable.getQuestionByQuestionId(MainApplication.getDb(),
                questionIds.get(curPosition - 1), curPosition, true).getQuestionId()
                == question.getQuestionId()) {
            back.setVisibility(View.INVISIBLE);
        }
        // Submit is reset to hidden on every call and shown only at the last index, where forward
        // is hidden instead.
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
    private void doKsAnalysis() {
        // A non-empty results map means answers arrived during this session and can be scored
        // locally; an empty map falls through to uploading stored exam data.
        if (results.size() > 0) {
            showProgress("正在统计考试数据，请稍候……");
            compareCount = 0;
            rightCount = 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only questions whose isAnswerCompare is true are counted, and a detail id
                    // with no recorded result reads as false, so it counts as wrong. For example,
                    // 5 questions with 4 comparable and 3 right opens the result screen with 3 and
                    // 4.
                    for (int i = 0; i < questionIds.size(); i++) {
                        int qid = questionIds.get(i);
                        Question qt = QuestionTable.getQuestionByQuestionId(MainApplication.getDb(), qid, i + 1, true);
                        QuestionDetail qd = qt.getDetails().get(0);
                        if (qt.isAnswerCompare()) {
                            compareCount++;
                            if (results.get(qd.getQuestionDeatilId())) {
                                rightCount++;
                            }
                        }
                    }
                    YatiKSActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            KSResultActivity.actionLaunch(YatiKSActivity.this, rightCount, compareCount);
                        }
                    });
                }
            }).start();
        } else {
            // When ytKsData returns null or empty, nothing is shown or sent.
            String ksData = YatiKsModule.module.ytKsData(getIntent().getIntExtra("categoryId", 0), getApplicationContext());
            if (!TextUtils.isEmpty(ksData)) {
                showProgress("正在提交考试数据，请稍候……");
                YatiKsModule.module.uploadData(ksData, new ResponseCallback() {
                    @Override
                    public void callback(long requestId, byte[] responseBody, int statusCode) {
                        // The body is decoded with the platform default charset, and success means
                        // the text contains "Y". Stored data is removed in either case of the
                        // screen's lifecycle, but progress is dismissed and the screen finished
                        // only while the receiver is still registered, that is, before onDestroy.
                        String response = new String(responseBody);
                        if (!TextUtils.isEmpty(response) && response.contains("Y")) {
                            YatiKsModule.module.removeYtKsData(getIntent().getIntExtra("categoryId", 0), MainApplication.getContext());
                            if (receiver != null) {
                                dismissProgress();
                                finish();
                            }
                        } else {
                            if (receiver != null) {
                                dismissProgress();
                            }
                            // Uses the application context so the failure toast can still show
                            // after this activity is gone.
                            Toast.makeText(MainApplication.getContext(), "试卷提交失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void validateToast() {
    }

    class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Answers with "qa" are keyed by "queId", which defaults to 0 when absent; a missing
            // "ret" is recorded as false.
            if ("com.detailwrapper.result".equals(intent.getAction())) {
                if (TextUtils.isEmpty(intent.getStringExtra("qa"))) {
                    YatiKsModule.module.saveHistory(getIntent().getIntExtra("categoryId", 0), intent, getApplicationContext());
                } else {
                    results.put(intent.getIntExtra("queId", 0), intent.getBooleanExtra("ret", false));
                }
            }
        }
    }
}
