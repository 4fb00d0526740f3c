/*
 * Runs a timed online exam: it downloads the paper as XML or reuses a cached copy, shows one
 * question at a time by id, stores each answer in per-exam SharedPreferences and mirrors it to the
 * server, then submits everything when the user finishes or when a time limit fires. Three timers
 * run at once: a ten-second heartbeat, a one-shot auto-submit and a one-second countdown that
 * drives the title. Every HTTP reply returns through callback, which routes it by comparing the
 * request timestamp with the stored submit, status and heartbeat timestamps; any other reply is
 * treated as the paper download. The paper path always calls storeFile, then parseQuestionIds,
 * updateQuestion and handleYzm in that order, because all parsing reads the saved file rather than
 * the reply. The cached file and the preferences are both keyed by examId; after a successful
 * submit both are archived and cleared.
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionDetail;
import com.zl.ksassist.activity.question.impl.ChooseItem;
import com.zl.ksassist.activity.question.impl.QuestionBlank;
import com.zl.ksassist.activity.question.impl.QuestionCheck;
import com.zl.ksassist.activity.question.impl.QuestionChoose;
import com.zl.ksassist.activity.question.impl.QuestionRadio;
import com.zl.ksassist.activity.question.impl.QuestionText;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.FileUtil;
import com.zl.ksassist.util.Loger;
import com.zl.ksassist.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extends KSActivity with exam-only behaviour, and implements ResponseCallback so that it can be
 * passed as the callback of its own HttpRequests.
 */
public class FKSActivity extends KSActivity implements ResponseCallback {

    /**
     * Heartbeat timer created in startTimer and cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * examId keys the paper file, the preferences and every request. ab selects the navigation
     * mode in setLastNextShow. dur is the auto-submit delay in milliseconds and is used only when
     * it is at least 60000. time is the countdown in seconds.
     */
    public static void actionLaunch(Activity activity, String exam_id, String ab, long duraction, long duration) {
        activity.startActivity(new Intent(activity.getBaseContext(), FKSActivity.class)
                .putExtra("examId", exam_id)
                .putExtra("ab", ab)
                .putExtra("dur", duraction)
                .putExtra("time", duration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exam mode hides the error-correction, note and collect controls; updateView hides note
        // and collect again after each base redraw.
        errorCorrection.setVisibility(View.INVISIBLE);
        note.setVisibility(View.INVISIBLE);
        collect.setVisibility(View.INVISIBLE);
        startTimer();
        findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
        // The refresh button only redraws, through the override below, which also resets detail
        // status first.
        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateView();
            }
        });
    }

    @Override
    protected String content() {
        // Prefixes the base content with the bracketed type name, for example "[name]" followed by
        // the content; this needs a non-null question.
        String content = super.content();
        return "[" + question.getQuestionTypeName() + "]" + content;
    }

    private void startTimer() {
        timer = new Timer();
        // The first heartbeat runs 200 ms after start, then every 10 s, on the Timer thread;
        // postTimerTask only builds and queues a request, so it does not touch views.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //考试轮询
                postTimerTask();
            }
        }, 200, 10 * 1000);
        long duration = getIntent().getLongExtra("dur", 0);
        // A missing extra reads as 0, and any delay under one minute schedules no auto-submit; dur
        // 1800000 submits after 30 minutes.
        if (duration >= 60 * 1000) {
            autoPostTimer = new Timer();
            autoPostTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //考试超时提交
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // doKsAnalysis shows a progress dialog, so it is handed to the UI
                            // thread instead of running on the Timer thread.
                            doKsAnalysis();
                        }
                    });
                }
            }, duration);
        }
        // The value is in seconds, because updateTitle divides it by 60 for minutes; a value of 0
        // or less starts no countdown.
        this.duration = getIntent().getLongExtra("time", 0);
        if (this.duration > 0) {
            duartionTimer = new Timer();
            duartionTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The decrement runs on the Timer thread, and the title is updated on the UI
                    // thread through handler. At 0 the timer cancels itself, but this tick still
                    // posts the update, so the title ends at 00:00.
                    -- FKSActivity.this.duration;
                    if (FKSActivity.this.duration <= 0) {
                        stopDurationTimer();
                    }
                    handler.post(updateTitle);
                }
            }, 1000, 1000);
        }
    }

    /**
     * Can be called repeatedly: from the countdown's own thread when it reaches zero, and from
     * onDestroy.
     */
    private void stopDurationTimer(){
        if (duartionTimer != null){
            duartionTimer.cancel();
            duartionTimer = null;
        }
    }

    /**
     * One-shot submit timer; doKsAnalysis cancels it first, so a manual submit leaves no later
     * automatic one.
     */
    private Timer autoPostTimer;

    private Timer duartionTimer;

    /**
     * Posted to handler once per countdown tick so that the TextView is changed only on the UI
     * thread.
     */
    private Runnable updateTitle = new Runnable() {
        @Override
        public void run() {
            // For example, duration 125 is shown as 02:05.
            tvTitle.setText(String.format(Locale.getDefault(), "计时：%02d:%02d", duration / 60, duration % 60));
        }
    };

    /**
     * Remaining countdown seconds; while it is above zero, setQuestionType leaves the title to the
     * countdown.
     */
    long duration;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All three timers are cancelled here so none keeps firing requests or UI posts after the
        // activity is gone.
        if (null != timer) {
            System.out.println("CANCEL TIMER");
            timer.cancel();
            timer = null;
        }
        stopDurationTimer();
        cancelAutoPost();
    }

    /**
     * Shared by doKsAnalysis and onDestroy; any exception from cancelling is only printed.
     */
    private void cancelAutoPost() {
        try {
            if (autoPostTimer != null) {
                autoPostTimer.cancel();
                autoPostTimer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void updateView() {
        // Each detail of the current question gets user status "0" before the base redraw, so the
        // base class never sees a status value parsed from the XML.
        if (null != question) {
            for (int i = 0; i < question.getDetails().size(); i++) {
                QuestionDetail detail = question.getDetails().get(i);
                detail.setUserStatus("0");
            }
        }
        super.updateView();
        note.setVisibility(View.INVISIBLE);
        collect.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void addKsAction(IntentFilter intentFilter) {
        // Registers the image-download broadcast in addition to the base actions;
        // handleOtherAction answers it by redrawing.
        intentFilter.addAction("com.zkzx.emotion.util.download_image");
        super.addKsAction(intentFilter);
    }

    @Override
    protected void handleOtherAction(Intent intent) {
        // Any other action reaching this hook is ignored.
        if (intent.getAction().equals("com.zkzx.emotion.util.download_image")) {
            handler.post(updater);
        }
    }

    @Override
    protected void initData() {
        // mark is set before either branch, so it is in place whether the paper comes from the
        // cache or the network.
        mark = "fexam";
        // A cached paper is used without a download; the verification-code prompt is still shown
        // on every launch.
        if (FileUtil.exist(fileName())) {
            parseQuestionIds();
            updateQuestion();
            handler.postDelayed(updater, 200);
            handleYzm();
        } else {
            // An empty IMEI is sent as an empty macId parameter rather than as null.
            String imei = MainApplication.getInstance().getImei();
            showProgress("正在下载试卷...");
            String userId = MainApplication.getInstance().getFUserid();
            String url = "https://" + MainApplication.domain() + "/apiApp/examInfo.php";
            StringBuffer param = new StringBuffer();
            param.append("?userId=" + userId)
                    .append("&macId=" + (TextUtils.isEmpty(imei) ? "" : imei))
                    .append("&exId=" + getIntent().getStringExtra("examId"))
                    .append("&key=" + StringUtil.getMd5Password("YOUR_KEY_SALT" + userId));
            // This timestamp is not stored in any field, so callback matches none of its three
            // checks and handles the reply as the paper.
            HttpRequest request = new HttpRequest(System.currentTimeMillis(), url + param.toString(), this);
            getApp().getChannel().request(request);
        }
    }

    @Override
    public void updateQuestion() {
        // A position outside questionIds leaves the previous question in place.
        if (curPosition >= 0 && curPosition < questionIds.size()) {
            question = parseQuestion(questionIds.get(curPosition));
        }
    }

    @Override
    protected void onResumeImpl() {
        // Every resume reports screen=2 to the status endpoint; onStop reports screen=1 when the
        // app has gone to the background.
        postStatus(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The leave report is skipped on the last question; with 20 questions, positions 0 to 18
        // report it and position 19 does not.
        if (curPosition < questionIds.size() - 1) {
            if (isBackground(getBaseContext())) {
                //退出考试间
                postStatus(false);
            }
        }
    }

    /**
     * Looks up this package's process entry: IMPORTANCE_BACKGROUND gives true, any other
     * importance gives false, and no matching entry also gives false.
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    Log.i("后台", appProcess.processName);
                    return true;
                } else {
                    Log.i("前台", appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Timestamp of the latest status request; callback routes a reply with this value to
     * handlePostStatusResponse.
     */
    private long postStatusTimestamp = 0l;

    /**
     * switchover true sends screen=2, false sends screen=1; the reply is only logged.
     */
    private void postStatus(boolean switchover) {
        Log.i(getClass().getName(), "postStatus" + switchover);
        String userid = MainApplication.getInstance().getFUserid();
        String url = "https://" + MainApplication.domain() + "/apiApp/examRoomScreen.php";
        StringBuffer param = new StringBuffer();
        param.append("?examId=" + getIntent().getStringExtra("examId"))
                .append("&userId=" + userid)
                .append("&mobiType=1")
                .append("&codeId=" + MainApplication.getInstance().getImei())
                .append("&ip=" + MainApplication.getInstance().getHostIP())
                .append("&mobiName=" + Build.MODEL)
                .append("&screen=" + (switchover ? "2" : "1"));

        // Stored before the request is queued, so the reply can be recognised in callback.
        postStatusTimestamp = System.currentTimeMillis();
        HttpRequest request = new HttpRequest(postStatusTimestamp, url + param.toString(), this);
        getApp().getChannel().request(request);
    }

    private long postTaskTimestamp = 0l;

    /**
     * Heartbeat called from the Timer thread every 10 s; it adds the app version and is otherwise
     * built like the status request.
     */
    private void postTimerTask() {
        String userid = MainApplication.getInstance().getFUserid();
        String url = "https://" + MainApplication.domain() + "/apiApp/examRoomIn.php";
        StringBuffer param = new StringBuffer();
        param.append("?examId=" + getIntent().getStringExtra("examId"))
                .append("&userId=" + userid)
                .append("&mobiType=1")
                .append("&codeId=" + MainApplication.getInstance().getImei())
                .append("&ip=" + MainApplication.getInstance().getHostIP())
                .append("&mobiName=" + Build.MODEL)
                .append("&ver=" + MainApplication.versionName());

        postTaskTimestamp = System.currentTimeMillis();
        HttpRequest request = new HttpRequest(postTaskTimestamp, url + param.toString(), this);
        getApp().getChannel().request(request);
    }

    /**
     * Per-exam store named "exam_" plus examId; keys are question ids as strings and values are
     * answer strings. The static answers method reads the same store.
     */
    private SharedPreferences sp() {
        return getSharedPreferences("exam_" + getIntent().getStringExtra("examId"), Context.MODE_PRIVATE);
    }

    /**
     * Question id from the last answer broadcast; 0 means nothing is pending, and tempHandleAnswer
     * skips it.
     */
    private int tempQueId;

    /**
     * Answer text held with tempQueId until tempHandleAnswer writes it; empty means nothing to
     * store.
     */
    private String tempAnswer;

    /**
     * With "fn" set, the answer is stored at once. Otherwise, for multi-answer types (4, 6, 20,
     * 22, 29) before the last question, it moves on through doNext, which stores it. On the last
     * question it is stored directly. Other types keep it pending until the next doNext.
     */
    @Override
    protected void handleAnswer(Intent intent) {
        tempQueId = intent.getIntExtra("queId", 0);
        tempAnswer = intent.getStringExtra("ans");
        boolean finish = intent.getBooleanExtra("fn", false);
        if (finish) {
            tempHandleAnswer();
        }
        //切换题目
        if (!finish && null != question && curPosition < questionIds.size() - 1) {
            //多选题
            if (question.getQuestionType() == 4 || question.getQuestionType() == 6 || question.getQuestionType() == 20
                    || question.getQuestionType() == 22 || question.getQuestionType() == 29) {
                doNext();
            }
        } else if (!finish && curPosition == questionIds.size() - 1) {
            tempHandleAnswer();
        }
    }

    @Override
    protected void doNext() {
        // The pending answer is written before super.doNext moves the position, so it stays under
        // its own question id. The pending fields are not cleared, so a later call writes the same
        // pair again.
        tempHandleAnswer();
        super.doNext();
    }

    private void tempHandleAnswer() {
        // Stored locally with a synchronous commit, then sent to the server; the local copy is
        // what submission and redisplay read.
        if (tempQueId != 0 && !TextUtils.isEmpty(tempAnswer)) {
            sp().edit().putString(String.valueOf(tempQueId), tempAnswer).commit();
            postAnswerTmp(tempQueId, tempAnswer);
        }
    }

    /**
     * Form-parameter POST to cacheAnswer with a null callback, so its reply is never handled.
     */
    private void postAnswerTmp(int queId, String answer) {
        String userId = MainApplication.getInstance().getFUserid();
        String url = "https://" + MainApplication.domain() + "/apiApp/cacheAnswer.php";
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("userId", userId));
        String examId = getIntent().getStringExtra("examId");
        parameters.add(new BasicNameValuePair("exId", examId));
        String key = StringUtil.getMd5Password("YOUR_KEY_SALT" + userId + examId);
        parameters.add(new BasicNameValuePair("key", key));
        parameters.add(new BasicNameValuePair("queId", String.valueOf(queId)));
        parameters.add(new BasicNameValuePair("answer", answer));
        HttpRequest request = new HttpRequest(System.currentTimeMillis(), url, false, parameters, null);
        getApp().getChannel().request(request);
    }

    protected void setQuestionType() {
        // With a countdown running, the title keeps the countdown text instead of the type name.
        if (duration > 0) return;
        tvTitle.setText(question.getQuestionTypeName());
    }

    /**
     * Mode "C" hides back on the first question, and also for types 4 and 29 when the previous
     * position holds the same id; otherwise it leaves back unchanged. Submit shows only on the
     * last question. Other modes hide back unless the mode is "A" and this is not the first
     * question, and forward is swapped for submit on the last question.
     */
    @Override
    protected void setLastNextShow() {
        if ("C".equals(ab())) {
            if (null == question) return;
            //first question
            if (curPosition == 0) {
                back.setVisibility(View.INVISIBLE);
            } else if (question.getQuestionType() == 4||question.getQuestionType() == 29) {
                // Re-parses the previous position from the file; if positions 4 and 5 both hold id
                // 1203, back is hidden at position 5.
                Question lastQue = parseQuestion(questionIds.get(curPosition - 1));
                if (lastQue.getQuestionId() == question.getQuestionId()) back.setVisibility(View.INVISIBLE);
            }
            // Submit is hidden by default and shown only below, on the last position.
            btnKs.setVisibility(View.GONE);
            if (curPosition == questionIds.size() - 1) {
                forward.setVisibility(View.INVISIBLE);
                btnKs.setVisibility(View.VISIBLE);
            }
            return;
        }

        setQuestionType();
        back.setVisibility(View.INVISIBLE);
        if (curPosition == questionIds.size() - 1) {
            forward.setVisibility(View.INVISIBLE);
            btnKs.setVisibility(View.VISIBLE);
        } else {
            forward.setVisibility(View.VISIBLE);
            btnKs.setVisibility(View.GONE);
        }
        if (curPosition > 0) if ("A".equals(ab())) back.setVisibility(View.VISIBLE);
    }

    private String ab() {
        return getIntent().getStringExtra("ab");
    }

    /**
     * Builds a JSON array with one entry per id in questionIds order that has a stored non-empty
     * answer, then posts it as form data. The auto-submit timer is cancelled first so it cannot
     * send a second submission.
     */
    @Override
    public void doKsAnalysis() {
        cancelAutoPost();
        JSONArray jA = new JSONArray();
        for (int i = 0; i < questionIds.size(); i++) {
            int qid = questionIds.get(i);
            String sqid = String.valueOf(qid);
            // For ids [11, 12] with only "A" stored for 11, examData becomes
            // [{"queid":"11","useranswer":"A"}].
            String sans = sp().getString(sqid, "");
            if (!TextUtils.isEmpty(sans)) {
                JSONObject jO = new JSONObject();
                try {
                    jO.put("queid", sqid);
                    jO.put("useranswer", sans);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An entry that fails to build is dropped rather than aborting the whole
                    // submission.
                    jO = null;
                }
                if (null != jO) {
                    jA.put(jO);
                }
            }
        }

        showProgress("正在交卷...");
        String userId = MainApplication.getInstance().getFUserid();
        String url = "https://" + MainApplication.domain() + "/apiApp/doExam.php";
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("userId", userId));
        String examId = getIntent().getStringExtra("examId");
        parameters.add(new BasicNameValuePair("exId", examId));
        String key = StringUtil.getMd5Password("YOUR_KEY_SALT" + userId);
        parameters.add(new BasicNameValuePair("key", key));
        parameters.add(new BasicNameValuePair("examData", jA.toString()));
        // Stored so that callback sends this reply to handlePostKsResponse.
        postKsTimestamp = System.currentTimeMillis();
        HttpRequest request = new HttpRequest(postKsTimestamp, url, false, parameters, this);
        getApp().getChannel().request(request);
    }

    private void handlePostStatusResponse(long timestamp, byte[] response, int code) {
        // Status replies are only logged; nothing else depends on them.
        if (code == HttpURLConnection.HTTP_OK && null != response && response.length != 0) {
            System.out.println("post status:" + new String(response));
        }
    }

    private void handlePostTaskResponse(long timestamp, byte[] response, int code) {
        // Heartbeat replies are only logged.
        if (code == HttpURLConnection.HTTP_OK && null != response && response.length != 0) {
            System.out.println("post task:" + new String(response));
        }
    }

    /**
     * Status 0 shows the score from "data" and archives everything when the dialog is confirmed.
     * Any other status shows the server's "msg". A JSON error, a non-200 code or an empty body
     * each show a failure toast.
     */
    private void handlePostKsResponse(long timestamp, byte[] response, int code) {
        if (code == HttpURLConnection.HTTP_OK && null != response && response.length != 0) {
            try {
                JSONObject jO = new JSONObject(new String(response));
                int status = jO.getInt("status");
                if (status == 0) {
                    //ok

                    showAlertDialog("考试结果", "你的得分为：" + jO.getDouble("data"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Answers are read into the snapshot before the store is cleared;
                            // reversing these steps would archive an empty map.
                            Map<String, ?> as = sp().getAll();
                            long timestamp = System.currentTimeMillis();
                            // Archives the answers as JSON in a file named after the paper, the
                            // current time and "ans".
                            storeFile(new Gson().toJson(as, Map.class), fileName() + timestamp + "ans");
                            sp().edit().clear().apply();
                            // After the rename nothing remains under fileName(), so the next
                            // launch of this exam takes the download branch of initData.
                            FileUtil.renameFile(fileName(), fileName() + timestamp);
                            FKSActivity.this.finish();
                        }
                    });
                } else {
                    //fail
                    String msg = jO.getString("msg");
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                Toast.makeText(getBaseContext(), "交卷失败！！！", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getBaseContext(), "交卷失败，请检查网络!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the same per-exam store as sp() from any Context and returns it as a JSON map, for
     * example {"11":"A"}, or {} when nothing is stored.
     */
    public static String answers(Context context, String examId) {
        SharedPreferences pr = context.getSharedPreferences("exam_" + examId, Context.MODE_PRIVATE);
        Map<String, ?> as = pr.getAll();
        return new Gson().toJson(as, Map.class);
    }

    private long postKsTimestamp = 0l;

    @Override
    public void callback(long timestamp, byte[] response, int code) {
        // the room status and heartbeat replies leave the paper's or the submit's progress shown
        if (timestamp != postStatusTimestamp && timestamp != postTaskTimestamp) dismissProgress();
        // Checks run in the order submit, status, heartbeat; anything that matches none of them is
        // the paper download.
        if (timestamp == postKsTimestamp) {
            handlePostKsResponse(timestamp, response, code);
            return;
        }

        if (timestamp == postStatusTimestamp) {
            handlePostStatusResponse(timestamp, response, code);
            return;
        }

        if (timestamp == postTaskTimestamp) {
            handlePostTaskResponse(timestamp, response, code);
            return;
        }

        // A failed or empty download is dropped silently; its progress dialog has already been
        // dismissed above.
        if (code != HttpURLConnection.HTTP_OK) return;
        if (null == response || response.length == 0) return;
        String result = new String(response);
        System.out.println(result);
        // A body without "<root>" is taken as a JSON error whose "msg" is shown; if it is not
        // JSON, it is only printed.
        if (!result.contains("<root>")) {
            try {
                JSONObject jO = new JSONObject(result);
                Toast.makeText(getBaseContext(), jO.getString("msg"), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // A body with an opening root tag but no closing one is taken as a truncated paper and
        // rejected.
        if (!result.contains("</root>")) {
            Toast.makeText(getBaseContext(), "试题下载失败", Toast.LENGTH_LONG).show();
            return;
        }
        // Cleared because parseQuestionIds appends to the list instead of replacing it.
        questionIds.clear();

        // Written first because every parser here reads the saved file, not the reply string.
        storeFile(result, fileName());
        parseQuestionIds();
        updateQuestion();
        handler.post(updater);

        handleYzm();
    }

    private String yzm;

    private EditText et;

    /**
     * When the paper carries a non-empty code, a dialog with an input field asks for it. The
     * positive listener finishes the activity unless the text matches exactly, and the negative
     * listener always finishes it; with no code, no dialog appears.
     */
    private void handleYzm() {
        yzm = parseYzm();

        if (!TextUtils.isEmpty(yzm)) {
            showAlertDialog("请输入考试验证码", et = new EditText(this), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String s = et.getText().toString();
                    if (!yzm.equals(s)) {
                        Toast.makeText(getBaseContext(), "验证码错误", Toast.LENGTH_LONG).show();
                        FKSActivity.this.finish();
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FKSActivity.this.finish();
                }
            });
        }

    }

    /**
     * Scans the whole file, so the last ExamList tag's yzm attribute wins. A missing attribute
     * gives null, which the isEmpty check in handleYzm treats as no code, and a parse error
     * returns whatever was read so far.
     */
    protected String parseYzm() {
        String yzm = "";
        FileInputStream mStream = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            mStream = new FileInputStream(FileUtil.getFileByName(fileName()));
            parser.setInput(mStream, "UTF-8");

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("ExamList".equals(parser.getName())) {
                            yzm = parser.getAttributeValue(null, "yzm");
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != mStream) {
                try {
                    mStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return yzm;
    }


    /**
     * Appends every queId in document order and resumes just after the last question that has a
     * stored answer. For ids [11, 12, 13] with answers for 11 and 12, curPosition becomes 2; with
     * none it is 0; with all three answered it stays at 2.
     */
    protected void parseQuestionIds() {
        curPosition = -1;
        FileInputStream mStream = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            mStream = new FileInputStream(FileUtil.getFileByName(fileName()));
            parser.setInput(mStream, "UTF-8");

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("queId".equals(parser.getName())) {
                            String s = parser.nextText();
                            // A non-numeric id throws, and the catch below ends the scan with the
                            // ids read so far.
                            int qid = Integer.valueOf(s);
                            questionIds.add(qid);
                            String answer = sp().getString(s, "");
                            if (!TextUtils.isEmpty(answer)) curPosition = questionIds.size() - 1;
                        } else if ("userAnswer".equals(parser.getName())) {
                            // The answer text is consumed here so that parsing moves past it.
                            parser.nextText();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != mStream) {
                try {
                    mStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // -1 means no stored answer was found, so the exam starts at the first question.
        if (curPosition == -1) curPosition = 0;
        else {
            if (curPosition < questionIds.size() - 1) curPosition++;
        }
    }

    /**
     * Name of the cached paper, "exam" plus examId plus ".xml"; the archive names in
     * handlePostKsResponse extend it.
     */
    protected String fileName() {
        return "exam" + getIntent().getStringExtra("examId") + ".xml";
    }

    /**
     * Re-reads the file from the start on every call. It tracks the latest category, type id,
     * shared text and type name seen before each queId. On the matching id it builds the Question
     * with one type-specific detail, fills that detail from the following tags, and returns at the
     * next Question end tag. It returns null if the id is never found.
     */
    private Question parseQuestion(int questionId) {

        Question question = null;
        FileInputStream mStream = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            mStream = new FileInputStream(FileUtil.getFileByName(fileName()));
            parser.setInput(mStream, "UTF-8");

            int category_id = 0;
            int questionType = 0;
            String public_qqe_text = null;
            String questionType_name = "";
            int queId;
            QuestionDetail questionDetail = null;
            ChooseItem chooseItem = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("QuestionList".equals(parser.getName())) {
                            category_id = Integer.parseInt(parser.getAttributeValue(0));
                        } else if ("queTypeId".equals(parser.getName())) {
                            questionType = Integer.parseInt(parser.nextText());
                        } else if ("PublicQuestion".equals(parser.getName())) {
                            public_qqe_text = parser.getAttributeValue(null, "PublicQueText");
                        } else if ("queTypeName".equals(parser.getName())) {
                            questionType_name = parser.nextText();
                        } else if ("queId".equals(parser.getName())) {
                            String s = parser.nextText();
                            queId = Integer.valueOf(s);
                            // For another id, continue goes straight to parser.next(), and nothing
                            // is built.
                            if (queId != questionId) continue;
                            question = new Question();
                            question.setQuestionId(queId);
                            question.setCategoryId(category_id);
                            question.setQuestionType(questionType);
                            question.setQuestionDesc(public_qqe_text);
                            question.setQuestionTypeName(questionType_name);
                            // The number comes from curPosition, not from the requested id, so the
                            // previous question parsed in setLastNextShow gets the current number.
                            question.setQuestionNo(curPosition + 1);
                            // A type with no mapping gives a null detail; every detail tag after
                            // it is then ignored, and the question has no details.
                            questionDetail = getDeatailByType(question);
                            if (null != questionDetail) {
                                question.getDetails().add(questionDetail);
                                questionDetail.setQuestionNo(1);
                                questionDetail.setQuestionDeatilId(queId);
                                questionDetail.setQuestion(question);
                            }
                        } else if ("queText".equals(parser.getName())) {
                            if (null != questionDetail) {
                                questionDetail.setQuestionDetailDesc(parser.nextText());
                            }
                        } else if ("userStatus".equals(parser.getName())) {
                            if (null != questionDetail) {
                                questionDetail.setUserStatus(parser.nextText());
                            }
                        } else if ("userAnswer".equals(parser.getName())) {
                            if (null != questionDetail) questionDetail.setUserAnswer(parser.nextText());
                        } else if ("RightAnswer".equals(parser.getName())) {
                            if (null != questionDetail) questionDetail.setQuestionAnswer(parser.nextText());
                        } else if ("prompt".equals(parser.getName())) {
                            if (null != questionDetail) questionDetail.setQuestionDetailPrompt(parser.nextText());
                        } else if ("option".equals(parser.getName())) {
                            if (null != questionDetail) {
                                // Each option tag starts a new item, which the following
                                // optionName and optionValue tags fill.
                                chooseItem = new ChooseItem();
                                ((QuestionChoose) questionDetail).getChooses().add(chooseItem);
                            }
                        } else if ("optionName".equals(parser.getName())) {
                            if (null != chooseItem) {
                                chooseItem.setKey(parser.nextText());
                                String userAnswer = questionDetail.getUserAnswer();
                                String sqid = questionDetail.getQuestionDeatilId() + "";
                                String sans = sp().getString(sqid, "");
                                // A stored answer replaces the XML's user answer; selection uses
                                // substring matching, so a stored "AC" selects options A and C.
                                if (!TextUtils.isEmpty(sans)) userAnswer = sans;

                                if (!TextUtils.isEmpty(userAnswer)) {
                                    if (userAnswer.contains(chooseItem.getKey())) chooseItem.setSelected(true);
                                }
                            }
                        } else if ("optionValue".equals(parser.getName())) {
                            if (null != chooseItem) {
                                chooseItem.setValue(parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // End tags of earlier questions are ignored, because question stays null
                        // until the requested id is found.
                        if ("Question".equals(parser.getName()) && null != question) {
                            return question;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != mStream) {
                try {
                    mStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return question;
    }

    /**
     * Maps type ids to detail classes: single-answer radio, multi-answer check, blank and text;
     * any other id yields null.
     */
    private QuestionDetail getDeatailByType(Question question) {
        QuestionDetail detail = null;
        switch (question.getQuestionType()) {
            case 1:
            case 2:
            case 3:
            case 7:
            case 11:
            case 19:
            case 21:
                detail = new QuestionRadio(question);
                break;
            case 4:
            case 6:
            case 20:
            case 22:
            case 29:
                detail = new QuestionCheck(question);
                break;
            case 10:
            case 12:
            case 14:
            case 27:
                detail = new QuestionBlank(question);
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
                detail = new QuestionText(question);
                break;
            case 15:
                detail = new QuestionText(question);
                break;
            case 16:
                detail = new QuestionText(question);
                break;
        }
        return detail;
    }

    /**
     * Writes the string with the platform default charset; errors are only logged through Loger,
     * so callers carry on even if nothing was written.
     */
    private void storeFile(String str, String fileName) {
        byte[] data = str.getBytes();
        FileOutputStream out = null;

        try {
            File file = FileUtil.newFileByName(fileName);
            out = new FileOutputStream(file);
            out.write(data, 0, data.length);
        } catch (Exception e) {
            Loger.print(e.getMessage(), Loger.Level.ERROR, getClass().getName());
        } finally {
            try {
                if (null != out) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                Loger.print(e.getMessage(), Loger.Level.ERROR, getClass().getName());
            }
        }
    }
}
