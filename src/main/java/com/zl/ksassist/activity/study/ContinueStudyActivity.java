/*
 * Runs a resumable study session. On start it downloads the study's question set as XML and saves
 * it to a file. It then reads the question ids from that file and resumes just after the last
 * question that has a locally stored answer. Each question is parsed from the file when it is
 * shown. Each answer is saved locally and posted to the server, and a final hand-in request closes
 * the session. All three requests report back through one callback, which tells them apart by the
 * timestamp each was sent with; download, store, parse ids, then parse the current question is the
 * order the code relies on.
 */
package com.zl.ksassist.activity.study;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.activity.kszn.KSActivity;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements ResponseCallback so that the download, answer and hand-in requests all return to
 * callback. The "sid" and "num" extras set by actionLaunch are read again by every request builder
 * and by the local storage names.
 */
public class ContinueStudyActivity extends KSActivity implements
        ResponseCallback {

    // Salt prepended to the MD5 request signature
    private static final String API_KEY_SALT = "YOUR_API_SALT";

    /**
     * Timestamp of the question-set download request, matched in callback to route its response.
     */
    protected long initTimestamp = 0L;
    /**
     * Set while the XML ids are parsed; when true, a successful answer submission refreshes the
     * view.
     */
    private boolean showAnswer = false;
    /**
     * Timestamp of the latest answer submission, matched in callback.
     */
    private long submitAnswerTimestamp = 0L;
    /**
     * Timestamp of the hand-in request, checked first in callback.
     */
    private long postKsTimestamp = 0L;

    /**
     * Both extras are needed: they go into every request URL and signature, into the preferences
     * name and into the XML file name.
     */
    public static void actionLaunch(Activity context, String sid, String num) {
        context.startActivity(new Intent(context.getBaseContext(),
                ContinueStudyActivity.class).putExtra("sid", sid).putExtra(
                "num", num));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Error correction, note and collect are hidden for this screen.
        errorCorrection.setVisibility(View.INVISIBLE);
        note.setVisibility(View.INVISIBLE);
        collect.setVisibility(View.INVISIBLE);
    }

    @Override
    public void updateView() {
        super.updateView();
        // Hides note and collect again after the base class refresh, so they stay hidden on every
        // redraw.
        note.setVisibility(View.INVISIBLE);
        collect.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void addKsAction(IntentFilter filter) {
        // Adds the image-download broadcast before delegating, so the base class's filter receives
        // it as well.
        filter.addAction("com.zkzx.emotion.util.download_image");
        super.addKsAction(filter);
    }

    @Override
    protected void handleOtherAction(Intent intent) {
        String action = intent.getAction();
        // When an image download finishes, posting updater redraws the question so the image can
        // appear; other actions are ignored here.
        if (action.equals("com.zkzx.emotion.util.download_image")) {
            handler.post(updater);
        }
    }

    @Override
    protected void initData() {
        // The mark value is set before the request is sent.
        this.mark = "fexam";
        String sid = getIntent().getStringExtra("sid");
        String num = getIntent().getStringExtra("num");

        showProgress("正在下载题目...");
        String userId = MainApplication.getInstance().getFUserid();
        StringBuffer sbf = new StringBuffer();
        // The key is the MD5 of salt + userId + sid + num; for userId "7", sid "3" and num "10",
        // the hashed string is the salt followed by "7310".
        String host = "https" + "://";
        String url = host + MainApplication.domain()
                + "/apiApp/studyContinue.php";
        sbf.append("?userId=");
        sbf.append(userId);
        sbf.append("&studyId=");
        sbf.append(sid);
        sbf.append("&num=");
        sbf.append(num);
        sbf.append("&key=");
        sbf.append(StringUtil.getMd5Password(API_KEY_SALT
                + userId + sid + num));

        // The timestamp is stored before the request is queued, so callback can recognise the
        // response.
        initTimestamp = System.currentTimeMillis();
        HttpRequest request = new HttpRequest(initTimestamp, url + sbf.toString(),
                ContinueStudyActivity.this);
        getApp().getChannel().request(request);
    }

    @Override
    public void updateQuestion() {
        // Guards against an empty id list or a position of -1; in that case the current question
        // is left as it was. The question is parsed again from the saved file on each call.
        if (curPosition >= 0 && curPosition < questionIds.size()) {
            question = parseQuestion(questionIds.get(curPosition));
        }
    }

    private SharedPreferences sp() {
        // Preferences are kept per study: the keys are question ids as strings and the values are
        // the user's answers. parseQuestionIds reads them to find where to resume.
        return getSharedPreferences("practice_"
                + getIntent().getStringExtra("sid"), Context.MODE_PRIVATE);
    }

    @Override
    protected void handleAnswer(Intent intent) {
        // The answer is committed synchronously before it is posted, so it counts toward the
        // resume point even if the submission fails. A missing queId extra becomes the key "0".
        sp().edit()
                .putString(String.valueOf(intent.getIntExtra("queId", 0)),
                        intent.getStringExtra("ans")).commit();
        submitAnswer(String.valueOf(intent.getIntExtra("queId", 0)),
                intent.getStringExtra("ans"), intent.getStringExtra("qa"));
    }

    /**
     * Posts one answer with the same userId/studyId/num signature as the download, plus type "1"
     * and a JSON answer holding queId, userAnswer and rightAnswer. If building the JSON throws,
     * the request is still sent without the answer pair.
     */
    private void submitAnswer(String queId, String ua, String ra) {
        String sid = getIntent().getStringExtra("sid");
        String num = getIntent().getStringExtra("num");

        showProgress("正在提交答案...");
        String userId = MainApplication.getInstance().getFUserid();
        String host = "https" + "://";
        String url = host + MainApplication.domain() + "/apiApp/studyDo.php";
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("userId", userId));
        pairs.add(new BasicNameValuePair("studyId", sid));
        pairs.add(new BasicNameValuePair("num", num));
        pairs.add(new BasicNameValuePair("type", "1"));
        pairs.add(new BasicNameValuePair("key", StringUtil
                .getMd5Password(API_KEY_SALT + userId + sid
                        + num)));

        JSONObject json = new JSONObject();
        try {
            json.put("queId", queId);
            json.put("userAnswer", ua);
            json.put("rightAnswer", ra);

            pairs.add(new BasicNameValuePair("answer", json.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Recorded just before the request so that callback can match the reply. A later
        // submission replaces it, so only the newest one is recognised.
        submitAnswerTimestamp = System.currentTimeMillis();
        HttpRequest request=new HttpRequest(submitAnswerTimestamp,url,false,pairs,ContinueStudyActivity.this);
        getApp().getChannel().request(request);
    }

    @Override
    protected void setLastNextShow() {
        // Backward navigation is never offered. On the last question the hand-in button replaces
        // the forward button.
        back.setVisibility(View.INVISIBLE);
        if (curPosition == questionIds.size() - 1) {
            forward.setVisibility(View.INVISIBLE);
            btnKs.setVisibility(View.VISIBLE);
        } else {
            forward.setVisibility(View.VISIBLE);
            btnKs.setVisibility(View.GONE);
        }
    }

    @Override
    public void doKsAnalysis() {
        String sid = getIntent().getStringExtra("sid");
        String num = getIntent().getStringExtra("num");

        showProgress("正在交卷...");
        String userId = MainApplication.getInstance().getFUserid();
        StringBuffer sbf = new StringBuffer();
        String host = "https" + "://";
        String url = host + MainApplication.domain()
                + "/apiApp/studyDoOk.php";
        sbf.append("?userId=");
        sbf.append(userId);
        sbf.append("&studyId=");
        sbf.append(sid);
        sbf.append("&num=");
        sbf.append(num);
        sbf.append("&key=");
        sbf.append(StringUtil.getMd5Password(API_KEY_SALT
                + userId + sid + num));

        postKsTimestamp = System.currentTimeMillis();
        HttpRequest request = new HttpRequest(postKsTimestamp, url + sbf.toString(),
                ContinueStudyActivity.this);
        getApp().getChannel().request(request);
    }

    private void handlePostKsResponse(long timestamp, byte[] responseBody, int statusCode) {

        // A non-200 status or an empty body counts as failure and shows a toast.
        if (statusCode != HttpURLConnection.HTTP_OK || responseBody == null || responseBody.length == 0) {
            Toast.makeText(getBaseContext(), "交卷失败", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            JSONObject json = new JSONObject(new String(responseBody));
            // Status 0 means the hand-in was accepted, and the screen closes. Any other status
            // shows the server's msg. Malformed JSON is only logged, with no toast.
            if (json.getInt("status") == 0) {
                Toast.makeText(getBaseContext(), "交卷成功", Toast.LENGTH_LONG)
                        .show();
                finish();
            } else {
                Toast.makeText(getBaseContext(), json.getString("msg"),
                        Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void callback(long timestamp, byte[] responseBody, int statusCode) {
        // The progress dialog is dismissed for every response, even one that matches no stored
        // timestamp. Such a response is otherwise ignored.
        dismissProgress();
        if(timestamp==postKsTimestamp){
            handlePostKsResponse(timestamp, responseBody, statusCode);
            return;
        }

        if (timestamp == initTimestamp) {
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return;
            }

            if (responseBody == null || responseBody.length == 0) {
                return;
            }
            String content = new String(responseBody);
            System.out.println(content);

            // A body without "<root>" is treated as a JSON error reply, and its msg is shown as a
            // toast. Nothing is stored or parsed in that case.
            if (!content.contains("<root>")) {
                try {
                    JSONObject json = new JSONObject(content);
                    Toast.makeText(getBaseContext(), json.getString("msg"),
                            Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            // The list is cleared first so that a reload does not append duplicate ids.
            questionIds.clear();

            // Stored before parsing, because both parseQuestionIds and parseQuestion read from the
            // file and not from content.
            storeFile(content, fileName());

            parseQuestionIds();

            updateQuestion();
            // Posting updater redraws the screen with the question chosen by the resume position.
            handler.post(updater);
        } else if (submitAnswerTimestamp == timestamp) {
            dismissProgress();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Toast.makeText(getBaseContext(), "答案提交失败",
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (responseBody == null || responseBody.length == 0) {
                Toast.makeText(getBaseContext(), "答案提交失败",
                        Toast.LENGTH_LONG).show();

                return;
            }

            try {
                JSONObject json = new JSONObject(new String(responseBody));
                // Status 0 with showAnswer false leaves the view unchanged. A non-zero status
                // shows the server's msg.
                if (json.getInt("status") == 0) {
                    if (showAnswer) {
                        updateView();
                    }
                } else {
                    Toast.makeText(getBaseContext(), json.getString("msg"),
                            Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams the saved XML and adds each queId to questionIds in document order. curPosition ends
     * at the last id in that order with a non-empty stored answer. With none answered it becomes
     * 0; otherwise it moves one past that id, unless that id is the final question. Example: ids
     * [5,8,9] with answers for 5 and 8 gives 1, then 2; if 9 is also answered it stays at 2.
     */
    protected void parseQuestionIds() {
        curPosition = -1;
        FileInputStream fis = null;
        try {
            XmlPullParser pullParser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            fis = new FileInputStream(
                    FileUtil.getFileByName(fileName()));

            pullParser.setInput(fis, "UTF-8");
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        if ("queId".equals(pullParser.getName())) {
                            String id=pullParser.nextText();
                            questionIds.add(Integer.valueOf(id));
                            // Uses the same string id as the preferences key written by
                            // handleAnswer.
                            if(!TextUtils.isEmpty(sp().getString(id, ""))){
                                curPosition=questionIds.size()-1;
                            }
                        }else if("ExamQuestions".equals(pullParser.getName())){
                            // showAnswer is true only when the attribute equals "0". A missing
                            // attribute gives false.
                            showAnswer="0".equals(pullParser.getAttributeValue(null, "showanswer"));
                        }
                        break;
                }

                eventType = pullParser.next();
            }

        } catch (Exception e) {
            // On a parse error the ids read so far are kept, and the resume rule below still
            // applies.
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(curPosition==-1){
            curPosition=0;
        }else{
            if(curPosition<questionIds.size()-1){
                curPosition+=1;
            }
        }
    }

    private String fileName() {
        // storeFile and both parsers must use this same name to reach the downloaded set.
        return "practice" + getIntent().getStringExtra("sid") + ".xml";
    }

    /**
     * 解析题目
     */
    private Question parseQuestion(int questionId) {
        // categoryId, questionType and questionDesc carry over from the most recent QuestionList,
        // queTypeId and PublicQuestion tags. The question that matches takes the values last seen
        // before its queId.
        int questionType = 0;
        int categoryId = 0;
        String questionDesc = null;

        Question question = null;
        QuestionDetail detail = null;
        ChooseItem curOption = null;
        int queId = 0;

        String fileName = fileName();

        FileInputStream fis = null;

        try {
            XmlPullParser pullParser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            fis = new FileInputStream(FileUtil.getFileByName(fileName));
            pullParser.setInput(fis, "UTF-8");
            int eventType = pullParser.getEventType();

            // The label lets the END_TAG case leave both the switch and the loop.
            whiled: while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        if ("QuestionList".equals(pullParser.getName())) {
                            // The category comes from the first attribute of QuestionList,
                            // whatever that attribute's name is.
                            categoryId = Integer
                                    .parseInt(pullParser.getAttributeValue(0));
                        } else if ("queTypeId".equals(pullParser.getName())) {
                            questionType = Integer.parseInt(pullParser
                                    .nextText());
                        } else if ("PublicQuestion".equals(pullParser.getName())) {
                            questionDesc = pullParser.getAttributeValue(null,
                                    "PublicQueText");
                        } else if ("queId".equals(pullParser.getName())) {
                            queId = Integer.valueOf(pullParser.nextText());
                            // Only the requested id creates the Question. Before the match detail
                            // is null, so the text and option tags of earlier questions are
                            // skipped.
                            if (queId == questionId) {
                                question = new Question();
                                question.setQuestionId(queId);
                                question.setCategoryId(categoryId);
                                question.setQuestionType(questionType);
                                question.setQuestionDesc(questionDesc);
                                // The display number is 1-based from the current position, so
                                // position 0 is shown as question 1.
                                question.setQuestionNo(curPosition+1);

                                // Types with no mapping give a null detail, so the question has no
                                // details and its later tags are ignored.
                                detail = getDeatailByType(question);
                                if (detail != null) {
                                    question.getDetails().add(detail);
                                    detail.setQuestionNo(1);
                                    detail.setQuestionDeatilId(queId);
                                    detail.setQuestion(question);
                                }
                            }
                        } else if ("queText".equals(pullParser.getName())) {
                            if (detail != null) {
                                detail.setQuestionDetailDesc(pullParser
                                        .nextText());
                            }
                        } else if ("userStatus".equals(pullParser.getName())) {
                            if (detail != null) {
                                detail.setUserStatus(pullParser.nextText());
                            }
                        } else if ("userAnswer".equals(pullParser.getName())) {
                            if (detail != null) {
                                detail.setUserAnswer(pullParser.nextText());
                            }
                        } else if ("RightAnswer".equals(pullParser.getName())) {
                            if (detail != null) {
                                detail.setQuestionAnswer(pullParser.nextText());
                            }
                        } else if ("prompt".equals(pullParser.getName())) {
                            if (detail != null) {
                                detail.setQuestionDetailPrompt(pullParser
                                        .nextText());
                            }
                        } else if ("option".equals(pullParser.getName())) {
                            if (detail != null) {
                                // Each option element starts a new choice on the detail's choice
                                // list; optionName and optionValue then fill it in.
                                curOption = new ChooseItem();
                                ((QuestionChoose) detail).getChooses().add(
                                        curOption);
                            }
                        } else if ("optionName".equals(pullParser.getName())) {
                            if (curOption != null) {
                                curOption.setKey(pullParser.nextText());
                                // A choice is marked selected when the stored user answer contains
                                // its key. For example, userAnswer "AC" selects the options keyed
                                // A and C. This works only if userAnswer comes before the options
                                // in the XML.
                                if (!TextUtils.isEmpty(detail.getUserAnswer())
                                        && detail.getUserAnswer().contains(
                                        curOption.getKey())) {
                                    curOption.setSelected(true);
                                }
                            }
                        } else if ("optionValue".equals(pullParser.getName())) {
                            if (curOption != null) {
                                curOption.setValue(pullParser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Parsing stops at the end of the first Question element after a match.
                        // Without a match the whole file is read and null is returned.
                        if ("Question".equals(pullParser.getName())) {
                            if (question != null) {
                                break whiled;
                            }
                        }
                        break;
                }

                eventType = pullParser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return question;
    }

    /**
     * Maps type codes to detail classes. Radio is used for 1, 2, 3, 7, 11, 19 and 21, check for 4,
     * 6, 20, 22 and 29, blank for 10, 12, 14 and 27, and text for 15, 16, 23–26 and 28. Any other
     * code returns null.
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
            case 15:
                detail = new QuestionText(question);
                break;
            case 16:
                detail = new QuestionText(question);
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
                detail = new QuestionText(question);
                break;
            default:
                break;
        }
        return detail;
    }

    /**
     * Writes the downloaded XML to the file that FileUtil.newFileByName returns. Failures are
     * logged through Loger and not rethrown, so after a failed write the parsers read an older
     * file or fail to open one.
     */
    private void storeFile(String content, String fileName) {
        byte[] data = content.getBytes();
        FileOutputStream fos = null;

        try {
            File file = FileUtil.newFileByName(fileName);
            fos = new FileOutputStream(file);
            fos.write(data, 0, data.length);
        } catch (Exception e) {
            Loger.print(e.getMessage(), Loger.Level.ERROR, this.getClass().getName());
        } finally {
            if (null != fos) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Loger.print(e.getMessage(), Loger.Level.ERROR, this.getClass()
                            .getName());
                }
            }
        }
    }
}
