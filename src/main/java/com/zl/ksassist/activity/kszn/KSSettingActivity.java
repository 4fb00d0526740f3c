/*
 * Menu for the smart exam settings. It shows the title passed to actionLaunch and routes its two
 * buttons to the question-count screen and the chapter screen.
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

/**
 * 智能考试设置界面
 */
public class KSSettingActivity extends SecondaryBaseActivity {

	String types = "";
	
	public static void actionLaunch(Activity activity,String title) {
		activity.startActivity(new Intent(activity.getBaseContext(), KSSettingActivity.class).putExtra("title", title));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ks_set);
		
        initTitleBar(getIntent().getStringExtra("title"));
        // This activity's onClick handles both buttons, and after its own switch it also passes
        // the click on to the base class.
        findViewById(R.id.btn_count_set).setOnClickListener(this);
        findViewById(R.id.btn_type_set).setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_count_set:
			KSCountSettingActivity.actionLaunch(this);
			break;
		case R.id.btn_type_set:
			startActivity(new Intent(getBaseContext(), KSTypeSettingActivity.class));
			break;
		default:
			break;
		}
		super.onClick(v);
	}
}
