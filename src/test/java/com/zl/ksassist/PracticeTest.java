/*
 * Walks practice, recite, answer-sheet, reading-settings and picture screens through the Flow
 * helpers, checking both what is shown and the rows the app writes to tQue and tQueLog, read back
 * through bank(sql). The UI tests open screens by tapping visible texts and follow them with
 * next(Class), so a changed label or screen order breaks them. The last test grades QuestionRadio,
 * QuestionCheck and QuestionBlank objects directly, with options and select building and marking
 * their ChooseItems.
 */
package com.zl.ksassist;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zl.ksassist.activity.base.PhotoActivity;
import com.zl.ksassist.activity.category.CategoryInfoActivity;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.question.CategoryTypeActivity;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.activity.question.ReciteQuestionActivity;
import com.zl.ksassist.activity.question.card.CardActivity;
import com.zl.ksassist.activity.question.impl.ChooseItem;
import com.zl.ksassist.activity.question.impl.QuestionBlank;
import com.zl.ksassist.activity.question.impl.QuestionCheck;
import com.zl.ksassist.activity.question.impl.QuestionChoose;
import com.zl.ksassist.activity.question.impl.QuestionRadio;
import com.zl.ksassist.db.HistoryTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.zl.ksassist.Flow.bank;
import static com.zl.ksassist.Flow.go;
import static com.zl.ksassist.Flow.next;
import static com.zl.ksassist.Flow.root;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9 chapter practice with the J19 type page and the trial cap, J10 recite, J11 answer sheet, J20 reading settings on
 * the question page, J21 pictures; the grading rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /**
     * Reads a TextView's current text by id; used for the answer line shown after grading.
     */
    private static String text(QuestionActivity q, int id) {
        return ((TextView) q.findViewById(id)).getText().toString();
    }

    @Test
    public void chapterPracticeGradesEachKindAndStoresIt() {
        QuestionActivity q = Flow.practice();
        assertEquals("由于您没有激活，只能试用5题！", ShadowToast.getTextOfLatestToast());
        // A single-choice question is graded as soon as an option is tapped, with no press of the
        // answer button.
        Screen.tap(root(q), "B");
        assertTrue(text(q, R.id.tv_answer).endsWith("回答正确"));
        // Expects userStatus 3 for this right answer; question 1004 below stores 2 when wrong, and
        // the joined tQueLog row records type 001.
        assertArrayEquals(new String[]{"3", "B", "001"}, bank("select Q.userStatus,Q.userAnswer,L.type from tQue Q, tQueLog L where Q.queId=1001 and L.queId=1001"));
        // Each call taps next and passes the question number the page should then show.
        go(q, "下一题", 2);
        go(q, "下一题", 3);
        go(q, "下一题", 4);
        // Reaching question 4, the first of another type, opens the type page; question 5, a
        // fill-in, opens it again below.
        CategoryTypeActivity type = next(CategoryTypeActivity.class);
        assertTrue(Screen.texts(root(type)).contains("X型题"));
        Screen.tap(root(type), "返回");
        assertTrue(type.isFinishing());
        // Multiple choice is graded only when the answer button is pressed, after all picks are
        // made.
        Screen.tap(root(q), "A");
        Screen.tap(root(q), "C");
        Screen.tap(root(q), "D");
        Screen.tap(root(q), "答案");
        // Three of four correct keys still count as wrong: there is no partial credit.
        assertEquals("您的答案：A C D\n正确答案：A C D E\n回答错误", text(q, R.id.tv_answer));
        assertEquals(q.getResources().getColor(R.color.heavy_red), ((TextView) q.findViewById(R.id.tv_answer)).getCurrentTextColor());
        assertArrayEquals(new String[]{"2", "A C D"}, bank("select userStatus,userAnswer from tQue where queId=1004"));
        // go returns the texts shown on the new question, used here to find the fill-in stem.
        List<String> fillIn = go(q, "下一题", 5);
        assertTrue(fillIn.contains("正常成人安静状态下的呼吸频率为____～____次/分。"));
        next(CategoryTypeActivity.class);
        // The blanks are child views of line_content in stem order, each with its own et_blank
        // field.
        LinearLayout boxes = q.findViewById(R.id.line_content);
        ((EditText) boxes.getChildAt(0).findViewById(R.id.et_blank)).setText("16");
        ((EditText) boxes.getChildAt(1).findViewById(R.id.et_blank)).setText("20");
        Screen.tap(root(q), "答案");
        // The blank answers are joined with single spaces, in the same form as the stored
        // userAnswer.
        assertEquals("您的答案：16 20\n正确答案：16 20\n回答正确", text(q, R.id.tv_answer));
        assertArrayEquals(new String[]{"3", "16 20"}, bank("select userStatus,userAnswer from tQue where queId=1005"));
        // trial: the chapter has 7 questions, the fifth is the last
        assertEquals(View.INVISIBLE, q.findViewById(R.id.btn_next).getVisibility());
    }

    @Test
    public void flingsMoveBetweenQuestions() {
        QuestionActivity q = Flow.practice();
        // A right-to-left swipe goes to the next question and the reverse swipe comes back.
        fling(q, 300, 50);
        Flow.question(q, 2);
        fling(q, 50, 300);
        Flow.question(q, 1);
    }

    /**
     * Sends down, move and up with y fixed at 200, covering 250 px across 40 ms of event time, a
     * fast straight horizontal swipe.
     */
    private static void fling(QuestionActivity q, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        q.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        q.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        q.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void reciteSwitchShowsAnswersAtOnce() {
        HomeActivity home = Flow.home();
        Flow.grid(home, "章节练习");
        CategoryInfoActivity tree = next(CategoryInfoActivity.class);
        ((Switch) tree.findViewById(R.id.switch_main)).setChecked(true);
        // The chapter row is tapped first so its sections are listed, then the section row.
        Flow.tapRow(tree, R.id.lv_practice, "第一章 基础护理学");
        Flow.tapRow(tree, R.id.lv_practice, "第二节 给药");
        ReciteQuestionActivity recite = next(ReciteQuestionActivity.class);
        List<String> shown = Flow.question(recite, 1);
        assertTrue(shown.contains("参考答案：E"));
        assertTrue(shown.contains("五个准确：药物、剂量、途径、时间、病人准确。"));
        // Showing answers in recite mode records nothing: the question's userStatus stays 0.
        assertEquals("0", bank("select userStatus from tQue where queId=1101")[0]);
    }

    @Test
    public void answerSheetShowsStatusByTabAndOpensTheQuestion() {
        HomeActivity home = Flow.home();
        // Two answer records are written before the screens open: 1001 right as B with status 3,
        // 1002 wrong as A with status 2.
        HistoryTable.instance.answer(MainApplication.getDb(), 1001, 3, 1001, "B");
        HistoryTable.instance.answer(MainApplication.getDb(), 1002, 2, 1002, "A");
        Flow.grid(home, "章节练习");
        CategoryInfoActivity tree = next(CategoryInfoActivity.class);
        Flow.tapRow(tree, R.id.lv_practice, "第一章 基础护理学");
        // The sheet is opened from the small button on the section row, not by tapping the row
        // itself.
        Flow.row(tree, R.id.lv_practice, "第一节 生命体征的评估与护理").findViewById(R.id.ibtn_tika).performClick();
        CardActivity card = next(CardActivity.class);
        View right = Flow.row(card, R.id.lv_card, "1、成人安静状态下正常脉......");
        assertEquals(card.getResources().getColor(R.color.card_right), ((ColorDrawable) right.findViewById(R.id.tv_color).getBackground()).getColor());
        assertEquals(5, ((android.widget.ListView) card.findViewById(R.id.lv_card)).getCount());
        Screen.tap(root(card), "未做");
        // Five rows less the two answered questions leaves 3 on the undone tab.
        assertEquals(3, ((android.widget.ListView) card.findViewById(R.id.lv_card)).getCount());
        Screen.tap(root(card), "错题");
        View wrong = Flow.row(card, R.id.lv_card, "2、用口表测量体温，应放......");
        assertEquals(card.getResources().getColor(R.color.card_wrong), ((ColorDrawable) wrong.findViewById(R.id.tv_color).getBackground()).getColor());
        // A row is matched by its "2、" prefix, opening question 2 for review with the stored
        // answer shown.
        Flow.tapRow(card, R.id.lv_card, "2、");
        QuestionActivity review = next(QuestionActivity.class);
        List<String> shown = Flow.question(review, 2);
        assertTrue(shown.contains("您的答案：A\n正确答案：C\n回答错误"));
    }

    @Test
    public void readingSettingsChangeTheQuestionPage() {
        // The settings are committed before the page opens, because it reads them while it is
        // created.
        MainApplication.getInstance().getConfig().edit().putBoolean("night", true).putInt("ts", 30)
                .putInt("background", R.color.bg_dark_blue).putInt("textColor", R.color.text_dark_blue).commit();
        QuestionActivity q = Flow.practice();
        assertEquals(q.getResources().getColor(R.color.bg_dark_blue), ((ColorDrawable) q.findViewById(R.id.whole).getBackground()).getColor());
        TextView desc = q.findViewById(R.id.tv_detail_desc);
        assertEquals(30f, desc.getTextSize(), 0);
        assertEquals(q.getResources().getColor(R.color.text_dark_blue), desc.getCurrentTextColor());
        Screen.tap(root(q), "B");
        // The answer line uses content_color, not the chosen text colour.
        assertEquals(q.getResources().getColor(R.color.content_color), ((TextView) q.findViewById(R.id.tv_answer)).getCurrentTextColor());
        // Each press adds 1 to the size, so 30 becomes 31 both in MainApplication and on the open
        // page.
        q.findViewById(R.id.btn_text_add).performClick();
        assertEquals(31, MainApplication.getTextSize());
        assertEquals(31f, ((TextView) q.findViewById(R.id.tv_detail_desc)).getTextSize(), 0);
        // a stored background that no longer exists falls back to the parchment text colour
        MainApplication.getInstance().getConfig().edit().putInt("background", 1).commit();
        // A second page for category 101 is built so the fallback colour is read while that page
        // is created.
        QuestionActivity other = Robolectric.buildActivity(QuestionActivity.class, new Intent().putExtra("categoryId", 101)).setup().get();
        assertEquals(q.getResources().getColor(R.color.text_parchment), ((TextView) other.findViewById(R.id.tv_question_desc)).getCurrentTextColor());
    }

    @Test
    public void picturesShowInlineAndOpenFullScreen() {
        QuestionActivity q = Flow.practice();
        // Question 3's stem holds the picture placeholder.
        Flow.go(q, "下一题", 2);
        Flow.go(q, "下一题", 3);
        Spanned stem = (Spanned) ((TextView) q.findViewById(R.id.tv_detail_desc)).getText();
        ImageSpan picture = stem.getSpans(0, stem.length(), ImageSpan.class)[0];
        // The ImageSpan covers exactly the bracketed file name in the stem text.
        assertEquals("[rexing.png]", stem.subSequence(stem.getSpanStart(picture), stem.getSpanEnd(picture)).toString());
        // The first clickable span on the stem stands for the picture; clicking it opens the
        // full-screen view.
        stem.getSpans(0, stem.length(), ClickableSpan.class)[0].onClick(q.findViewById(R.id.tv_detail_desc));
        PhotoActivity photo = next(PhotoActivity.class);
        // Drawable does not override equals, so this holds only when the photo screen shows the
        // same drawable object as the stem.
        assertEquals(picture.getDrawable(), ((ImageView) photo.findViewById(R.id.img)).getDrawable());
    }

    /**
     * Adds one unselected item per key to the list getChooses() returns, in the order given.
     */
    private static void options(QuestionChoose detail, String... keys) {
        for (String key : keys) {
            ChooseItem item = new ChooseItem();
            item.setKey(key);
            detail.getChooses().add(item);
        }
    }

    /**
     * Marks every item selected or not by whether its key is among keys, so each call replaces the
     * earlier selection.
     */
    private static void select(QuestionChoose detail, String... keys) {
        for (ChooseItem item : detail.getChooses()) {
            item.setSelected(java.util.Arrays.asList(keys).contains(item.getKey()));
        }
    }

    @Test
    public void gradingRules() {
        Question question = new Question();
        QuestionRadio single = new QuestionRadio(question);
        options(single, "A", "B", "C");
        single.setQuestionAnswer("B");
        // With nothing picked, calculateAnswer gives the "未选择" text and not an empty string.
        assertEquals("未选择", single.calculateAnswer());
        select(single, "B");
        assertTrue(single.isAnswerRight());
        select(single, "C");
        assertFalse(single.isAnswerRight());
        // An empty key never matches, even when an option is selected.
        single.setQuestionAnswer("");
        select(single, "B");
        assertFalse(single.isAnswerRight());

        QuestionCheck multiple = new QuestionCheck(question);
        options(multiple, "A", "B", "C");
        select(multiple, "A", "C");
        // Selected keys are listed in option order, separated by a space.
        assertEquals("A C", multiple.calculateAnswer());
        // The key may be written with the "|#|" separator.
        multiple.setQuestionAnswer("A|#|C");
        assertTrue(multiple.isAnswerRight());
        // Lower case matches ("ac" equals A and C) but the order must match: "CA" fails.
        multiple.setQuestionAnswer("ac");
        assertTrue(multiple.isAnswerRight());
        multiple.setQuestionAnswer("CA");
        assertFalse(multiple.isAnswerRight());
        // Picking only part of the keys is wrong.
        select(multiple, "A");
        assertFalse(multiple.isAnswerRight());

        QuestionBlank blank = new QuestionBlank(question);
        blank.setQuestionAnswer("16|#|20");
        // The count comes from the key: "16|#|20" holds 2 blanks.
        assertEquals(2, blank.getBlankCount());
        blank.setUserAnswer("16 20");
        assertTrue(blank.isAnswerRight());
        // One answer for two blanks is wrong.
        blank.setUserAnswer("16");
        assertFalse(blank.isAnswerRight());
    }
}
