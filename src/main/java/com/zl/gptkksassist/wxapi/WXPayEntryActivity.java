/*
 * Shows the result of a WeChat Pay request: the SDK hands the incoming intent to onResp, which
 * sets the result text and a success flag that finish reads to decide whether to broadcast
 * com.zl.wxpayresult.
 */
package com.zl.gptkksassist.wxapi;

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
	boolean success=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wx_pay_result);
		initTitleBar("支付结果");
		
		// Found before handleIntent so onResp can already write to it when the response is
		// dispatched.
		tvResult=findViewById(R.id.text_result);
    	MainApplication.WXAPI().handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		MainApplication.WXAPI().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}
	
	@Override
	public void onResp(BaseResp resp) {
		// 0 is success and also stores the transaction value; -2 is a user cancel; any other code
		// is shown as a failure.
		if(resp.errCode==0) {
			success=true;
			ProductActivity.saveWXID(resp.transaction);
			tvResult.setText("支付成功");
		}else if(resp.errCode==-2){
			success=false;
			tvResult.setText("用户取消支付");
		}else{
			success=false;
			tvResult.setText("支付失败");
		}
	}
	@Override
	public void finish() {
		super.finish();
		// False unless the last response succeeded, so closing without a result sends nothing.
		if(success) {
			sendBroadcast(new Intent("com.zl.wxpayresult"));
		}
	}
}
