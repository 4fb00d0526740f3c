package com.zl.ksassist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.ksassist.activity.category.CategoryInfoActivity;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.question.CategoryTypeActivity;
import com.zl.ksassist.activity.question.QuestionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers for the question screens: the home grid, the screen started next, list rows, a shown question, bank rows.
 */
public final class Flow {
    private Flow() {
    }

    /** The home screen with the bank of the stand-in server installed. */
    public static HomeActivity home() {
        Stub.bank();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Taps a cell of the home functions grid by its label. */
    public static void grid(HomeActivity home, String label) {
        AdapterView<?> grid = home.findViewById(R.id.grid_function);
        for (int i = 0; i < grid.getCount(); i++) {
            if (label.equals(grid.getItemAtPosition(i))) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no cell " + label);
    }

    /** Builds the screen started next (as the system would) after checking its class. */
    public static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Texts of a list's rows, after its background load. */
    public static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        Stub.await(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(String.join(" ", Screen.texts(list.getChildAt(i))));
        }
        return out;
    }

    /** The row that shows this text, once the list has loaded it. */
    public static View row(Activity activity, int listId, String text) {
        ListView list = activity.findViewById(listId);
        View[] found = new View[1];
        Stub.await(() -> {
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (String.join(" ", Screen.texts(list.getChildAt(i))).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the list row that shows this text. */
    public static void tapRow(Activity activity, int listId, String text) {
        ListView list = activity.findViewById(listId);
        int i = list.indexOfChild(row(activity, listId, text));
        list.performItemClick(list.getChildAt(i), i, i);
    }

    /** Home, 章节练习, 第一章, 第一节 (seven questions): the question screen at question 1, past the type page. */
    public static QuestionActivity practice() {
        HomeActivity home = home();
        grid(home, "章节练习");
        CategoryInfoActivity tree = next(CategoryInfoActivity.class);
        tapRow(tree, R.id.lv_practice, "第一章 基础护理学");
        tapRow(tree, R.id.lv_practice, "第一节 生命体征的评估与护理");
        QuestionActivity q = next(QuestionActivity.class);
        question(q, 1);
        next(CategoryTypeActivity.class);
        return q;
    }

    /** Taps a text on the question screen and waits for question n. */
    public static List<String> go(QuestionActivity q, String button, int n) {
        Screen.tap(root(q), button);
        return question(q, n);
    }

    /** Waits until the question screen shows question n, and returns its texts. */
    public static List<String> question(Activity activity, int n) {
        TextView desc = activity.findViewById(R.id.tv_question_desc);
        Stub.await(() -> desc.getText().toString().startsWith(n + "、") && !activity.isFinishing());
        return Screen.texts(root(activity));
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The first row of a query on the installed bank. */
    public static String[] bank(String sql) {
        try {
            return MainApplication.getDb().get_table(sql).rows.get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
