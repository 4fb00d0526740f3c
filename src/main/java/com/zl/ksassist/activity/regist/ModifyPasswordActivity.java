/*
 * Changes the password on the login server. The old password's MD5 authenticates the request, the
 * new MD5 is sent with it, and on success the new MD5 replaces the saved md5 value. A user who is
 * not logged in is sent to LoginActivity, and replies go through the same timestamp check and
 * reply helper as the other account pages.
 */
package com.zl.ksassist.activity.regist;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.StringUtil;



/**
 * 修改密码：原密码和新密码（两次一致）交给登录服务器，成功后保存新密码的 MD5。未登录时转去登录。
 */
public class ModifyPasswordActivity extends SecondaryBaseActivity implements ResponseCallback {
	private EditText etOldPassword;
	private EditText etPassword;
	private EditText etConfirmPassword;

	/**
	 * Kept from the request so that callback saves exactly the hash that was sent.
	 */
	private String newMd5;
	/**
	 * Timestamp of the latest request; replies with any other value are ignored.
	 */
	private long timestamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!MainApplication.isLogin()) {
			Toast.makeText(getBaseContext(), "请先登录！", Toast.LENGTH_LONG).show();
			startActivity(new Intent(getBaseContext(), LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_modify_password);
		initTitleBar("修改密码");
		etOldPassword = (EditText) findViewById(R.id.et_old_password);
		etPassword = (EditText) findViewById(R.id.et_password);
		etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_submit) {
			doModify();
		}
		super.onClick(v);
	}

	private void doModify() {
		String oldPassword = etOldPassword.getText().toString().trim().replace(" ", "");
		String password = etPassword.getText().toString().trim().replace(" ", "");
		String confirmPassword = etConfirmPassword.getText().toString().trim().replace(" ", "");
		// All three fields are checked after every space has been stripped.
		if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
			Toast.makeText(getBaseContext(), "密码不能为空！", Toast.LENGTH_LONG).show();
			return;
		}
		if (!password.equals(confirmPassword)) {
			Toast.makeText(getBaseContext(), "密码输入不一致，请重新输入密码！", Toast.LENGTH_LONG).show();
			return;
		}
		showProgress("正在提交请稍候……");
		// Computed before the request and stored in a field, because callback runs later without
		// access to the inputs.
		newMd5 = StringUtil.getMd5Password(password);
		timestamp = System.currentTimeMillis();
		HttpRequest request = new HttpRequest(timestamp, "https://m.exam-service.example/mobile/register.php?command=modifyPassword&account="
				+ getApp().getConfig().getString("account", "") + "&md5=" + StringUtil.getMd5Password(oldPassword)
				+ "&newMd5=" + newMd5, this);
		getApp().getChannel().request(request);
	}

	public void callback(long timeStamp, byte bytes[], int code) {
		dismissProgress();
		if (timeStamp != timestamp)
			return;
		// The reply's data is not read; a status 0 reply alone counts as success.
		if (LoginActivity.reply(getBaseContext(), bytes, code, "修改失败") == null)
			return;
		getApp().getConfig().edit().putString("md5", newMd5).apply();
		Toast.makeText(getBaseContext(), "密码修改成功", Toast.LENGTH_LONG).show();
		finish();
	}
}
