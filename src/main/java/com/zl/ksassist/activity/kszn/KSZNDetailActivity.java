/*
 * Shows one exam guide entry. actionLaunch passes the entry id and title, and onCreate looks up
 * that id's Content in ksInfo, puts it in tvDetail and uses the title for the title bar.
 */
package com.zl.ksassist.activity.kszn;

import SQLite3.Database;
import SQLite3.TableResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

/**
 * 指南详细页面
 */
public class KSZNDetailActivity extends SecondaryBaseActivity{

	private TextView tvDetail;
	
	public static void actionLaunch(Activity activity,int infoId, String title) {
		activity.startActivity(new Intent(activity.getBaseContext(), KSZNDetailActivity.class)
								.putExtra("infoId", infoId)
								.putExtra("title", title));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ksinfo);
		
		// tvDetail has to be found before updateData writes to it.
		tvDetail = (TextView) findViewById(R.id.tv_detail);
		updateData();
		initTitleBar(getIntent().getStringExtra("title"));
	}
	
	private void updateData(){
		Database db = MainApplication.getDb();
		TableResult result = null;
		String sql = "select Content from " + "ksInfo where InfoID = %d";
		try {
			// A missing extra gives -1, which formats as "where InfoID = -1".
			result = db.get_table(String.format(sql, getIntent().getIntExtra("infoId", -1)));
		} catch (SQLite3.Exception e) {
			e.printStackTrace();
		}
		
		if(result != null && result.rows.size() > 0){
			String[] t = result.rows.get(0);
			// When no row matches or the content is null, the view keeps whatever text the layout
			// gave it.
			if (t[0] != null) {
				tvDetail.setText(t[0]);
			}
			result.clear();
		}
	}
	
	
}
