/*
 * Base for the app's activities: a broadcast receiver, helpers for progress and alert dialogs,
 * title bar wiring and screen measurements. The receiver is registered before super.onCreate and
 * unregistered in onDestroy. It finishes the activity on ACTION_FINISH and calls onRefresh when a
 * broadcast's action equals the concrete subclass's class name. All showProgress, updateProgress
 * and dismissProgress calls share one progress dialog field, and the menu button's clicks go to
 * doMenuClick.
 */
package com.zl.ksassist.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;

public abstract class BaseActivity extends Activity implements View.OnClickListener {

	/**
	 * Broadcasting this action finishes every instance of a subclass that is between onCreate and
	 * onDestroy, since each one registers for it.
	 */
	public static final String ACTION_FINISH = BaseActivity.class.getName()
			+ ".finish";

	/**
	 * Set in registReceiver to the runtime class name, for example
	 * com.zl.ksassist.activity.SplashActivity, so a refresh broadcast can target one screen type.
	 */
	private String actionRefresh;


	/**
	 * 标题
	 */
	protected TextView tvTitle;

	/**
	 * 菜单按钮
	 */
	protected ImageButton ibtnMenu;


	protected MainApplication getApp() {
		return (MainApplication) getApplication();
	}

	class BaseReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only these two actions, so getAction is non-null in the second
			// comparison.
			if (ACTION_FINISH.equals(intent.getAction())) {
				doFinish();
			}
			// 自定义的action
			else if (intent.getAction().equals(actionRefresh)) {
				onRefresh(intent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The receiver already exists when a subclass's own onCreate code runs.
		registReceiver();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Empty by default; a subclass overrides it to react to broadcasts whose action is its class
	 * name.
	 */
	protected void onRefresh(Intent intent) {

	}

	/**
	 * Needs a layout containing R.id.tv_title already set with setContentView; otherwise
	 * findViewById returns null and setText throws.
	 */
	protected void initTitle(String title) {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
	}

	protected void initTitleMenu() {
		ibtnMenu = (ImageButton) findViewById(R.id.ibtn_menu);
		ibtnMenu.setOnClickListener(this);
		ibtnMenu.setVisibility(View.VISIBLE);
	}


	protected void hideSoftKeyboard() {
		View view = getCurrentFocus();
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Returns the top edge of the window's visible display frame in pixels, which lies just below
	 * the status bar.
	 */
	protected int getStatusbarHeigth() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	public int getScreenWidth() {
        return getWindowManager().getDefaultDisplay().getWidth();
	}

	public int getScreenHeight() {
		return getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * One slot shared by all progress helpers; dismissProgress resets it to null.
	 */
	private ProgressDialog dialog;

	public void showProgress(String content) {
		// Closes any dialog still showing first, so repeated calls replace it rather than stack.
		dismissProgress();
		dialog = new ProgressDialog(this);
		dialog.setMessage(content);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Unlike the single-argument form, this overload and the listener overload do not call
	 * dismissProgress first.
	 */
	public void showProgress(String content, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(content);
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	public void showProgress(String content, OnDismissListener l) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(content);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnDismissListener(l);
		dialog.show();
	}

	public boolean updateProgress(String content) {
		if (dialog != null && dialog.isShowing()) {
			dialog.setMessage(content);
			return true;
		}
		return false;
	}

	public void dismissProgress() {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	protected static final OnClickListener DEFAULT = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * Each alert helper wraps creation and show in try/catch, so a dialog that cannot be shown
	 * only prints its stack trace.
	 */
	public void showAlertDialog(String title, String msg,
			OnClickListener listener) {
		try {
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(getString(R.string.confirm), listener)
					.setNegativeButton(getString(R.string.cancel), DEFAULT)
					.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void showAlertDialog(String title, String msg,
								OnClickListener listener,
								OnClickListener listener1) {
		try {
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(getString(R.string.confirm), listener)
					.setNegativeButton(getString(R.string.cancel), listener1)
					.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showAlertDialog(String title, String msg,
								OnClickListener listener,
								OnClickListener listener1,
								String text, String no) {
		try {
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(text, listener)
					.setNegativeButton(no, listener1)
					.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value unchanged; no scaling is applied.
	 */
	protected int sp2px(int sp) {
		return sp;
	}

	/**
	 * Rounds to the nearest pixel: at density 1.5, 3dp gives 3*1.5+0.5 = 5.0, so 5; at density 2,
	 * 10dp gives 20.5, truncated to 20.
	 */
	protected int dp2px(int dp) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	public void showAlertDialog(String title, View view,
			OnClickListener listener) {
		try {
			new AlertDialog.Builder(this).setTitle(title).setView(view)
					.setPositiveButton(getString(R.string.confirm), listener)
					.setNegativeButton(getString(R.string.cancel), DEFAULT)
					.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * View-based overloads that take a negative listener make the dialog non-cancelable, so only
	 * its two buttons close it.
	 */
	public void showAlertDialog(String title, View view,
			OnClickListener listener, OnClickListener listener1) {
		try {
			new AlertDialog.Builder(this).setTitle(title).setView(view)
					.setPositiveButton(getString(R.string.confirm), listener)
					.setNegativeButton(getString(R.string.cancel), listener1)
					.setCancelable(false).create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showAlertDialog(String title, View view,
								OnClickListener listener,
								OnClickListener listener1, String des) {
		try {
			new AlertDialog.Builder(this).setTitle(title).setView(view)
					.setPositiveButton(des, listener)
					.setNegativeButton(getString(R.string.cancel), listener1)
					.setCancelable(false).create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like the overload above, but returns the dialog so the caller can keep and change it;
	 * returns null if creating or showing it failed.
	 */
	public AlertDialog showAlertDialogR(String title, View view,
										OnClickListener listener,
										OnClickListener listener1, String des) {
		try {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(view)
					.setPositiveButton(des, listener)
					.setNegativeButton(getString(R.string.cancel), listener1)
					.setCancelable(false).create();
			dialog.show();
			return dialog;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void registReceiver() {
		baseReceiver = new BaseReceiver();
		IntentFilter intentFilter = new IntentFilter(ACTION_FINISH);
		// The assignment inside the call makes the refresh action the concrete class name before
		// it is added to the filter.
		intentFilter.addAction(actionRefresh = getClass().getName());
		registerReceiver(baseReceiver, intentFilter);
	}
	
	private BaseReceiver baseReceiver = null;
	
	/**
	 * Clearing the field makes a second call do nothing instead of unregistering twice.
	 */
	private void unregistReceiver() {
		if(baseReceiver != null){
			unregisterReceiver(baseReceiver);
			baseReceiver = null;
		}
		
	}

	@Override
	protected void onDestroy() {
		unregistReceiver();
		super.onDestroy();
	}


	/**
	 * The one finishing hook, used by the finish broadcast and by SecondaryBaseActivity's back
	 * handling; override it to do work before closing.
	 */
	protected void doFinish() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Only the menu button is handled here; subclasses handle their own ids and pass the rest
		// on.
		switch (v.getId()) {
		case R.id.ibtn_menu:
			doMenuClick();
			break;

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void doMenuClick() {
	}

}
