/*
 * Robolectric checks of the SQLite demo screen and of rules in Subject, Question and
 * QuestionTable. Each test method is independent apart from the demo table, which persists between
 * the two launches in the first test.
 */
package com.zl.ksassist;

import android.widget.ListView;

import com.melvonor.test.TestActivity;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.impl.QuestionText;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.QuestionTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J41 the SQLite demo, and the rules of the data classes the download and question jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void sqliteDemoListsSixPersons() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ListView list = activity.findViewById(com.melvonor.test.R.id.list_data);
        assertEquals(6, list.getAdapter().getCount());
        // The sixth row starts with its number followed by two spaces.
        assertTrue(((String) list.getAdapter().getItem(5)).startsWith("6  "));
        // A second launch finds the table and adds six more.
        TestActivity again = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals(12, ((ListView) again.findViewById(com.melvonor.test.R.id.list_data)).getAdapter().getCount());
    }

    @Test
    public void subjectKeyAndRouteFollowTheDownlink() {
        Subject subject = new Subject();
        subject.setDownlink("https://api.service.example/lib/install_yx01.zip");
        // The key is the text after install_ in the file name, and the route places MedicalDB.zip
        // in a folder named after the key.
        assertEquals("yx01", subject.getKey());
        assertEquals("yx01/MedicalDB.zip", subject.getLocalRoute());
        subject.setDownlink("https://api.service.example/lib/none.zip");
        // A link without install_ gives an empty route.
        assertEquals("", subject.getLocalRoute());
        subject.setDownlink("https://api.service.example/install_../x.zip");
        // A key containing .. is refused and comes back empty.
        assertEquals("", subject.getKey());
    }

    @Test
    public void groupTypesAndSubjectiveTypes() {
        // Type 4 counts as a group type and type 1 does not.
        assertTrue(Question.multiQuestion(4));
        assertFalse(Question.multiQuestion(1));
        Question text = new Question();
        text.setQuestionType(15);
        text.getDetails().add(new QuestionText(text));
        // Type 15 with a text detail is not compared against an answer, while single choice, type
        // 1, is.
        assertFalse(text.isAnswerCompare());
        Question single = new Question();
        single.setQuestionType(1);
        assertTrue(single.isAnswerCompare());
    }

    @Test
    public void pointQueriesQuoteTheirArgument() {
        Stub.bank();
        assertTrue(QuestionTable.hasPointChild(MainApplication.getDb(), "0"));
        // The argument is matched as a literal id, so the or '1'='1' text finds no child.
        assertFalse(QuestionTable.hasPointChild(MainApplication.getDb(), "9' or '1'='1"));
    }
}
