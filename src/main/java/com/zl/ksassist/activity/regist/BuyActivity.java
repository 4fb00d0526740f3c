/*
 * Lets the user buy a subject on a monthly, quarterly or yearly plan and pays for it through the
 * Alipay SDK. The caller passes prices and the subject name as intent extras, which are shown on
 * screen. A buy button stores its price under "curPrice" and requests an order id over HTTP. When
 * the response succeeds, a confirm dialog leads to doPay. doPay builds and RSA-signs the order
 * string, runs PayTask on a worker thread, and hands the result back to mHandler on the main
 * thread.
 */
package com.zl.ksassist.activity.regist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.alipay.Keys;
import com.zl.ksassist.alipay.PayResult;
import com.zl.ksassist.alipay.Rsa;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;

import java.net.URLEncoder;
import java.util.Map;

public class BuyActivity extends SecondaryBaseActivity implements ResponseCallback {

    /**
     * The "Org" views show the original prices with strike-through, and the plain views show the
     * prices that are charged.
     */
    TextView
        tvMonthPrice,tvMonthPriceOrg,
        tvSeasonPrice,tvSeasonPriceOrg,
        tvYearPrice,tvYearPriceOrg,
        tvCurSubject;


    /**
     * The extra keys set here must match the ones onCreate, onClick and getNewOrderInfo read. p1,
     * p3 and p12 hold the month, season and year prices, and an "o" suffix marks the original
     * price.
     */
    public static void actionLaunch(Activity self, String monthPrice, String monthPriceOrg, String seasonPrice, String seasonPriceOrg, String yearPrice, String yearPriceOrg, String name){
        self.startActivity(new Intent(self.getBaseContext(), BuyActivity.class)
            .putExtra("p1", monthPrice)
            .putExtra("p1o", monthPriceOrg)
            .putExtra("p3", seasonPrice)
            .putExtra("p3o", seasonPriceOrg)
            .putExtra("p12", yearPrice)
            .putExtra("p12o", yearPriceOrg)
            .putExtra("name", name)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_layout);
        initTitleBar("购买科目");

        tvCurSubject = (TextView)findViewById(R.id.tv_subject_name);
        tvCurSubject.setText(getString(R.string.current_subject, getIntent().getStringExtra("name")));

        tvMonthPrice = (TextView) findViewById(R.id.tv_month_price);
        tvMonthPrice.setText(getIntent().getStringExtra("p1"));

        tvMonthPriceOrg = (TextView) findViewById(R.id.tv_month_price_org);
        // setFlags replaces the paint's whole flag set with only strike-through, not just adding
        // it.
        tvMonthPriceOrg.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvMonthPriceOrg.setText(getIntent().getStringExtra("p1o"));

        // All three buy buttons route to this activity's onClick, which tells them apart by view
        // id.
        findViewById(R.id.btn_buy).setOnClickListener(this);

        tvSeasonPrice = (TextView) findViewById(R.id.tv_season_price);
        tvSeasonPrice.setText(getIntent().getStringExtra("p3"));

        tvSeasonPriceOrg = (TextView) findViewById(R.id.tv_season_price_org);
        tvSeasonPriceOrg.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvSeasonPriceOrg.setText(getIntent().getStringExtra("p3o"));

        findViewById(R.id.btn_buy2).setOnClickListener(this);

        tvYearPrice = (TextView) findViewById(R.id.tv_year_price);
        tvYearPrice.setText(getIntent().getStringExtra("p12"));

        tvYearPriceOrg = (TextView) findViewById(R.id.tv_year_price_org);
        tvYearPriceOrg.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvYearPriceOrg.setText(getIntent().getStringExtra("p12o"));

        findViewById(R.id.btn_buy3).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_buy:
                // The chosen price is written into this activity's own intent, so the confirm
                // dialog and getNewOrderInfo read the same value later. A second click overwrites
                // it.
                getIntent().putExtra("curPrice", getIntent().getStringExtra("p1"));
                getOrderInfo();
                break;
            case R.id.btn_buy2:
                getIntent().putExtra("curPrice", getIntent().getStringExtra("p3"));
                getOrderInfo();
                break;
            case R.id.btn_buy3:
                getIntent().putExtra("curPrice", getIntent().getStringExtra("p12"));
                getOrderInfo();
                break;
            default:break;
        }
        // Every click, including the buy buttons, is also passed on to the base class.
        super.onClick(v);
    }

    ///支付部分操作
    //----------------------------

    /****************************************************************
     * 							建立订单信息
     ***************************************************************/

    private String orderUrl = "https://orders.example/mobiCreOrder.php";
    /**
     * This timestamp is the HTTP request's id and comes back to callback as timeStamp.
     */
    long timestamp = 0;

    private void getOrderInfo(){
        // The progress indicator shown here is dismissed at the start of callback, whatever the
        // result.
        showProgress("正在获取订单号，请稍候……");
        timestamp = System.currentTimeMillis();
        getApp().getChannel().request(new HttpRequest(timestamp, orderUrl, this));
    }

    /**
     * The steps go in order: build the order string, sign it, URL-encode only the signature, then
     * append sign_type. The payment call blocks, so it runs on a new thread and never on the UI
     * thread.
     */
    private void doPay(String orderId){
        /*
         * 获取订单信息
		 */
        final String orderInfo = getNewOrderInfo(orderId);

		/*
		 * 对订单做RSA 签名
		 */
        String sign = Rsa.sign(orderInfo, Keys.PRIVATE());

		/*
		 * 仅需对sign 做URL编码
		 */
        final String payInfo = orderInfo + "&sign=\"" + URLEncoder.encode(sign) + "\"&"
                + getSignType();

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(BuyActivity.this);
                Map<String, String> result = alipay.payV2(payInfo, true);

                // Only this runnable posts to mHandler, always with what = RQF_PAY and the SDK's
                // result map as obj.
                Message msg = new Message();
                msg.what = RQF_PAY;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

		// 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }



    //结果返回，处理用户交互
    private static final int RQF_PAY =       1;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it. This
     * field is set up while the activity is constructed on the main thread, so handleMessage can
     * show dialogs and toasts.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);

            switch (msg.what) {
                case RQF_PAY:{
                    String resultStatus = payResult.getResultStatus();
                    // "9000" is Alipay's success status. Any other status string is shown as is in
                    // a long toast.
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        showAlertDialog(getString(R.string.tip), "您已经提交定单并支付完成。请联系助考之星客服获取激活码\n" +
                                "QQ：123456789\n" +
                                "电话：000-00000000\n" +
                                "您也可以在使用帮助中查看客服联系方式。", DEFAULT);
                    }else{
                        Toast.makeText(getBaseContext(),
                                resultStatus, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * get the sign type we use. 获取签名方式
     *
     */
    private String getSignType() {
        // Returns sign_type="RSA", which is appended after the signature in doPay.
        return "sign_type=" + "\"" + "RSA" + "\"";
    }

    /**
     * create the order info. 创建订单信息
     *
     */
    private String getNewOrderInfo(String orderId) {
        // Builds key="value" pairs joined by "&". For example, an order id of 42 yields
        // …&out_trade_no="42"&… . The order id, the "name" extra and "curPrice" are inserted
        // without escaping; only return_url is URL-encoded.
        StringBuilder sb = new StringBuilder();
        sb.append("partner=\"");
        sb.append(Keys.PARTNER());
        sb.append("\"&out_trade_no=\"");
        sb.append(orderId);
        sb.append("\"&subject=\"");
        sb.append("购买科目");
        sb.append("\"&body=\"");
        sb.append(getIntent().getStringExtra("name"));
        sb.append("\"&total_fee=\"");
        sb.append(getIntent().getStringExtra("curPrice"));
        sb.append("\"&service=\"mobile.securitypay.pay");
        sb.append("\"&_input_charset=\"UTF-8");
        sb.append("\"&return_url=\"");
        sb.append(URLEncoder.encode("https://m.alipay.com"));
        sb.append("\"&payment_type=\"1");
        sb.append("\"&seller_id=\"");
        sb.append(Keys.SELLER());
        sb.append("\"&it_b_pay=\"1m");
        sb.append("\"");

        return new String(sb);
    }


    @Override
    public void callback(long timeStamp, byte[] data, int resultCode) {
        // The response body is taken as the order id. new String(data) decodes it with the
        // platform default charset.
        dismissProgress();
        if(resultCode == 200){
            //弹出对话框，提示用户交易信息，并确认。
            showAlertDialog(getString(R.string.tip), "您将要购买的科目为："+getIntent().getStringExtra("name")+"，您需要支付的金额为：" + getIntent().getStringExtra("curPrice") + "元。是否确认支付？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The payment starts only after the user confirms the name and price in the
                    // dialog.
                    doPay(new String(data));
                    dialog.dismiss();
                }
            });
        }else{
            Toast.makeText(getBaseContext(), "订单获取失败，请重试！", Toast.LENGTH_LONG).show();
        }

    }

}
