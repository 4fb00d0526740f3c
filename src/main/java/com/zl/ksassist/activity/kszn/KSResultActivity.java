/*
 * Shows an exam result. actionLaunch passes the number of right answers and the number of
 * questions compared as extras, and onCreate prints both along with the whole-number percentage
 * right.
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

public class KSResultActivity extends SecondaryBaseActivity{

	private TextView tvTotal,tvRight,tvRate;
	
	public static void actionLaunch(Activity activity, int score,int compareNumber) {
		activity.startActivity(new Intent(activity.getBaseContext(), KSResultActivity.class)
							.putExtra("rightCount", score)
							.putExtra("compareCount", compareNumber));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ks_result);
		initTitleBar("考试结果");
		
		tvTotal = (TextView) findViewById(R.id.tv_total);
		tvRight = (TextView) findViewById(R.id.tv_right);
		tvRate = (TextView) findViewById(R.id.tv_rate);
		
		// Missing extras default to 0.
		int compareNumber = getIntent().getIntExtra("compareCount", 0);
		int score = getIntent().getIntExtra("rightCount", 0);
		tvTotal.setText(compareNumber + "");
		tvRight.setText(score + "");
		// no questions compared: show 0% instead of dividing by zero
		tvRate.setText((compareNumber == 0 ? 0 : score * 100 /compareNumber) + "%");
	}
	
}
