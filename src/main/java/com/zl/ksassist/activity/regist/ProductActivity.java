/*
 * Sells the current subject's products and starts payment. onCreate builds one list row per
 * product name from the paired price array and registers for the WeChat pay-result broadcast. A
 * tap stores the chosen index and asks PayWayActivity for a payment way. Way "0" opens BuyActivity
 * with all six prices, and way "1" requests a prepay id, which callback turns into a signed PayReq
 * sent through the WeChat API. The broadcast refreshes the licence and closes the page.
 */
package com.zl.ksassist.activity.regist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.PayWayActivity;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.StringUtil;

import java.net.HttpURLConnection;

/**
 * 当前科目的产品（题库一个月、三个月、一年）：选一个产品，再在 PayWayActivity 选付款方式——
 * 支付宝转去 BuyActivity，微信向订单服务器取订单号后通过 MainApplication.WXAPI() 发起支付。
 */
public class ProductActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener, ResponseCallback {
	private static final int REQUEST_WAY = 1;

	private Subject subject;
	/** 月、季、年的现价和原价：p1, p1o, p3, p3o, p12, p12o */
	private String[] prices;
	/**
	 * Index of the tapped row. callback uses it to put that product's name in extData.
	 */
	private int chosen;
	/**
	 * Timestamp of the latest order request; replies with any other value are ignored.
	 */
	private long timestamp = 0;

	/** 微信支付成功（WXPayEntryActivity 发出）后重新查询授权 */
	private final BroadcastReceiver payReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getApp().updateLicence(null);
			finish();
		}
	};

	/**
	 * 保存微信支付成功的交易号
	 */
	public static void saveWXID(String transaction) {
		// Static, so it can be called without an instance of this activity; it writes to the
		// shared config.
		MainApplication.getInstance().getConfig().edit().putString("wxTransaction", transaction).apply();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		initTitleBar("选择产品");
		subject = getApp().getCurrentSubject();
		// Finishing here happens before registerReceiver, which is why onDestroy checks subject
		// before unregistering.
		if (subject == null) {
			Toast.makeText(getBaseContext(), R.string.no_lib, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.tv_subject_name)).setText(getString(R.string.current_subject, subject.getName()));
		prices = getResources().getStringArray(R.array.product_prices);
		String[] names = getResources().getStringArray(R.array.product_names);
		String[] rows = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			// prices holds two entries per product, current then original, so row i uses
			// prices[2i] and prices[2i+1]. For example, row 1 reads p3 and p3o.
			rows[i] = getString(R.string.product_row, names[i], prices[2 * i], prices[2 * i + 1]);
		}
		ListView lv = (ListView) findViewById(R.id.lv_product);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		lv.setOnItemClickListener(this);
		registerReceiver(payReceiver, new IntentFilter("com.zl.wxpayresult"));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		chosen = position;
		PayWayActivity.actionLaunch(this, REQUEST_WAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes, cancelled choices and results without data.
		if (requestCode != REQUEST_WAY || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		if ("0".equals(data.getStringExtra("way"))) {
			// All six prices are passed whichever row was chosen.
			BuyActivity.actionLaunch(this, prices[0], prices[1], prices[2], prices[3], prices[4], prices[5], subject.getName());
		} else if ("1".equals(data.getStringExtra("way"))) {
			showProgress("正在获取订单号，请稍候……");
			timestamp = System.currentTimeMillis();
			getApp().getChannel().request(new HttpRequest(timestamp, "https://orders.example/mobiCreOrder.php", this));
		}
	}

	@Override
	public void callback(long timeStamp, byte[] data, int code) {
		dismissProgress();
		if (timeStamp != timestamp)
			return;
		if (HttpURLConnection.HTTP_OK != code) {
			Toast.makeText(getBaseContext(), "订单获取失败，请重试！", Toast.LENGTH_LONG).show();
			return;
		}
		PayReq req = new PayReq();
		req.appId = MainApplication.WXKEY();
		req.partnerId = getString(R.string.wx_partner);
		// The whole trimmed response body is taken as the prepay id.
		req.prepayId = new String(data).trim();
		req.packageValue = "Sign=WXPay";
		// The nonce is the MD5 of the prepay id plus the current nano time, so each request gets a
		// different one.
		req.nonceStr = StringUtil.getMd5Password(req.prepayId + System.nanoTime());
		// Seconds since the epoch, as a string.
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// The signature is the uppercased MD5 of the fields joined in key-name alphabetical order,
		// with the API key appended last. Changing any field after this line makes the signature
		// no longer match.
		req.sign = StringUtil.getMd5Password("appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
				+ "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
				+ "&key=" + getString(R.string.wx_api_key)).toUpperCase();
		req.transaction = req.prepayId;
		req.extData = getResources().getStringArray(R.array.product_names)[chosen];
		// A false return from sendReq is reported as WeChat being unavailable.
		if (!MainApplication.WXAPI().sendReq(req)) {
			Toast.makeText(getBaseContext(), "无法打开微信支付，请确认已安装微信！", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Matches onCreate, where the receiver is registered only when a subject was found.
		if (subject != null) {
			unregisterReceiver(payReceiver);
		}
		super.onDestroy();
	}
}
