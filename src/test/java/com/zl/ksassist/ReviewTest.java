/*
 * Checks the review features: favourites, notes, error reports, redoing wrong answers, the study
 * record, statistics and search. The first test shows the home grid's gate in two stages: with no
 * userId each listed cell only toasts and starts nothing, and with a userId but no activation it
 * toasts and opens ValidateBuyActivity. The other tests build each list screen directly, past that
 * gate, and read tQue and tQueLog back through bank(sql); the log types seen are 005 for a
 * favourite, 004 for a note and 002 for an error report.
 */
package com.zl.ksassist;

import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zl.ksassist.activity.collect.CollectListActivity;
import com.zl.ksassist.activity.collect.CollectQuestionActivity;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.question.ErrorCorrectionActivity;
import com.zl.ksassist.activity.question.NoteActivity;
import com.zl.ksassist.activity.question.NoteQuesionActivity;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.activity.record.RecordListActivity;
import com.zl.ksassist.activity.redoerror.ErrorQuestionActivity;
import com.zl.ksassist.activity.redoerror.RedoErrorListActivity;
import com.zl.ksassist.activity.regist.ValidateBuyActivity;
import com.zl.ksassist.activity.search.SearchActivity;
import com.zl.ksassist.activity.search.SearchCategoryActivity;
import com.zl.ksassist.activity.search.SearchQuestionActivity;
import com.zl.ksassist.activity.statical.StaticalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static com.zl.ksassist.Flow.bank;
import static com.zl.ksassist.Flow.next;
import static com.zl.ksassist.Flow.root;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12 favourites, J13 notes, J14 error report, J15 redo wrong, J16 study record, J17 statistics, J18 search, and the
 * home-grid gate in front of them (trial mode: the screens are opened directly, as an activated user would reach them).
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    @Test
    public void gridFunctionsBeyondPracticeNeedLoginAndActivation() {
        HomeActivity home = Flow.home();
        for (String cell : Arrays.asList("试题搜索", "我的收藏", "我的笔记", "错题重做", "学习记录", "统计分析")) {
            Flow.grid(home, cell);
            assertEquals("免费试用，无法使用此功能！", ShadowToast.getTextOfLatestToast());
            // Taking the next started activity also removes it, so each cell is checked on its
            // own.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        // A stored userId is enough to pass the login stage of the gate.
        MainApplication.getInstance().getConfig().edit().putString("userId", "u1").commit();
        Flow.grid(home, "我的收藏");
        assertEquals("您尚未激活题库，无法使用此功能！", ShadowToast.getTextOfLatestToast());
        next(ValidateBuyActivity.class);
        // The activation cell opens ValidateBuyActivity with no refusal toast checked.
        Flow.grid(home, "激活");
        next(ValidateBuyActivity.class);
    }

    @Test
    public void starMarksAFavouriteThatTheFavouritesListShows() {
        QuestionActivity q = Flow.practice();
        q.findViewById(R.id.btn_collect).performClick();
        // The star's icon is checked by the resource it was created from.
        assertEquals(R.drawable.ic_collect_has, shadowOf(((android.widget.ImageButton) q.findViewById(R.id.btn_collect)).getDrawable()).getCreatedFromResId());
        assertArrayEquals(new String[]{"1", "005", "1"}, bank("select Q.userFav,L.type,L.userFav from tQue Q, tQueLog L where Q.queId=1001 and L.queId=1001"));
        CollectListActivity list = Robolectric.buildActivity(CollectListActivity.class).setup().get();
        // The list row counts favourites per section: here 1.
        Flow.tapRow(list, R.id.lv_practice, "第一节 生命体征的评估与护理 共1题");
        assertTrue(Flow.question(next(CollectQuestionActivity.class), 1).contains("成人安静状态下正常脉率为"));
        // A second click removes the favourite; only tQue's userFav is checked afterwards.
        q.findViewById(R.id.btn_collect).performClick();
        assertEquals("0", bank("select userFav from tQue where queId=1001")[0]);
    }

    @Test
    public void noteIsSavedAndListed() {
        QuestionActivity q = Flow.practice();
        q.findViewById(R.id.btn_note).performClick();
        NoteActivity note = next(NoteActivity.class);
        ((EditText) note.findViewById(R.id.et_note)).setText("正常60～100次/分");
        Screen.tap(root(note), "保存");
        // Saving closes the note screen at once.
        assertTrue(note.isFinishing());
        assertArrayEquals(new String[]{"正常60～100次/分", "004"}, bank("select Q.userNote,L.type from tQue Q, tQueLog L where Q.queId=1001 and L.queId=1001"));
        // Robolectric does not resume the question page after the note screen closes, so onResume
        // is called by hand to refresh the note icon.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(q);
        assertEquals(R.drawable.ic_note_has, shadowOf(((android.widget.ImageButton) q.findViewById(R.id.btn_note)).getDrawable()).getCreatedFromResId());
        NoteQuesionActivity notes = Robolectric.buildActivity(NoteQuesionActivity.class).setup().get();
        assertTrue(Flow.question(notes, 1).contains("成人安静状态下正常脉率为"));
    }

    @Test
    public void errorReportIsStored() {
        QuestionActivity q = Flow.practice();
        Screen.tap(root(q), "纠错");
        ErrorCorrectionActivity report = next(ErrorCorrectionActivity.class);
        // An empty report is refused with a toast, and the screen stays open.
        Screen.tap(root(report), "提交");
        assertEquals("请填写纠错内容！", ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.et_content)).setText("选项C有误");
        Screen.tap(root(report), "提交");
        assertTrue(report.isFinishing());
        assertArrayEquals(new String[]{"002", "选项C有误"}, bank("select type,userNote from tQueLog where queId=1001"));
    }

    @Test
    public void wrongAnswersCanBeRedone() {
        QuestionActivity q = Flow.practice();
        // Question 1's key is B, so A makes it a wrong answer the redo list picks up.
        Screen.tap(root(q), "A");
        RedoErrorListActivity list = Robolectric.buildActivity(RedoErrorListActivity.class).setup().get();
        Flow.tapRow(list, R.id.lv_practice, "第一节 生命体征的评估与护理 共1题");
        ErrorQuestionActivity redo = next(ErrorQuestionActivity.class);
        assertTrue(Flow.question(redo, 1).contains("成人安静状态下正常脉率为"));
        // The volume key must not close the redo screen; only back does below.
        redo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(redo.isFinishing());
        Screen.tap(root(redo), "B");
        // Redoing it right sets the stored status to 3.
        assertEquals("3", bank("select userStatus from tQue where queId=1001")[0]);
        redo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(redo.isFinishing());
    }

    @Test
    public void studyRecordResumesAndLongPressDeletes() {
        QuestionActivity q = Flow.practice();
        Screen.tap(root(q), "B");
        Flow.go(q, "下一题", 2);
        Screen.tap(root(q), "A");
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        // Questions 1 and 2 were answered, so the record offers to continue from question 3.
        Flow.tapRow(list, R.id.lv_practice, "第一节 生命体征的评估与护理 从第3题继续");
        assertTrue(Flow.question(next(QuestionActivity.class), 3).contains("某病人体温曲线如下图所示，其热型为[rexing.png]"));
        ListView rows = list.findViewById(R.id.lv_practice);
        // onContextItemSelected is called directly, with a menu item whose info names row 0, in
        // place of a long press.
        list.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(rows.getChildAt(0), 0, 0);
            }
        });
        assertEquals(0, rows.getAdapter().getCount());
        // Deleting the record also resets every stored answer: no question keeps a userStatus
        // other than 0.
        assertEquals("0", bank("select count(*) from tQue where userStatus <> '0'")[0]);
    }

    @Test
    public void statisticsDrillDownToChapterTotals() {
        QuestionActivity q = Flow.practice();
        Screen.tap(root(q), "B");
        Flow.go(q, "下一题", 2);
        Screen.tap(root(q), "A");
        StaticalActivity stats = Robolectric.buildActivity(StaticalActivity.class).setup().get();
        Flow.tapRow(stats, R.id.lv_statical, "第一章 基础护理学");
        List<String> shown = Screen.texts(Flow.row(stats, R.id.lv_statical, "第一节 生命体征的评估与护理"));
        // Of the section's 7 questions, 2 were done (2/7); the last two cells give a count of 1
        // out of those 2 (1/2).
        assertEquals(Arrays.asList("7", "2", "2/7", "1", "1/2"), shown.subList(shown.size() - 5, shown.size()));
    }

    @Test
    public void searchFindsQuestionsAndChapters() {
        Stub.bank();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText condition = search.findViewById(R.id.et_condition);
        // A one-character term is refused; two or more are needed.
        condition.setText("缩");
        Screen.tap(root(search), "搜索试题");
        assertEquals("请输入两位或者两位以上长度的搜索条件！", ShadowToast.getTextOfLatestToast());
        condition.setText("缩唇呼吸");
        Screen.tap(root(search), "搜索试题");
        // The search runs in the background, so the test waits until a result screen has been
        // started.
        Stub.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        SearchQuestionActivity found = next(SearchQuestionActivity.class);
        assertTrue(Flow.question(found, 1).contains("简述指导慢性阻塞性肺疾病病人进行缩唇呼吸的方法。"));
        // a text question is not compared: the key is shown and the answer stored as done (1)
        ((EditText) found.findViewById(R.id.et_blank)).setText("鼻吸口呼");
        Screen.tap(root(found), "答案");
        assertTrue(Screen.texts(root(found)).contains("参考答案：用鼻吸气，用口呼气，呼气时口唇缩成吹口哨状，吸与呼时间比为1:2或1:3"));
        assertArrayEquals(new String[]{"1", "鼻吸口呼"}, bank("select userStatus,userAnswer from tQue where queId=1207"));
        condition.setText("给药");
        // Chapter search uses the same field and lists sections with their question count.
        Screen.tap(root(search), "搜索章节");
        SearchCategoryActivity chapters = next(SearchCategoryActivity.class);
        Flow.tapRow(chapters, R.id.lv_practice, "第二节 给药 共6题");
        assertTrue(Flow.question(next(QuestionActivity.class), 1).contains("给药的\"五个准确\"不包括"));
    }
}
