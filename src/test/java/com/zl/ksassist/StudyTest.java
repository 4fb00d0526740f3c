/*
 * Tests study plans and their practices, reusing ExamTest's helpers to log in, open screens from
 * the menu, tap rows and answer questions. A plan is reached through the study list, and each
 * linked screen is opened by tapping its text and building the activity from the recorded intent.
 * The second test walks one practice through its life: no wrong questions yet, creation with
 * per-type counts checked against the bank, one right and one wrong answer, submission, and the
 * wrong one shown in the plan's wrong-question view.
 */
package com.zl.ksassist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.ksassist.activity.study.ContinueStudyActivity;
import com.zl.ksassist.activity.study.CreatePracticeActivity;
import com.zl.ksassist.activity.study.EndStudyActivity;
import com.zl.ksassist.activity.study.ErrorStudyActivity;
import com.zl.ksassist.activity.study.StudyDetailActivity;
import com.zl.ksassist.activity.study.StudyListActivity;
import com.zl.ksassist.activity.study.StudyRecordListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.zl.ksassist.ExamTest.checked;
import static com.zl.ksassist.ExamTest.choose;
import static com.zl.ksassist.ExamTest.login;
import static com.zl.ksassist.ExamTest.menu;
import static com.zl.ksassist.ExamTest.next;
import static com.zl.ksassist.ExamTest.stem;
import static com.zl.ksassist.ExamTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J30 study plans, J31 the practices of a plan.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {

    private static StudyDetailActivity plan(String title) {
        // Each call opens a fresh study list from the menu, so the detail returned belongs to a
        // newly built list.
        StudyListActivity list = menu("我的学习", StudyListActivity.class);
        tapRow(list.findViewById(R.id.lv_study_list), title);
        return next(list, StudyDetailActivity.class);
    }

    private static <T extends Activity> T open(Activity from, String link, Class<T> cls) {
        // Taps the link text on the given screen and returns the activity of type cls that the tap
        // started.
        Screen.tap(from.getWindow().getDecorView(), link);
        return next(from, cls);
    }

    @Test
    public void plansListAndShowTheirContent() throws Exception {
        login();
        StudyDetailActivity detail = plan("第一周学习计划：基础护理与急救");
        TextView content = detail.findViewById(R.id.tv_content);
        // The content is filled in from the server, so the test waits; the pattern allows any
        // whitespace and any trailing text without a '<', so leftover markup fails.
        Stub.await(() -> content.getText().toString().matches("内容：\\s*本周重点复习生命体征、给药与心肺复苏。\\s+学完后请点击[^<]*"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.line_pa).getVisibility());
        // The first plan shows line_pa and the second hides it, so its visibility depends on the
        // plan's data.
        assertEquals(View.GONE, plan("考前冲刺安排").findViewById(R.id.line_pa).getVisibility());
    }

    @Test
    public void practiceIsCreatedAnsweredSubmittedAndItsWrongQuestionShown() throws Exception {
        login();
        // A question bank must be installed before a practice can be created from it.
        Stub.bank();
        StudyDetailActivity detail = plan("第一周学习计划：基础护理与急救");
        open(detail, "错题查看", ErrorStudyActivity.class);
        // Before any practice exists the wrong-question view only toasts that there are none.
        Stub.await(() -> "暂无错题".equals(ShadowToast.getTextOfLatestToast()));

        CreatePracticeActivity create = open(detail, "生成配套练习", CreatePracticeActivity.class);
        // The question types arrive from the network, so the rows are awaited by the A3 row's
        // label.
        Stub.await(() -> Screen.find(create.getWindow().getDecorView(), "A3型题") != null);
        EditText count = ((View) Screen.find(create.getWindow().getDecorView(), "A3型题").getParent()).findViewById(R.id.et_que_count);
        count.setText("3");
        Screen.tap(create.getWindow().getDecorView(), "创建练习");
        // 3 is above the A3 total, so creation is refused with this toast and the screen stays
        // open; 2 is accepted below.
        assertEquals("A3型题题目数量不得大于总题数", ShadowToast.getTextOfLatestToast());
        count.setText("2");
        // a count typed into another row and deleted again is not asked for
        EditText a1 = ((View) Screen.find(create.getWindow().getDecorView(), "A1型题").getParent()).findViewById(R.id.et_que_count);
        a1.setText("1");
        a1.setText("");
        Screen.tap(create.getWindow().getDecorView(), "创建练习");
        Stub.await(() -> "练习创建成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful creation toasts and finishes the screen.
        assertTrue(create.isFinishing());

        // The records screen is built again from the intent of the one the tap opened, giving a
        // controller the test can pause and resume later.
        ActivityController<StudyRecordListActivity> records = Robolectric.buildActivity(StudyRecordListActivity.class,
                open(detail, "练习记录", StudyRecordListActivity.class).getIntent()).setup();
        ListView list = records.get().findViewById(R.id.lv_study_list);
        tapRow(list, "第1次练习（未交卷）");
        // Tapping the unsubmitted row shows its summary, two questions with none answered, and
        // starts ContinueStudyActivity.
        assertTrue(Screen.texts(list).contains("共2题，已答0题，答对0题"));
        ContinueStudyActivity practice = next(records.get(), ContinueStudyActivity.class);
        Stub.await(() -> stem(practice).length() > 0);
        choose(practice, "绝对卧床休息");  // right
        practice.findViewById(R.id.btn_next).performClick();
        // The move to the second question is detected by one of its options appearing.
        Stub.await(() -> Screen.find(practice.getWindow().getDecorView(), "心源性休克") != null);
        choose(practice, "心源性休克");  // wrong
        Screen.tap(practice.getWindow().getDecorView(), "交卷");
        Stub.await(() -> "交卷成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(practice.isFinishing());

        // Pausing and resuming is what the test relies on to refresh the list; rows are laid out
        // again on every round of the wait so newly loaded data is seen.
        records.pause().resume();
        Stub.await(() -> {
            shadowOf(list).populateItems();
            return Screen.texts(list).contains("第1次练习（已交卷）");
        });
        tapRow(list, "第1次练习（已交卷）");
        // After submission the summary counts two answered and one right, and a submitted practice
        // opens EndStudyActivity instead of the continue screen.
        assertTrue(Screen.texts(list).contains("共2题，已答2题，答对1题"));
        assertEquals(EndStudyActivity.class.getName(), shadowOf(records.get()).getNextStartedActivity().getComponent().getClassName());

        ErrorStudyActivity wrong = open(detail, "错题查看", ErrorStudyActivity.class);
        Stub.await(() -> stem(wrong).length() > 0);
        assertTrue(Screen.texts(wrong.getWindow().getDecorView()).contains("急性心肌梗死早期最常见的死亡原因是"));
        // The wrong question keeps the option chosen during the practice checked, and next stays
        // invisible.
        assertTrue(checked(wrong, "心源性休克"));
        assertEquals(View.INVISIBLE, wrong.findViewById(R.id.btn_next).getVisibility());
    }
}
