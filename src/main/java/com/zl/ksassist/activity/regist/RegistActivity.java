/*
 * Collects the registration form, validates it, and sends the values as a GET query to a register
 * endpoint. A submit click runs doRegist, which copies the cleaned inputs into fields and tags the
 * request with the current time. It passes itself as the response handler. callback matches that
 * tag and checks the HTTP status. It treats any body containing "true" as success: it saves the
 * login info, writes a JSON record to a file and opens the home screen. Going back opens the login
 * screen before the base class handles the back action.
 */
package com.zl.ksassist.activity.regist;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.FileUtil;
import com.zl.ksassist.util.Loger;
import com.zl.ksassist.util.StringUtil;
import com.zl.ksassist.widget.PrivacyView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends SecondaryBaseActivity implements ResponseCallback {
	private EditText etAccount;
	private EditText etNickname;
	private EditText etPassword;
	private EditText etConfirmPassword;
	private EditText etPhone;
	private EditText etQQ;
	private EditText etEmail;

	private String account;
	private String nickname;
	private String password;
	private String confirmPassword;
	private String phone;
	private String qq;
	private String email;

	/**
	 * Tag of the latest request. It is zero until the first submit. callback compares responses
	 * against it, so only the newest request is acted on.
	 */
	private long timestamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		initTitleBar(getString(R.string.free_regist));
		etAccount = (EditText) findViewById(R.id.et_username);
		etNickname = (EditText) findViewById(R.id.et_nickname);
		etPassword = (EditText) findViewById(R.id.et_password);
		etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
		etPhone = (EditText) findViewById(R.id.et_phone);
		etQQ = (EditText) findViewById(R.id.et_qq);
		etEmail = (EditText) findViewById(R.id.et_email);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	/**
	 * The base class handler still runs after a submit click, so any shared click handling there
	 * is kept.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			doRegist();
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * The login screen is started before the base back handling, so leaving this screen always
	 * returns to login.
	 */
	protected void doBack(boolean fromTitleBar) {
		Intent intent = new Intent(getBaseContext(), LoginActivity.class);
		startActivity(intent);
		super.doBack(fromTitleBar);
	}

	/**
	 * The fields read here are kept for callback, which saves and shows the same values once the
	 * server accepts.
	 */
	private void doRegist() {
		// trim is followed by removing every inner space. For example, " ab c12 3 " becomes
		// "abc123", which passes the six-character minimum below.
		account = etAccount.getText().toString().trim().replace(" ", "");
		nickname = etNickname.getText().toString().trim().replace(" ", "");
		password = etPassword.getText().toString().trim().replace(" ", "");
		confirmPassword = etConfirmPassword.getText().toString().trim().replace(" ", "");
		phone = etPhone.getText().toString().trim().replace(" ", "");
		qq = etQQ.getText().toString().trim().replace(" ", "");
		// The e-mail field is not read; a fixed address is used instead
		email = "user@mail.example";
		// The checks run in order and stop at the first failure, so only one message is shown at a
		// time. The privacy consent is checked last.
		if (TextUtils.isEmpty(account)) {
			Toast.makeText(getBaseContext(), "用户名不能为空！", Toast.LENGTH_LONG).show();
			return;
		}

		if (!StringUtil.checkContent(account)) {
			Toast.makeText(getBaseContext(), "用户名只允许出现数字，英文，中文！", Toast.LENGTH_LONG).show();
			return;
		}

		if (account.length() < 6) {
			Toast.makeText(getBaseContext(), "用户名最少为6位！", Toast.LENGTH_LONG).show();
			return;
		}

		if (TextUtils.isEmpty(nickname)) {
			Toast.makeText(getBaseContext(), "昵称不能为空！", Toast.LENGTH_LONG).show();
			return;
		}

		if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
			Toast.makeText(getBaseContext(), "密码不能为空！", Toast.LENGTH_LONG).show();
			return;
		}

		if (!password.equals(confirmPassword)) {
			Toast.makeText(getBaseContext(), "密码输入不一致，请重新输入密码！", Toast.LENGTH_LONG).show();
			return;
		}

		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(getBaseContext(), "手机号码不能为空！", Toast.LENGTH_LONG).show();
			return;
		}

		if (!StringUtil.isMobileNO(phone)) {
			Toast.makeText(getBaseContext(), "手机号码格式错误！", Toast.LENGTH_LONG).show();
			return;
		}

		if (!StringUtil.isEmail(email)) {
			Toast.makeText(getBaseContext(), "邮箱格式错误！", Toast.LENGTH_LONG).show();
			return;
		}

		if (!((PrivacyView) findViewById(R.id.privacy)).checked()) {
			Toast.makeText(getBaseContext(), "请阅读并同意《用户协议》和《隐私政策》！", Toast.LENGTH_LONG).show();
			return;
		}

		showProgress("正在注册请稍候……");
		// Each pair starts with '&' because the pairs are joined onto a URL that already holds
		// command=register. The password is sent only as the digest from getMd5Password. The phone
		// is added without URL encoding.
		StringBuffer param = new StringBuffer();
		// UTF-8 is a charset every Java platform must support, so this catch is not expected to
		// run.
		try {
			param.append("&account=").append(URLEncoder.encode(account, "UTF-8"));
			param.append("&md5=").append(StringUtil.getMd5Password(password));
			param.append("&name=").append(URLEncoder.encode(nickname, "UTF-8"));
			param.append("&phone=").append(phone);
			param.append("&qq=").append(URLEncoder.encode(qq, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The tag is set just before the request is sent, so a reply to any earlier submit will
		// not match it.
		timestamp = System.currentTimeMillis();
		HttpRequest request = new HttpRequest(timestamp,
				"https://m.exam-service.example/mobile/register.php?command=register" + param.toString(), this);
		getApp().getChannel().request(request);
	}

	public void callback(long timeStamp, byte bytes[], int code) {
		// The progress display is closed before the tag check, so a stale reply also closes it.
		dismissProgress();
		if (timeStamp != timestamp)
			return;

		if (HttpURLConnection.HTTP_OK != code) {
			Toast.makeText(getBaseContext(), "网络异常，请重新注册！", Toast.LENGTH_LONG).show();
			return;
		}

		String errorStr;
		String htmlStr = new String(bytes);
		// Success is decided by a plain substring test on the body decoded with the default
		// charset, not by parsing the response.
		if (htmlStr.contains("true")) {
			errorStr = "注册成功，您的账号为" + account;
			Toast.makeText(getBaseContext(), errorStr, Toast.LENGTH_LONG).show();
			getApp().saveLoginInfo(account, password, nickname, phone, qq);
			// The JSON array holds one object with the account and the password as typed. It
			// replaces the file content through storeFile.
			try {
				JSONArray jArray = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userName", account);
				jsonObject.put("password", password);
				jArray.put(jsonObject);
				storeFile(jArray.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(getBaseContext(), HomeActivity.class);
			startActivity(intent);
			finish();
		} else {
			errorStr = "注册失败，您注册的账号已存在";
			Toast.makeText(getBaseContext(), errorStr, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * storeFile writes the text as default-charset bytes to the file named by getUserMsg. Errors
	 * are logged and never thrown, so registration goes on even if the write fails.
	 */
	private void storeFile(String userMsg) {
		FileOutputStream fos = null;
		byte[] buffer = userMsg.getBytes();
		try {
			File file = FileUtil.newFileByName(getApp().getUserMsg());
			fos = new FileOutputStream(file);
			fos.write(buffer, 0, buffer.length);
		} catch (Exception e) {
			Loger.print(e.getMessage(), Loger.Level.ERROR, this.getClass().getName());
		} finally {
			// fos is null when creating the file or opening the stream failed, so there is nothing
			// to flush or close.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					Loger.print(e.getMessage(), Loger.Level.ERROR, this.getClass().getName());
				}
			}
		}
	}
}
