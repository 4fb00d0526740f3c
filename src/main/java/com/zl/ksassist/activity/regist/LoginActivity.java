/*
 * Logs a user in against the login server and stores the result. doLogin checks the inputs,
 * records a request timestamp and sends the request through the app channel. callback ignores
 * replies with a different timestamp and parses the rest through reply, the helper that
 * ModifyInfoActivity and ModifyPasswordActivity also use. On success it saves the account details
 * and user id, starts a licence update and closes.
 */
package com.zl.ksassist.activity.regist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.StringUtil;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：登录成功后保存账号信息和登录编号（isLogin / getFUserid），并查询当前科目的授权；可转去免费注册。
 */
public class LoginActivity extends SecondaryBaseActivity implements ResponseCallback {
	private EditText etAccount;
	private EditText etPassword;

	private String account;
	private String password;

	/**
	 * Timestamp of the latest request. A reply carrying any other value is stale and ignored.
	 */
	private long timestamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initTitleBar("登录");
		etAccount = (EditText) findViewById(R.id.et_username);
		// Prefills the last saved account, or leaves the field empty if none is saved.
		etAccount.setText(getApp().getConfig().getString("account", ""));
		etPassword = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_regist).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			doLogin();
			break;
		case R.id.btn_regist:
			// RegistActivity 返回时会重新打开登录页
			startActivity(new Intent(getBaseContext(), RegistActivity.class));
			finish();
			break;
		default:
			break;
		}
		// The base class onClick runs for every click, including after the login and register
		// cases.
		super.onClick(v);
	}

	private void doLogin() {
		// Spaces anywhere in the input are removed, not only at the ends; for example, " a b "
		// becomes "ab".
		account = etAccount.getText().toString().trim().replace(" ", "");
		password = etPassword.getText().toString().trim().replace(" ", "");
		if (TextUtils.isEmpty(account)) {
			Toast.makeText(getBaseContext(), "用户名不能为空！", Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(getBaseContext(), "密码不能为空！", Toast.LENGTH_LONG).show();
			return;
		}
		showProgress("正在登录请稍候……");
		timestamp = System.currentTimeMillis();
		// Only the MD5 form of the password is put in the request.
		HttpRequest request = new HttpRequest(timestamp, "https://m.exam-service.example/mobile/register.php?command=login&account="
				+ account + "&md5=" + StringUtil.getMd5Password(password), this);
		getApp().getChannel().request(request);
	}

	/**
	 * 登录服务器、授权服务器的应答 {"status":0,...}；其他情况提示原因（网络异常、msg 或 fail）并返回 null
	 */
	static JSONObject reply(Context context, byte[] bytes, int code, String fail) {
		// A code other than 200 shows a network error before the body is read.
		if (HttpURLConnection.HTTP_OK != code) {
			Toast.makeText(context, "网络异常，请重试！", Toast.LENGTH_LONG).show();
			return null;
		}
		try {
			JSONObject json = new JSONObject(new String(bytes));
			// A missing status reads as 1, so only an explicit 0 counts as success. Otherwise msg
			// is shown, falling back to the fail text.
			if (json.optInt("status", 1) == 0) {
				return json;
			}
			Toast.makeText(context, json.optString("msg", fail), Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			Toast.makeText(context, fail, Toast.LENGTH_LONG).show();
		}
		return null;
	}

	public void callback(long timeStamp, byte bytes[], int code) {
		// Progress is dismissed before the stale check, so even an ignored reply hides the dialog.
		dismissProgress();
		if (timeStamp != timestamp)
			return;
		JSONObject json = reply(getBaseContext(), bytes, code, "登录失败");
		if (json == null)
			return;
		try {
			JSONObject user = json.getJSONObject("data");
			// Missing name, phone or qq read as empty strings. A missing userId throws after
			// saveLoginInfo has already run, and the login is reported as failed.
			getApp().saveLoginInfo(account, password, user.optString("name"), user.optString("phone"), user.optString("qq"));
			getApp().getConfig().edit().putString("userId", user.getString("userId")).apply();
		} catch (JSONException e) {
			Toast.makeText(getBaseContext(), "登录失败", Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(getBaseContext(), "登录成功", Toast.LENGTH_LONG).show();
		// The licence query runs only after the user id is stored.
		getApp().updateLicence(null);
		finish();
	}
}
