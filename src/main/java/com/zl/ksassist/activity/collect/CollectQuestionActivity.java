/*
 * Shows a category's favourited questions through the shared question screen, changing only how
 * question ids are loaded and disabling the record hook.
 */
package com.zl.ksassist.activity.collect;

import android.app.Activity;
import android.content.Intent;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.db.QuestionTable;

public class CollectQuestionActivity extends QuestionActivity {
    public static void actionLaunch(Activity context, int categoryId, String categoryName, int count) {
        Intent comeonIntent = new Intent(context.getBaseContext(), CollectQuestionActivity.class);
        comeonIntent.putExtra("categoryId", categoryId);
        comeonIntent.putExtra("categoryName", categoryName);
        comeonIntent.putExtra("count", count);
        comeonIntent.putExtra("type", "collect");
        context.startActivity(comeonIntent);
    }

    @Override
    protected void initDataImpl() {
        mark = "Record";
        // Fills the inherited questionIds with the favourite ids of the category from the extra,
        // using 0 when it is absent.
        QuestionTable.getCollectQuestionIds(MainApplication.getDb(), getIntent().getIntExtra("categoryId", 0), questionIds);
    }

    @Override
    protected void record() {
        //do nothing
    }
}
