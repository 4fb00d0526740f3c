/*
 * Drives the exam screens through the home menu under Robolectric: the exam list and its
 * countdown, answering and submitting a paper, the score and review screens, a wrong exam code and
 * a failed submit. The helpers chain into each other. login stores a userId in the app config,
 * menu builds HomeActivity and taps a title-bar menu entry, next turns the matching started intent
 * into a built activity, and openExam, option and choose find rows and answer options by their
 * shown text. Tests share state through the config, the per-exam SharedPreferences "exam_<id>" and
 * paper files such as exam101.xml. Inside each test, login must come before menu, and an exam is
 * destroyed before it is reopened.
 */
package com.zl.ksassist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zl.ksassist.activity.countdown.CountdownActivity;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.kszn.ExamResultsActivity;
import com.zl.ksassist.activity.kszn.ExamsActivity;
import com.zl.ksassist.activity.kszn.FKSActivity;
import com.zl.ksassist.activity.kszn.FKSResultActivity;
import com.zl.ksassist.network.http.HttpChannel;
import com.zl.ksassist.util.FileUtil;
import com.zl.ksassist.util.StringUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J27 the exam list and countdown, J28 taking an exam, J29 scores and review.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    /**
     * Signs in as the stand-in's seeded account student01/123456 through its sign-in endpoint and stores the user
     * id it returns as config "userId" (LoginActivity, issue 9, would do this).
     */
    static void login() throws Exception {
        Stub.server();
        // The password is sent as the output of StringUtil.getMd5Password, in the md5 query
        // parameter, next to the account.
        HttpURLConnection c = HttpChannel.open("https://m.exam-service.example/mobile/register.php?command=login&account=student01&md5="
                + StringUtil.getMd5Password("123456"));
        try (InputStream in = c.getInputStream()) {
            // The whole body is read and decoded as UTF-8, and the id is taken from data.userId. A
            // reply without either key makes getJSONObject or getString throw JSONException, which
            // fails the test before any screen opens.
            String uid = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data").getString("userId");
            // commit() writes synchronously, so the id is in the config before the first screen is
            // built.
            MainApplication.getInstance().getConfig().edit().putString("userId", uid).commit();
        }
    }

    /** Opens the home screen's title-bar menu, taps the entry and builds the screen it starts. */
    static <T extends Activity> T menu(String name, Class<T> cls) {
        // A new HomeActivity is built on each call. setup() runs it through create, start and
        // resume, so the menu button can take a click.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ibtn_menu).performClick();
        // The menu is expected to be a list AlertDialog, and its entries are compared to name by
        // their adapter items.
        AlertDialog menu = (AlertDialog) Screen.dialog();
        // The loop has no break, so every entry whose item equals name gets clicked.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (name.equals(menu.getListView().getAdapter().getItem(i))) {
                shadowOf(menu.getListView()).performItemClick(i);
            }
        }
        return next(home, cls);
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes one intent per call. Intents for other classes are read
        // past and lost until one names cls.
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !cls.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the list to fill and taps the row that shows the text. */
    static void tapRow(ListView list, String text) {
        // The rows come from a background load, so the wait is on the adapter count. populateItems
        // then lays out child views, because getChildCount counts only views that have been laid
        // out.
        Stub.await(() -> list.getCount() > 0);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the first row containing the text is tapped. Later rows with the same text are
            // ignored.
            if (Screen.find(list.getChildAt(i), text) != null) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // The message lists every text the list shows, so a miss shows what did load.
        throw new AssertionError("no row " + text + ": " + Screen.texts(list));
    }

    @Test
    public void soonStartingExamCountsDownIntoTheExam() throws Exception {
        login();
        ExamsActivity exams = menu("我的考试", ExamsActivity.class);
        ListView list = exams.findViewById(R.id.list_exams);
        tapRow(list, "基础护理学阶段测验");
        // A single check confirms that all three state labels appear in the list.
        assertTrue(Screen.texts(list).containsAll(java.util.Arrays.asList("进行中", "未开始", "已结束")));
        // a countdown left with back before its end opens no exam
        ActivityController<CountdownActivity> left = Robolectric.buildActivity(CountdownActivity.class,
                shadowOf(exams).getNextStartedActivity()).setup();
        // This first countdown took the intent from the first tap, so the second tap below queues
        // a fresh one for next().
        left.get().findViewById(R.id.btn_back).performClick();
        left.pause().stop().destroy();
        tapRow(list, "基础护理学阶段测验");
        CountdownActivity countdown = next(exams, CountdownActivity.class);
        // The main looper's clock is moved 11 minutes ahead, past the countdown's end, so its
        // posted callbacks run and it starts the exam.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        Intent intent = shadowOf(countdown).getNextStartedActivity();
        assertEquals(FKSActivity.class.getName(), intent.getComponent().getClassName());
        // The countdown must start exactly one screen: a second read of the queue finds nothing.
        assertEquals(null, shadowOf(countdown).getNextStartedActivity());
        assertEquals("102", intent.getStringExtra("examId"));
        // auto-submit armed at the end of the 60 answering minutes
        assertEquals(3600 * 1000L, intent.getLongExtra("dur", 0));
        // the phone's countdown ended before the server's clock: its refusal is shown
        ActivityController<FKSActivity> exam = Robolectric.buildActivity(FKSActivity.class, intent).setup();
        Stub.await(() -> "考试尚未开始".equals(ShadowToast.getTextOfLatestToast()));
        // The exam is torn down so it cannot affect the tests that follow.
        exam.pause().stop().destroy();
    }

    static TextView stem(Activity a) {
        // The stem's text changes with each question, so the helpers below use it to tell that the
        // screen has moved on.
        return a.findViewById(R.id.tv_question_desc);
    }

    /** Taps 下一题 until the last question shows. */
    static void toLastQuestion(Activity a) {
        View next = a.findViewById(R.id.btn_next);
        // The loop stops once btn_next is no longer visible, which is taken as the last question.
        // Each click waits for the stem to change, so a click that does not advance leaves the
        // wait unmet.
        while (next.getVisibility() == View.VISIBLE) {
            String before = stem(a).getText().toString();
            next.performClick();
            Stub.await(() -> !stem(a).getText().toString().equals(before));
        }
    }

    /** The option row that shows the text. */
    static View option(Activity a, String text) {
        View view = Screen.find(a.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\": " + Screen.texts(Screen.top(a)));
        }
        // The text view's parent is the option row, and clicks go to the row.
        return (View) view.getParent();
    }

    static boolean checked(Activity a, String text) {
        // The child with id radio in the row is cast to RadioButton, and that cast fails for any
        // other view type.
        return ((RadioButton) option(a, text).findViewById(R.id.radio)).isChecked();
    }

    /** Taps the option row (its text itself takes no taps: it carries a link movement method). */
    static void choose(Activity a, String text) {
        option(a, text).performClick();
        // Idling runs whatever the click posted to the main looper before the caller checks the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    static ActivityController<FKSActivity> openExam(ExamsActivity exams, String name) {
        tapRow(exams.findViewById(R.id.list_exams), name);
        // The next started intent is taken as the exam and built directly.
        ActivityController<FKSActivity> exam = Robolectric.buildActivity(FKSActivity.class, shadowOf(exams).getNextStartedActivity()).setup();
        // the paper, or a dialog other than the download's progress (the exam code)
        Stub.await(() -> stem(exam.get()).length() > 0 || Screen.dialog() != null && !(Screen.dialog() instanceof ProgressDialog));
        return exam;
    }

    @Test
    public void examIsAnsweredSubmittedScoredAndReviewed() throws Exception {
        login();
        Stub.bank();
        ExamsActivity exams = menu("我的考试", ExamsActivity.class);
        ActivityController<FKSActivity> exam = openExam(exams, "2025年护士执业资格模拟考试（一）");
        FKSActivity fks = exam.get();
        choose(fks, "非同步电除颤");  // 5001, right
        fks.findViewById(R.id.btn_next).performClick();
        Stub.await(() -> Screen.find(fks.getWindow().getDecorView(), "颞动脉") != null);
        choose(fks, "颞动脉");  // 5002, wrong
        fks.findViewById(R.id.btn_next).performClick();
        // Answers are stored per exam in preferences named exam_<examId>, here exam 101, keyed by
        // question id with the option letter as the value.
        SharedPreferences answers = fks.getSharedPreferences("exam_101", 0);
        // Two entries after two answers and a move to the next question.
        Stub.await(() -> answers.getAll().size() == 2);
        assertEquals("A", answers.getString("5001", null));

        // The server keeps them too: with the paper and the answers gone from the phone they come back.
        exam.pause().stop().destroy();
        // Both local copies are removed, the stored answers and the paper file, so the reopened
        // exam can only get them from the server.
        answers.edit().clear().commit();
        FileUtil.getFileByName("exam101.xml").delete();
        exam = openExam(exams, "2025年护士执业资格模拟考试（一）");
        FKSActivity again = exam.get();
        // The first answer shows as checked again after the reopen.
        assertTrue(checked(again, "非同步电除颤"));
        toLastQuestion(again);
        Screen.tap(again.getWindow().getDecorView(), "交卷");
        Stub.await(() -> Screen.texts(Screen.top(again)).toString().contains("你的得分为"));
        // The score must read exactly 你的得分为：10.0.
        assertTrue(Screen.texts(Screen.top(again)).contains("你的得分为：10.0"));
        ((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the score closes the exam and deletes its paper file.
        assertTrue(again.isFinishing());
        assertFalse(FileUtil.exist("exam101.xml"));
        exam.pause().stop().destroy();

        ExamResultsActivity results = menu("我的成绩", ExamResultsActivity.class);
        ListView list = results.findViewById(R.id.list_exams);
        tapRow(list, "2025年护士执业资格模拟考试（一）");
        // The results list shows the same score, formatted as 10分.
        assertTrue(Screen.texts(list).contains("10分"));
        ActivityController<FKSResultActivity> review = Robolectric.buildActivity(FKSResultActivity.class,
                shadowOf(results).getNextStartedActivity()).setup();
        Stub.await(() -> stem(review.get()).length() > 0);
        assertTrue(checked(review.get(), "非同步电除颤"));
        assertTrue(Screen.texts(review.get().getWindow().getDecorView()).contains("参考答案：A"));
        // The review keeps its own file, named examrt<examId>.xml.
        assertTrue(FileUtil.exist("examrt101.xml"));
        review.pause().stop().destroy();
        tapRow(list, "护理伦理与法规结业考试");
        // This exam is refused with a toast, and no review screen is built.
        assertEquals("此考试禁止复卷！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongExamCodeClosesTheExamAndAFailedSubmitKeepsTheAnswers() throws Exception {
        login();
        Stub.bank();
        ExamsActivity exams = menu("我的考试", ExamsActivity.class);
        ActivityController<FKSActivity> exam = null;
        FKSActivity fks = null;
        // Two passes. The assert below expects code 1357 to finish the exam and code 2468 to keep
        // it open, so fks ends up as the second, open exam.
        for (String code : new String[] {"1357", "2468"}) {
            exam = openExam(exams, "内科护理学单元测验（凭验证码入场）");
            fks = exam.get();
            AlertDialog ask = (AlertDialog) Screen.dialog();
            assertTrue(Screen.texts(Screen.top(fks)).contains("请输入考试验证码"));
            ((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText(code);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);  // a kept paper shows after 200 ms
            assertEquals(code.equals("1357"), fks.isFinishing());
            if (fks.isFinishing()) {
                exam.pause().stop().destroy();
            }
        }
        // The toast from the first pass is still in the record of shown toasts.
        assertTrue(ShadowToast.showedToast("验证码错误"));
        choose(fks, "双方确认无误后执行，事后无需补记");  // 6001
        toLastQuestion(fks);
        System.setProperty("https.proxyHost", "proxy.invalid");  // the network is gone
        try {
            Screen.tap(fks.getWindow().getDecorView(), "交卷");
            Stub.await(() -> "交卷失败，请检查网络!".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The proxy is cleared in finally, so later tests get their network back even if the
            // wait fails.
            System.clearProperty("https.proxyHost");
        }
        // A failed submit leaves the exam open and keeps answer E for 6001 in exam_103 and the
        // paper file, so the submit can be retried.
        assertFalse(fks.isFinishing());
        assertEquals("E", fks.getSharedPreferences("exam_103", 0).getString("6001", null));
        assertTrue(FileUtil.exist("exam103.xml"));
        exam.pause().stop().destroy();
    }
}
