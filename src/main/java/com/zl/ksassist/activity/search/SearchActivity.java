/*
 * Lets the user type a search text of at least two characters and either search category names or
 * scan question contents for it. The category search passes the text straight to
 * SearchCategoryActivity. The question search reads the question table in batches of 1000 on a
 * worker thread and collects up to 50 matching ids into the shared ids list. It then posts back
 * through handler, which either shows an empty-result toast or opens SearchQuestionActivity with
 * the ids as a parenthesised, comma-separated list.
 */
package com.zl.ksassist.activity.search;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.db.QuestionTable;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SecondaryBaseActivity
{
    private EditText etCondition;
    /**
     * Created on the main thread when the activity is constructed, so runnables posted from the
     * worker thread run on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Filled by the worker thread and read by the posted runnable; it is cleared at the start of
     * each question search and holds at most 50 entries.
     */
    private List<Integer> ids = new ArrayList<Integer>(20);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        etCondition = (EditText) findViewById(R.id.et_condition);
        initTitleBar(getString(R.string.search));

        findViewById(R.id.btn_search_category).setOnClickListener(this);
        findViewById(R.id.btn_search_question).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_search_category:
            searchCategory();
            break;

        case R.id.btn_search_question:
            searchQuestion();
            break;

        default:
            break;
        }

        // Clicks are passed on to the base class after the two search buttons are handled, so
        // views this switch ignores still reach the base handler.
        super.onClick(v);
    }

    private void searchCategory()
    {
        hideSoftKeyboard();
        String condition = getCondition();
        if (condition == null)
        {
            return;
        }
        SearchCategoryActivity.actionLaunch(SearchActivity.this, condition);
    }

    /**
     * Returns the typed text, or null after a toast when it has fewer than two characters; callers
     * stop on null. The text is not trimmed, so two spaces pass.
     */
    private String getCondition()
    {
        String condition = etCondition.getText().toString();
        if (condition.length() < 2)
        {
            Toast.makeText(getBaseContext(), "请输入两位或者两位以上长度的搜索条件！", Toast.LENGTH_LONG).show();
            condition = null;
        }
        return condition;
    }

    private void searchQuestion()
    {
        hideSoftKeyboard();
        final String condition = getCondition();
        if (condition == null)
        {
            dismissProgress();
            return;
        }
        // The total is read on the main thread so the batch loop can be sized and an empty table
        // refused before any worker starts.
        final int questionCount = QuestionTable.getQuestionCount(MainApplication
                .getDb());
        if (questionCount <= 0)
        {
            Toast.makeText(getBaseContext(), "题库为空，无法搜索！", Toast.LENGTH_LONG)
                    .show();
            dismissProgress();
            return;
        }
        showProgress("正在搜索，请稍候……");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                doSearchQuestionImpl(condition, questionCount);
            }
        }).start();
    }

    private void doSearchQuestionImpl(String condition, int questionCount)
    {
        // Ceiling division: 2500 questions give 2499 / 1000 + 1 = 3 batches at offsets 0, 1000 and
        // 2000, while 1000 questions give exactly 1.
        int iterateCount = (questionCount - 1) / 1000 + 1;
        ids.clear();
        // The outer loop also checks for 50 ids, because the inner break only leaves the current
        // batch.
        for (int i = 0; i < iterateCount && ids.size() != 50; i++)
        {
            List<SearchEntity> questions =
                    new ArrayList<SearchEntity>(i == iterateCount - 1 ? questionCount % 1000 : 1000);
            QuestionTable.getQuestions(questions, i * 1000, MainApplication.getDb());
            for (int j = 0; j < questions.size(); j++)
            {
                SearchEntity qi = questions.get(j);
                // Case-sensitive substring match on the text from getContent, which may decode the
                // stored content first.
                if (qi.getContent().contains(condition))
                {
                    ids.add(qi.getId());
                    if (ids.size() == 50)
                    {
                        break;
                    }
                }
            }
            questions.clear();
        }

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                dismissProgress();
                if (ids.isEmpty())
                {
                    Toast.makeText(getBaseContext(), "搜索结果为空，请更换搜索条件再次搜索！", Toast.LENGTH_LONG)
                            .show();
                }
                else
                {
                    // Builds an SQL IN list, so ids [3, 7, 9] become (3,7,9); ids has at least one
                    // entry here, so reading index 0 cannot fail.
                    StringBuffer sb = new StringBuffer();
                    sb.append("(");
                    sb.append(ids.get(0));
                    for (int i = 1; i < ids.size(); i++)
                    {
                        sb.append(",");
                        sb.append(ids.get(i));
                    }
                    sb.append(")");
                    SearchQuestionActivity.actionLaunch(SearchActivity.this,
                            sb.toString(), getString(R.string.search_question));
                }
            }
        });
    }
}
