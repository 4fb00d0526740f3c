/*
 * Edits the logged-in user's nickname, phone and QQ on the login server. onCreate sends a user who
 * is not logged in to LoginActivity and finishes; otherwise it fills the fields from saved config.
 * doModify validates the input and sends the saved account and md5 along with the new values.
 * callback saves the values the server returns, after the same timestamp check and reply helper
 * that LoginActivity uses.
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


import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改资料（昵称、手机号码、QQ），在登录服务器上修改后保存。未登录时转去登录。
 */
public class ModifyInfoActivity extends SecondaryBaseActivity implements ResponseCallback {
	private EditText etNickname;
	private EditText etPhone;
	private EditText etQQ;

	/**
	 * Timestamp of the latest request, compared in callback to drop stale replies.
	 */
	private long timestamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!MainApplication.isLogin()) {
			Toast.makeText(getBaseContext(), "请先登录！", Toast.LENGTH_LONG).show();
			startActivity(new Intent(getBaseContext(), LoginActivity.class));
			finish();
			// Returning here skips the layout and all field setup.
			return;
		}
		setContentView(R.layout.activity_modify_info);
		initTitleBar("修改资料");
		etNickname = (EditText) findViewById(R.id.et_nickname);
		etNickname.setText(getApp().getConfig().getString("nickname", ""));
		etPhone = (EditText) findViewById(R.id.et_phone);
		etPhone.setText(getApp().getConfig().getString("phone", ""));
		etQQ = (EditText) findViewById(R.id.et_qq);
		etQQ.setText(getApp().getConfig().getString("qq", ""));
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_submit) {
			doModify();
		}
		super.onClick(v);
	}

	private void doModify() {
		// All three inputs have every space removed, not only leading and trailing ones.
		String nickname = etNickname.getText().toString().trim().replace(" ", "");
		String phone = etPhone.getText().toString().trim().replace(" ", "");
		String qq = etQQ.getText().toString().trim().replace(" ", "");
		if (TextUtils.isEmpty(nickname)) {
			Toast.makeText(getBaseContext(), "昵称不能为空！", Toast.LENGTH_LONG).show();
			return;
		}
		// Phone must pass StringUtil.isMobileNO. QQ is not validated, so it may be empty.
		if (!StringUtil.isMobileNO(phone)) {
			Toast.makeText(getBaseContext(), "手机号码格式错误！", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			// Nickname and QQ are URL-encoded so that non-ASCII text fits in the query. If UTF-8
			// is unsupported, the raw text is sent.
			nickname = URLEncoder.encode(nickname, "UTF-8");
			qq = URLEncoder.encode(qq, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showProgress("正在提交请稍候……");
		timestamp = System.currentTimeMillis();
		HttpRequest request = new HttpRequest(timestamp, "https://m.exam-service.example/mobile/register.php?command=modifyInfo&account="
				+ getApp().getConfig().getString("account", "") + "&md5=" + getApp().getConfig().getString("md5", "")
				+ "&name=" + nickname + "&phone=" + phone + "&qq=" + qq, this);
		getApp().getChannel().request(request);
	}

	public void callback(long timeStamp, byte bytes[], int code) {
		dismissProgress();
		if (timeStamp != timestamp)
			return;
		JSONObject json = LoginActivity.reply(getBaseContext(), bytes, code, "修改失败");
		if (json == null)
			return;
		try {
			JSONObject user = json.getJSONObject("data");
			// Saves what the server returns in data, not what was typed. A field missing from the
			// reply overwrites the config with an empty string.
			getApp().getConfig().edit().putString("nickname", user.optString("name")).putString("phone", user.optString("phone"))
					.putString("qq", user.optString("qq")).apply();
		} catch (JSONException e) {
			Toast.makeText(getBaseContext(), "修改失败", Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(getBaseContext(), "资料修改成功", Toast.LENGTH_LONG).show();
		finish();
	}
}
