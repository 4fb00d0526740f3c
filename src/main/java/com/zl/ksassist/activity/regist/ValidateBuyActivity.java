/*
 * Shows the licence state of the current subject and lets the user activate it with a code or open
 * the price and product screens. onCreate closes at once when no subject is current. Otherwise it
 * renders the locally known state, asks MainApplication.updateLicence to refresh, and renders
 * again in that refresh's callback. Activation posts a form to activate.php and, on success, runs
 * the same refresh-then-render step. The timestamp field ties each response to the latest request.
 */
package com.zl.ksassist.activity.regist;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.StringUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;


/**
 * 激活与购买当前科目：显示授权状态（向授权服务器重新查询），用激活码激活，或转去购买（产品价格、选择产品）。
 */
public class ValidateBuyActivity extends SecondaryBaseActivity implements ResponseCallback {
	private TextView tvState;
	private EditText etCode;
	private Subject subject;

	/**
	 * Id of the latest activation request; callback compares the echoed id against it.
	 */
	private long timestamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validate_buy);
		initTitleBar("激活题库");
		subject = getApp().getCurrentSubject();
		// Later code calls subject.getId(), so without a subject the screen finishes and returns
		// before any view is bound.
		if (subject == null) {
			Toast.makeText(getBaseContext(), R.string.no_lib, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.tv_subject_name)).setText(getString(R.string.current_subject, subject.getName()));
		tvState = (TextView) findViewById(R.id.tv_state);
		etCode = (EditText) findViewById(R.id.et_code);
		findViewById(R.id.btn_activate).setOnClickListener(this);
		findViewById(R.id.btn_price).setOnClickListener(this);
		findViewById(R.id.btn_buy).setOnClickListener(this);
		// Draws the cached state first so the text is not blank while updateLicence is refreshing.
		showState();
		getApp().updateLicence(new Runnable() {
			@Override
			public void run() {
				showState();
			}
		});
	}

	private void showState() {
		// A state of 3 shows the end date for this subject id, 2 shows the expired text, and any
		// other value shows the not-activated trial text.
		int state = getApp().tikuValidate();
		if (state == 3) {
			tvState.setText("有效期至：" + getApp().getTikuEndline(subject.getId()));
		} else if (state == 2) {
			tvState.setText("您的题库已过期，请重新购买！");
		} else {
			tvState.setText("您尚未激活题库，只能试用5题");
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_activate:
			doActivate();
			break;
		case R.id.btn_price:
			startActivity(new Intent(getBaseContext(), ButTipActivity.class));
			break;
		case R.id.btn_buy:
			startActivity(new Intent(getBaseContext(), ProductActivity.class));
			break;
		default:
			break;
		}
		// Every click, including the three handled above, also reaches
		// SecondaryBaseActivity.onClick.
		super.onClick(v);
	}

	private void doActivate() {
		// The request needs getFUserid, so a user who is not logged in is sent to the login screen
		// and nothing is sent.
		if (!MainApplication.isLogin()) {
			Toast.makeText(getBaseContext(), "请先登录！", Toast.LENGTH_LONG).show();
			startActivity(new Intent(getBaseContext(), LoginActivity.class));
			return;
		}
		String code = etCode.getText().toString().trim();
		if (TextUtils.isEmpty(code)) {
			Toast.makeText(getBaseContext(), "请输入激活码！", Toast.LENGTH_LONG).show();
			return;
		}
		String userId = getApp().getFUserid();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("subjectId", subject.getId()));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("macId", getApp().getImei()));
		// The key is an MD5 of a fixed prefix followed by userId, subjectId and code, in that
		// order; changing the order or any value changes the key.
		params.add(new BasicNameValuePair("key", StringUtil.getMd5Password("YOUR_API_SALT" + userId + subject.getId() + code)));
		showProgress("正在激活请稍候……");
		// Stored before the request is sent so the callback can tell this response from an older
		// one.
		timestamp = System.currentTimeMillis();
		getApp().getChannel().request(new HttpRequest(timestamp, "https://" + MainApplication.domain() + "/apiApp/activate.php",
				false, params, this));
	}

	public void callback(long timeStamp, byte bytes[], int code) {
		// Runs before the id check, so the progress dialog also closes for a response to an
		// earlier request.
		dismissProgress();
		if (timeStamp != timestamp)
			return;
		// LoginActivity.reply is given the failure text; a null result ends here with no success
		// message and no licence refresh.
		if (LoginActivity.reply(getBaseContext(), bytes, code, "激活失败") == null)
			return;
		Toast.makeText(getBaseContext(), "激活成功", Toast.LENGTH_LONG).show();
		getApp().updateLicence(new Runnable() {
			@Override
			public void run() {
				showState();
			}
		});
	}
}
