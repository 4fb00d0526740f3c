/*
 * Drives the locally scored exams under Robolectric, using questions drawn from the installed
 * bank. It covers the settings stored in tQueType.count (per-type counts) and tCate.remark
 * (chapter inclusion), the mock exam, QuestionTable.getExamQuestionIds, the exam guide, the point
 * tree with its point exam, and the 押题, 圈题 and B卷 papers. opened waits for a screen's start and
 * builds it, shows waits on the stem's "n、" prefix, rows and tapRow read and tap list rows, and
 * cell reads a single value from the bank. Most tests first change the bank with SQL and only then
 * build screens, then check screen texts against tQue.userStatus and other columns.
 */
package com.zl.ksassist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.ksassist.activity.category.YatiCategoryInfoActivity;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.kszn.KSActivity;
import com.zl.ksassist.activity.kszn.KSCountSettingActivity;
import com.zl.ksassist.activity.kszn.KSResultActivity;
import com.zl.ksassist.activity.kszn.KSSettingActivity;
import com.zl.ksassist.activity.kszn.KSTypeSettingActivity;
import com.zl.ksassist.activity.kszn.KSZNActivity;
import com.zl.ksassist.activity.kszn.KSZNDetailActivity;
import com.zl.ksassist.activity.kszn.YatiKSActivity;
import com.zl.ksassist.activity.point.PKSActivity;
import com.zl.ksassist.activity.point.PointInfoActivity;
import com.zl.ksassist.activity.point.PointListActivity;
import com.zl.ksassist.db.QuestionTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import SQLite3.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22 mock exam, J23 exam settings, J24 押题/圈题/B卷, J26 exam guide, and the exam's question selection (ui.md §1i).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalExamTest {

    /** Waits until {@code from} has started {@code cls} (screens started on the way are passed over) and opens it. */
    static <T extends Activity> T opened(Activity from, Class<T> cls) {
        // The one-slot array lets the lambda hand out the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        Stub.await(() -> {
            // Each poll drains every pending intent. Intents for other classes are consumed, so a
            // later call on the same activity will not see them.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    static String stem(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_question_desc)).getText().toString();
    }

    /** Waits for question n (1-based) of a question screen. */
    static void shows(Activity a, int n) {
        // The match is on the number plus 、. For example, n = 2 matches "2、…" but not "12、…",
        // because startsWith begins at the first character.
        Stub.await(() -> stem(a).startsWith(n + "、"));
    }

    static List<String> rows(ListView list) {
        // populateItems lays out the rows so that Screen.texts can read their views.
        shadowOf(list).populateItems();
        return Screen.texts(list);
    }

    /** Taps the list row that shows this text. */
    static void tapRow(View root, String text) {
        View row = Screen.find(root, text);
        // The loop climbs from the matched text view until its parent is a ListView, and that view
        // is the row.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        // getPositionForView turns the row into its adapter position for the click, and the id
        // passed is 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    static String cell(String sql) throws Exception {
        // The result is the first column of the first row, as a string.
        return MainApplication.getDb().get_table(sql).rows.get(0)[0];
    }

    @Test
    public void settingsStoreCountsPerTypeAndChapters() throws Exception {
        Stub.bank();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // 更多 row 1 opens this with its row text once its gate lets an activated bank through (refused in trial: PayTest).
        KSSettingActivity.actionLaunch(home, "模拟考试设置");
        KSSettingActivity settings = opened(home, KSSettingActivity.class);
        assertEquals("模拟考试设置", ((TextView) settings.findViewById(R.id.tv_title)).getText().toString());
        Screen.tap(settings.getWindow().getDecorView(), "题量设置");
        KSCountSettingActivity counts = opened(settings, KSCountSettingActivity.class);
        // The first type row shows the label, the type-1 total in the bank excluding rows where
        // IsDel is '1', and the current count, 20.
        List<String> texts = Screen.texts(counts.findViewById(R.id.line_item));
        assertEquals("A1型题", texts.get(0));
        assertEquals("共" + cell("select count(*) from tQue Q, tCateList L where Q.cateListId = L.CateListId and L.queTypeId = 1"
                + " and Q.IsDel <> '1'") + "题", texts.get(1));
        assertEquals("20", texts.get(2));
        ((EditText) counts.findViewById(R.id.line_item).findViewById(R.id.et_number)).setText("3");
        counts.findViewById(R.id.btn_save).performClick();
        assertTrue(counts.isFinishing());
        assertEquals("3", cell("select count from tQueType where queTypeId = 1"));
        assertEquals("20", cell("select count from tQueType where queTypeId = 4"));

        Screen.tap(settings.getWindow().getDecorView(), "章节设置");
        KSTypeSettingActivity chapters = opened(settings, KSTypeSettingActivity.class);
        ListView list = chapters.findViewById(R.id.lv_type);
        assertTrue(rows(list).contains("第一节 生命体征的评估与护理"));
        // Tapping the section's row flips its chapter. After saving, remark is '0' for cateId 101
        // and still '1' for 102, and '0' is what leaves a chapter out of the draw.
        shadowOf(list).performItemClick(rows(list).indexOf("第一节 生命体征的评估与护理"));
        chapters.findViewById(R.id.btn_save).performClick();
        assertEquals("0", cell("select remark from tCate where cateId = 101"));
        assertEquals("1", cell("select remark from tCate where cateId = 102"));
    }

    @Test
    public void mockExamDrawsPerTypeAndShowsTheScore() throws Exception {
        Stub.bank();
        Database db = MainApplication.getDb();
        // One question per type and only chapter 101 included make the drawn paper small and its
        // order predictable.
        db.exec("update tQueType set count = 1", null);
        db.exec("update tCate set remark = '0' where cateId <> 101", null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The grid's 模拟考场 needs login and an activated bank: in trial it only says so.
        Flow.grid(home, "模拟考场");
        assertEquals("免费试用，无法使用此功能！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        // What it starts once its gate lets the user through.
        KSActivity.actionLaunch(home, home.getString(R.string.simulate_exam));
        KSActivity ks = opened(home, KSActivity.class);
        // Chapter 101 only, one question per type, X型题 (4) last: A1 (1), 填空 (10), 简答 (15), X (4);
        // A3 (3) has none in 101, so the exam goes on past it.
        shows(ks, 1);
        // Question 1, the A1 question, is answered with A.
        Screen.tap(ks.findViewById(R.id.line_details), "A");
        for (int n = 2; n <= 4; n++) {
            // The submit button stays hidden on questions 1 to 3 and shows only on the last one.
            assertFalse(ks.findViewById(R.id.btn_submit_ks).isShown());
            ks.findViewById(R.id.btn_next).performClick();
            shows(ks, n);
        }
        assertTrue(Screen.texts(ks.findViewById(R.id.line_details)).contains("测量血压时，可使测得的血压值偏高的因素有"));
        ks.findViewById(R.id.btn_submit_ks).performClick();
        KSResultActivity result = opened(ks, KSResultActivity.class);
        // Only the one answered question can be right, so right is 0 or 1. With right = 1 the rate
        // is 1*100/3 = 33 by integer division, shown as 33%.
        String right = cell("select count(*) from tQue where userStatus = '3'");
        assertEquals("3", ((TextView) result.findViewById(R.id.tv_total)).getText().toString());
        assertEquals(right, ((TextView) result.findViewById(R.id.tv_right)).getText().toString());
        assertEquals(Integer.parseInt(right) * 100 / 3 + "%", ((TextView) result.findViewById(R.id.tv_rate)).getText().toString());
        // Only the question answered above has status 2 or 3.
        assertEquals("1", cell("select count(*) from tQue where userStatus in ('2','3')"));
    }

    @Test
    public void examTakesCountPerTypeFromIncludedChaptersAndWholeGroups() throws Exception {
        Stub.bank();
        Database db = MainApplication.getDb();
        // Only chapters 101 and 201 stay included.
        db.exec("update tCate set remark = '0' where cateId not in (101, 201)", null);
        List<Integer> ids = new ArrayList<>();
        // Type 1 is asked for 3 questions, and the ids are appended to the list.
        QuestionTable.getExamQuestionIds(db, 1, 3, ids);
        assertEquals(3, ids.size());
        for (int id : ids) {
            // The regex accepts exactly 101 or 201 as the chapter of each drawn id.
            assertTrue(cell("select CateId from tCateList L, tQue Q where L.CateListId = Q.cateListId and Q.queId = " + id).matches("101|201"));
        }
        ids.clear();
        // A3 (3) is a group type: one group gives every question of its case.
        QuestionTable.getExamQuestionIds(db, 3, 1, ids);
        // Asking for one group returns every question with cateListId 1250.
        assertEquals(cell("select count(*) from tQue where cateListId = 1250"), String.valueOf(ids.size()));
        ids.clear();
        // With every chapter excluded, asking for 20 questions returns an empty list rather than
        // an error.
        db.exec("update tCate set remark = '0'", null);
        QuestionTable.getExamQuestionIds(db, 1, 20, ids);
        assertTrue(ids.isEmpty());
    }

    @Test
    public void guideListsKsInfoAndShowsOne() throws Exception {
        Stub.bank();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ibtn_menu).performClick();
        ListView menu = ((AlertDialog) Screen.dialog()).getListView();
        // The menu entry is found by its position among the rendered row texts.
        shadowOf(menu).performItemClick(rows(menu).indexOf("考试指南"));
        KSZNActivity guide = opened(home, KSZNActivity.class);
        ListView list = guide.findViewById(R.id.lv_ksinfo);
        assertEquals(List.of("考试简介", "报名条件", "考试科目与题型"), rows(list));
        // Position 2 is 考试科目与题型.
        shadowOf(list).performItemClick(2);
        KSZNDetailActivity detail = opened(guide, KSZNDetailActivity.class);
        assertTrue(Screen.texts(detail.getWindow().getDecorView()).contains("考试科目与题型"));
        assertTrue(((TextView) detail.findViewById(R.id.tv_detail)).getText().toString().startsWith("考试包括专业实务和实践能力两个科目"));
    }

    @Test
    public void pointTreeTagsAndPointExam() throws Exception {
        Stub.bank();
        // Two pictures in one paragraph.
        MainApplication.getDb().exec("update kTree set descript = descript || '与<img src=\"images_kdt/kdt_copd.png\" />' where treeId = 11", null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screen.tap(home.findViewById(R.id.line_tabs), "考点");
        Screen.tap(home.findViewById(R.id.frame_content), "进入考点学习");
        PointListActivity points = opened(home, PointListActivity.class);
        ListView list = points.findViewById(R.id.lv_practice);
        assertEquals(List.of("基础护理学", "内科护理学"), rows(list));
        // Tapping a top node replaces the list with its children, and the back key below restores
        // the top level instead of closing the screen.
        shadowOf(list).performItemClick(0);
        assertEquals(List.of("生命体征的评估", "给药原则"), rows(list));
        points.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("基础护理学", "内科护理学"), rows(list));
        shadowOf(list).performItemClick(0);
        // The first tap opens 基础护理学, and the second taps its first point, which starts the info
        // screen.
        shadowOf(list).performItemClick(0);
        PointInfoActivity info = opened(points, PointInfoActivity.class);
        ListView tags = info.findViewById(R.id.lv_point_tags);
        // The header is row 0, built straight from the adapter. Its text is a Spanned in which
        // each img tag becomes an ImageSpan.
        Spanned header = (Spanned) ((TextView) tags.getAdapter().getView(0, null, tags)).getText();
        assertTrue(header.toString().startsWith("体温、脉搏、呼吸、血压的正常值及测量要点"));
        assertEquals(2, header.getSpans(0, header.length(), ImageSpan.class).length);  // images_kdt/kdt_tiwen.png, kdt_copd.png
        int between = header.toString().indexOf('与');
        // No ImageSpan covers the 与 character, so the two pictures stay apart around it.
        assertEquals(0, header.getSpans(between, between + 1, ImageSpan.class).length);
        assertEquals(List.of("体温测量", "血压测量"), rows(tags).subList(1, 3));
        // Position 2 is 血压测量, because row 0 is the header.
        shadowOf(tags).performItemClick(2);
        PKSActivity exam = opened(info, PKSActivity.class);
        shows(exam, 1);  // 1004 (X型题, its group), then 1007 (简答)
        // Options A, C, D and E are chosen, then 答案 is tapped before the move to question 2.
        for (String key : new String[]{"A", "C", "D", "E"}) {
            Screen.tap(exam.findViewById(R.id.line_details), key);
        }
        Screen.tap(exam.findViewById(R.id.line_details), "答案");
        exam.findViewById(R.id.btn_next).performClick();
        shows(exam, 2);
        assertTrue(exam.findViewById(R.id.btn_submit_ks).isShown());
        exam.findViewById(R.id.btn_submit_ks).performClick();
        KSResultActivity result = opened(exam, KSResultActivity.class);
        // One counted and one right gives 1*100/1 = 100%.
        assertEquals(List.of("1", "1", "100%"), List.of(((TextView) result.findViewById(R.id.tv_total)).getText().toString(),
                ((TextView) result.findViewById(R.id.tv_right)).getText().toString(), ((TextView) result.findViewById(R.id.tv_rate)).getText().toString()));
        // Question 1004 ends with status 3, the value the mock exam counts as right.
        assertEquals("3", cell("select userStatus from tQue where queId = 1004"));
    }

    @Test
    public void pointExamKeepsTenQuestionsInTrial() throws Exception {
        Stub.bank();
        // Fifteen questions, three runs of five ids, are tagged to tag 1.
        MainApplication.getDb().exec("insert into kTagsQue select 1, queId, 1 from tQue where queId between 4001 and 4005"
                + " or queId between 9001 and 9005 or queId between 16001 and 16005", null);
        // The point exam is built directly with the tag id, bypassing the tree.
        PKSActivity exam = Robolectric.buildActivity(PKSActivity.class, new Intent().putExtra("tid", "1")).setup().get();
        shows(exam, 1);
        exam.findViewById(R.id.btn_submit_ks).performClick();  // counts every drawn question
        // Fifteen questions are tagged, yet 10 are drawn in trial.
        assertEquals("10", ((TextView) opened(exam, KSResultActivity.class).findViewById(R.id.tv_total)).getText().toString());
    }

    @Test
    public void quantiAnswersWithoutKeyAreUploadedOnSubmit() throws Exception {
        Stub.bank();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screen.tap(home.findViewById(R.id.line_tabs), "圈题");
        tapRow(home.findViewById(R.id.frame_content), "圈题试题");
        YatiCategoryInfoActivity tree = opened(home, YatiCategoryInfoActivity.class);
        ListView list = tree.findViewById(R.id.lv_practice);
        Stub.await(() -> rows(list).contains("圈题·高频考点（二）"));
        tapRow(list, "圈题·高频考点（二）");
        YatiKSActivity exam = opened(tree, YatiKSActivity.class);
        // The paper's questions have no key: each answer is stored for the upload, not scored.
        String[] answers = {"B", "D", "C"};
        for (int n = 1; n <= 3; n++) {
            shows(exam, n);
            Screen.tap(exam.findViewById(R.id.line_details), answers[n - 1]);
            if (n < 3) {
                exam.findViewById(R.id.btn_next).performClick();
            }
        }
        Context app = MainApplication.getContext();
        String stored = "{\"9101\":\"B\",\"9102\":\"D\",\"9103\":\"C\"}";
        // The answers to paper 91 are kept as a JSON object keyed by question id, in the order
        // they were given.
        assertEquals(stored, YatiKsModule.module.ytKsData(91, app));
        // Refused (unknown subject): the answers stay for a later submit.
        MainApplication.getInstance().getCurrentSubject().setId("0");
        exam.findViewById(R.id.btn_submit_ks).performClick();
        Stub.await(() -> "试卷提交失败！".equals(ShadowToast.getTextOfLatestToast()));
        // The failed submit leaves the exam open.
        assertFalse(exam.isFinishing());
        MainApplication.getInstance().getCurrentSubject().setId("1101");
        exam.findViewById(R.id.btn_submit_ks).performClick();
        Stub.await(exam::isFinishing);
        // A successful submit clears the stored answers.
        assertEquals(null, YatiKsModule.module.ytKsData(91, app));
        // The upload log lives under the stub.work directory, which defaults to target/stub. Its
        // last line ends with a tab, the subject 1101, a tab and the JSON that was stored.
        List<String> uploads = Files.readAllLines(new File(System.getProperty("stub.work", "target/stub"), "yati-uploads.txt").toPath());
        assertTrue(uploads.get(uploads.size() - 1).endsWith("\t1101\t" + stored));
    }

    @Test
    public void yatiTabOpensItsTreeAndAFiveQuestionExamWithoutRights() throws Exception {
        Stub.bank();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screen.tap(home.findViewById(R.id.line_tabs), "押题");
        tapRow(home.findViewById(R.id.frame_content), "押题试题");
        YatiCategoryInfoActivity tree = opened(home, YatiCategoryInfoActivity.class);
        ListView list = tree.findViewById(R.id.lv_practice);
        Stub.await(() -> !rows(list).isEmpty());
        // Rows alternate between a paper's name and its question count.
        assertEquals(List.of("押题密卷（一）", "共6题", "押题密卷（二）", "共3题"), rows(list));
        shadowOf(list).performItemClick(0);
        YatiKSActivity exam = opened(tree, YatiKSActivity.class);
        // Trial mode caps the paper at five questions.
        assertEquals("由于您没有激活，只能试用5题！", ShadowToast.getTextOfLatestToast());
        shows(exam, 1);
        Screen.tap(exam.findViewById(R.id.line_details), "A");  // 护理评估, right
        for (int n = 2; n <= 5; n++) {
            exam.findViewById(R.id.btn_next).performClick();
            shows(exam, n);
        }
        // After question 5, btn_next is hidden even though the paper has six questions.
        assertFalse(exam.findViewById(R.id.btn_next).isShown());
        exam.findViewById(R.id.btn_submit_ks).performClick();
        KSResultActivity result = opened(exam, KSResultActivity.class);
        // Five answered with one right gives 1*100/5 = 20%.
        assertEquals(List.of("5", "1", "20%"), List.of(((TextView) result.findViewById(R.id.tv_total)).getText().toString(),
                ((TextView) result.findViewById(R.id.tv_right)).getText().toString(), ((TextView) result.findViewById(R.id.tv_rate)).getText().toString()));
        assertEquals("3", cell("select userStatus from tQue where queId = 4001"));

        // B卷 lists its own chapters (proType 16).
        Screen.tap(home.findViewById(R.id.line_tabs), "B卷");
        tapRow(home.findViewById(R.id.frame_content), "阅焚B卷");
        ListView b = opened(home, YatiCategoryInfoActivity.class).findViewById(R.id.lv_practice);
        // The wait ends once a B卷 paper appears in the list.
        Stub.await(() -> rows(b).contains("阅焚B卷（二）"));
    }
}
