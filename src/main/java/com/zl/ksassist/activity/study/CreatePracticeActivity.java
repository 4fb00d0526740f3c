/*
 * Loads the question types of one study from the server, shows one row per type where the user
 * types how many questions to draw, and posts those counts to create a practice. initData sends a
 * GET, and its response goes to callback. Callback tells that response apart from the create
 * response by the timestamp stored when each request was sent. Parsed types fill queTypes, which
 * updateView renders. Each row's TextWatcher writes the typed count into the shared entity, and
 * createPractice reads the counts back. createPractice also sends the num from the first response,
 * so it relies on that response having arrived; without it queTypes is empty and it stops at the
 * "enter a count" toast.
 */
package com.zl.ksassist.activity.study;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.StringUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建练习
 * 
 */
public class CreatePracticeActivity extends SecondaryBaseActivity implements
		ResponseCallback {

	/**
	 * Holds one inflated row per question type and is emptied and refilled by updateView.
	 */
	private LinearLayout lineTypes;
	// 列表数据
	private List<QueTypeEntity> queTypes = new ArrayList<QueTypeEntity>();
	// 请求初始数据时间戳
	private long initTimestamp = 0;
	// 请求创建时间戳
	private long createTimestamp = 0;
	/**
	 * Taken from data.num in the init response and sent back unchanged, both as the num parameter
	 * and inside the key hash of the create request.
	 */
	private String num;

	/**
	 * The study id travels as the "sid" extra, which initData and createPractice both read back
	 * from the intent.
	 */
	public static void actionLuanch(Activity from, String studyId) {
		Intent i = new Intent(from, CreatePracticeActivity.class);
		i.putExtra("sid", studyId);
		from.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_practice);

		initTitleBar("新建配套练习");

		lineTypes = (LinearLayout) findViewById(R.id.line_que_types);

		findViewById(R.id.btn_create_practice).setOnClickListener(this);

		initData();
	}

	private void initData() {
		String studyId = getIntent().getStringExtra("sid");
		String userId = MainApplication.getInstance().getFUserid();
		// 请求地址
		String url = "https://" + MainApplication.domain()
				+ "/apiApp/studyDiyNew.php";

		// The key is StringUtil.getMd5Password over a fixed prefix followed by userId and studyId;
		// for userId "7" and studyId "3" the hashed text is the prefix plus "73".
		StringBuffer sb = new StringBuffer();
		sb.append("?userId=").append(userId);
		sb.append("&studyId=").append(studyId);
		sb.append("&key=").append(
				StringUtil.getMd5Password("YOUR_API_SALT" + userId
						+ studyId));

		// Stored before sending so that callback can recognise this response among the two kinds
		// it receives.
		initTimestamp = System.currentTimeMillis();
		HttpRequest request = new HttpRequest(initTimestamp, url + sb.toString(),
				CreatePracticeActivity.this);
		getApp().getChannel().request(request);
	}

	@Override
	public void callback(long timestamp, byte[] responseBody, int statusCode) {
		// Responses whose timestamp matches neither stored value fall through both branches and
		// are ignored.
		if (timestamp == initTimestamp) {
			// Failures of the init request are silent: no toast is shown, and the list and view
			// keep their previous state.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return;
			}
			if (responseBody == null || responseBody.length == 0) {
				return;
			}
			System.out.println(new String(responseBody));
			try {
				JSONObject res = new JSONObject(new String(responseBody));
				// Only status 0 rebuilds the list; any other status leaves queTypes and the rows
				// untouched.
				if (res.getInt("status") == 0) {
					queTypes.clear();
					JSONObject data_ = res.getJSONObject("data");
					num = data_.getString("num");
					// typelist is an object keyed by question type id, and each value carries
					// "num" (the maximum count, as a string) and "queTypeName".
					JSONObject typelist = data_.getJSONObject("typelist");
					JSONArray names = typelist.names();
					if (names != null) {
						for (int i = 0; i < names.length(); i++) {
							String typeId = names.get(i).toString();
							JSONObject data = (JSONObject) typelist.get(typeId);

							QueTypeEntity entity = new QueTypeEntity();
							entity.queTypeId = typeId;
							// A non-numeric num throws here, and the catch skips updateView, so
							// queTypes is left partly filled and the old rows stay on screen.
							entity.limit = Integer
									.valueOf(data.getString("num"));
							entity.queTypeName = data.getString("queTypeName");

							queTypes.add(entity);
						}
					}

					updateView();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (timestamp == createTimestamp) {
			// The progress shown by createPractice is dismissed first, so it goes away whatever
			// the outcome of this branch.
			dismissProgress();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				Toast.makeText(getBaseContext(), "创建失败",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (responseBody == null || responseBody.length == 0) {
				Toast.makeText(getBaseContext(), "创建失败",
						Toast.LENGTH_LONG).show();
				return;
			}
			System.out.println(new String(responseBody));
			try {
				JSONObject res = new JSONObject(new String(responseBody));
				// On success the screen closes; any other status shows the server's msg and keeps
				// the typed counts so the user can retry.
				if (res.getInt("status") == 0) {
					Toast.makeText(getBaseContext(), "练习创建成功",
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(getBaseContext(), res.getString("msg"),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each row gets a fresh ViewHolder, stored as the view's tag and bound to the entity at the
	 * same index.
	 */
	private void updateView() {
		lineTypes.removeAllViews();
		for (int i = 0; i < this.queTypes.size(); i++) {
			View itemView = LayoutInflater.from(getBaseContext()).inflate(
					R.layout.item_create_practice, null);
			ViewHolder h = new ViewHolder();
			h.initItem(itemView);
			h.updateItem(this.queTypes.get(i));
			itemView.setTag(h);

			lineTypes.addView(itemView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * The holder keeps a reference to the same QueTypeEntity held in queTypes, so counts typed
	 * here are exactly what createPractice later reads.
	 */
	public class ViewHolder {

		TextView tvName;
		EditText etNumber;
		TextView tvLimit;
		QueTypeEntity entity;

		void initItem(View item) {
			tvName = (TextView) item.findViewById(R.id.tv_que_type);
			etNumber = (EditText) item.findViewById(R.id.et_que_count);
			tvLimit = (TextView) item.findViewById(R.id.tv_que_limit);
		}

		void updateItem(QueTypeEntity entity) {
			this.entity = entity;
			tvName.setText(entity.queTypeName);
			// For limit 20 the hint reads "最大值:20" and the label reads "共20题".
			etNumber.setHint("最大值:" + entity.limit);
			// Zero means nothing entered, so the field stays empty instead of showing "0".
			if (entity.enterNumber > 0) {
				etNumber.setText(String.valueOf(entity.enterNumber));
			} else {
				etNumber.setText("");
			}
			tvLimit.setText(String.format(Locale.getDefault(), "共%d题",
					entity.limit));
			etNumber.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String input = s.toString();
					// All-digit text updates the count and an emptied field clears it. isDigitsOnly
					// rejects a minus sign, so enterNumber cannot become negative here.
					if (!TextUtils.isEmpty(input)) {
						if (TextUtils.isDigitsOnly(input)) {
							ViewHolder.this.entity.enterNumber = Integer
									.valueOf(input);
						}
					} else {
						ViewHolder.this.entity.enterNumber = 0;
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// super.onClick still runs after this, for the create button as well as every other view.
		if (v.getId() == R.id.btn_create_practice) {
			// 创建练习
			createPractice();
		}
		super.onClick(v);
	}

	private void createPractice() {
		hideSoftKeyboard();

		// Maps queTypeId to the count as a string; for example, 5 questions of type "12" give
		// {"12":"5"}.
		JSONObject object = new JSONObject();

		for (int i = 0; i < this.queTypes.size(); i++) {
			QueTypeEntity entity = this.queTypes.get(i);
			// The check stops at the first type whose count exceeds its limit, and nothing is
			// sent; with limit 10 and 15 typed, only the toast appears.
			if (entity.enterNumber > entity.limit) {
				Toast.makeText(getBaseContext(), entity.queTypeName + "题目数量不得大于总题数",
						Toast.LENGTH_LONG).show();
				return;
			}
			// Types left at 0 are omitted from the request.
			if (entity.enterNumber > 0) {
				try {
					object.put(entity.queTypeId,
							String.valueOf(entity.enterNumber));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// When no type has a positive count, or the list is empty, nothing is sent.
		if (object.names() == null || object.names().length() == 0) {
			Toast.makeText(getBaseContext(), "请输入题目数量", Toast.LENGTH_LONG).show();
			return;
		}

		String studyId = getIntent().getStringExtra("sid");
		String userId = MainApplication.getInstance().getFUserid();
		// 请求地址
		String url = "https://" + MainApplication.domain()
				+ "/apiApp/studyDiyContinue.php";

		// These are sent as name/value pairs. Unlike the init request, the key hashes the prefix,
		// userId, studyId and num together.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("studyId", studyId));
		params.add(new BasicNameValuePair("num", String.valueOf(num)));
		params.add(new BasicNameValuePair("queTypeNum", object.toString()));
		params.add(new BasicNameValuePair("key", StringUtil
				.getMd5Password("YOUR_API_SALT" + userId + studyId
						+ num)));

		// Set before sending so callback takes the create branch; the progress stays up until that
		// branch dismisses it.
		createTimestamp = System.currentTimeMillis();
		showProgress("正在创建配套练习……");
		HttpRequest request = new HttpRequest(createTimestamp, url,
				false, params, CreatePracticeActivity.this);
		getApp().getChannel().request(request);
	}

}
