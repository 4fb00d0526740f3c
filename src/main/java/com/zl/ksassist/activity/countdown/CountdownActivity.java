/*
 * Shows a countdown before an exam, then opens the exam screen. actionLaunch packs the exam id,
 * "ab", the countdown length in ms and a time value into the Intent. onCreate reads the length and
 * runs a CountDownTimer that fills the ProgressWheel and prints the remaining minutes and seconds.
 * Both the Enter button and the timer's finish call jumpExam, which forwards the other extras to
 * FKSActivity and closes this screen.
 */
package com.zl.ksassist.activity.countdown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.kszn.FKSActivity;
import com.zl.ksassist.widget.ProgressWheel;

import java.util.Locale;

public class CountdownActivity extends SecondaryBaseActivity {
	/**
	 * Countdown length in milliseconds, read from the "dur" extra; it is also the denominator of
	 * the wheel's progress.
	 */
	private long duration;
	private ProgressWheel pw;
	private Button btnEnter;
	private CountDownTimer timer;

	public static void actionLaunch(Activity context, String examId, String ab, long duration, long ssjsTime) {
		context.startActivity(new Intent(context.getBaseContext(), CountdownActivity.class).putExtra("examId", examId).putExtra("ab", ab).putExtra("dur", duration).putExtra("time", ssjsTime));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countdown);
		initTitleBar("考试倒计时");

		btnEnter = (Button) findViewById(R.id.btn_enter);
		btnEnter.setVisibility(View.INVISIBLE);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpExam();
			}
		});

		pw = (ProgressWheel) findViewById(R.id.pw);

		duration = getIntent().getLongExtra("dur", 0l);
		timer = new CountDownTimer(duration, 998) {
			@Override
			public void onTick(long millisUntilFinished) {
				System.out.println("millisUntilFinished:" + millisUntilFinished);

				// Maps elapsed time onto 0..360 for the wheel, e.g. duration 60000 with 45000 left
				// gives 15000*360/60000 = 90.
				int progress = (int) ((duration - millisUntilFinished) * 360 / duration);
				pw.setProgress(progress);

				// Adding 500 rounds to the nearest second: 45000 left gives 45500/1000 = 45 s, so
				// 0 minutes here and 45 seconds on the next line, shown as "00m45s".
				int minute = (int) (millisUntilFinished + 500) / 1000 / 60;
				int second = (int) (millisUntilFinished + 500) / 1000 % 60;
				pw.setText(String.format(Locale.getDefault(), "%02dm%02ds", minute, second));
			}

			@Override
			public void onFinish() {
				// The last tick can stop short of zero, so the wheel and text are set to full
				// here.
				pw.setProgress(360);
				pw.setText("00m00s");
				jumpExam();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps the timer from reaching onFinish and opening the exam after this screen
		// is gone.
		timer.cancel();
		super.onDestroy();
	}

	private void jumpExam() {
		// The "time" extra is passed twice, once multiplied by 1000 and once as read.
		FKSActivity.actionLaunch(this, getIntent().getStringExtra("examId"), getIntent().getStringExtra("ab"), getIntent().getLongExtra("time", 0) * 1000, getIntent().getLongExtra("time", 0));
		finish();
	}
}
