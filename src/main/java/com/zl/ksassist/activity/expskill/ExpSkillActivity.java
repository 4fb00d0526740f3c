/*
 * Lists skill titles from the exp_skills string array. Tapping one opens the matching remote page
 * in WebViewAvtivity, passing the address and the tapped title as extras.
 */
package com.zl.ksassist.activity.expskill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

/**
 * 实践技能：技能列表，点一项在 WebViewAvtivity 中打开该技能的讲解页。
 */
public class ExpSkillActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Kept so the click handler can pass the tapped title.
     */
    private String[] skills;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);
        initTitleBar(getString(R.string.exp_skill));
        skills = getResources().getStringArray(R.array.exp_skills);
        ListView lvSkill = (ListView) findViewById(R.id.lv_practice);
        lvSkill.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, skills));
        lvSkill.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, WebViewAvtivity.class);
        // Pages are numbered from 1 in array order; for example, the third item (position 2) opens
        // expSkill3.html, so the array order must match the page numbering.
        intent.putExtra("EXTRA_URL", "https://www.exam-assist.example/customMade/expSkill" + (position + 1) + ".html");
        intent.putExtra("EXTRA_TITLE", skills[position]);
        startActivity(intent);
    }
}
