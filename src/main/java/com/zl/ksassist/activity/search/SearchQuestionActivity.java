/*
 * Reuses QuestionActivity to page through search hits. actionLaunch passes the IN-list text built
 * by SearchActivity as the condition extra, and initDataImpl hands it to QuestionTable to fill the
 * inherited questionIds list.
 */
package com.zl.ksassist.activity.search;

import android.app.Activity;
import android.content.Intent;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.db.QuestionTable;

public class SearchQuestionActivity extends QuestionActivity
{
    public static void actionLaunch(Activity from, String sqlInClause, String categoryName)
    {
        Intent intent = new Intent(from.getBaseContext(), SearchQuestionActivity.class);
        intent.putExtra("condition", sqlInClause);
        intent.putExtra("categoryName", categoryName);
        from.startActivity(intent);
    }

    @Override
    protected void initDataImpl()
    {
        mark = "Question";
        QuestionTable.getQuestionIdsByCondition(MainApplication.getDb(),
                getIntent().getStringExtra("condition"), questionIds);
    }

    @Override
    protected void record()
    {
        //不支持
    }
}
