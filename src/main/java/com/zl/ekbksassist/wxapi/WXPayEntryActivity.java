/*
 * Handles the result of a WeChat payment. The starting or re-delivered intent is passed to
 * MainApplication's API, which calls onResp. That method shows a message, sets the success flag,
 * and saves the transaction through ProductActivity only on ERR_OK. When the screen closes, finish
 * broadcasts com.zl.wxpayresult only if the flag is true.
 */
package com.zl.ekbksassist.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.regist.ProductActivity;

public class WXPayEntryActivity extends SecondaryBaseActivity implements IWXAPIEventHandler {

    private TextView tvResult;
    /**
     * It starts false and is overwritten on every response, so the broadcast in finish reflects
     * the last result.
     */
    boolean success = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_pay_result);
        initTitleBar("支付结果");

        // tvResult is bound before handleIntent because onResp writes the message into it.
        tvResult = (TextView) findViewById(R.id.text_result);
        MainApplication.WXAPI().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent for this reused instance.
        setIntent(intent);
        MainApplication.WXAPI().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            success = true;
            ProductActivity.saveWXID(baseResp.transaction);
            tvResult.setText("支付成功");

        } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            success = false;
            tvResult.setText("用户取消支付");
        } else {
            success = false;
            // This failure message includes the SDK's error string; if errStr is null, it shows
            // the word null.
            tvResult.setText("支付失败" + baseResp.errStr);
        }

    }

    @Override
    public void finish() {
        super.finish();
        if (success) {
            Intent intent = new Intent("com.zl.wxpayresult");
            sendBroadcast(intent);
        }
    }
}
