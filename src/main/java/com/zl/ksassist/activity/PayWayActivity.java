/*
 * Lets the user pick a payment method and returns the choice to the launching activity as the
 * string extra "way": "0" for Alipay, "1" for WeChat Pay. actionLaunch starts it for a result
 * under the caller's request code. onCreate hides each button whose key is empty, and shows the
 * tip only when MainApplication.SX_VERSION() is true.
 */
package com.zl.ksassist.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.alipay.Keys;

public class PayWayActivity extends SecondaryBaseActivity {

    /**
     * The caller gets RESULT_OK with the extra only after a method is tapped. The back button
     * finishes without setting a result, so the activity's default cancelled result comes back.
     */
    public static void actionLaunch(Activity activity, int code) {
        activity.startActivityForResult(new Intent(activity.getBaseContext(), PayWayActivity.class), code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_way);

        initTitleBar("付款方式");
        findViewById(R.id.btn_alipay).setOnClickListener(this);
        if (TextUtils.isEmpty(Keys.PARTNER())) {
            findViewById(R.id.btn_alipay).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_wxpay).setOnClickListener(this);
        if (TextUtils.isEmpty(MainApplication.WXKEY())) {
            findViewById(R.id.btn_wxpay).setVisibility(View.GONE);
        }

        if (MainApplication.SX_VERSION()) {
            findViewById(R.id.tip).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_alipay:
                Intent intent = new Intent();
                intent.putExtra("way", "0");
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_wxpay:
                Intent intent1 = new Intent();
                intent1.putExtra("way", "1");
                setResult(Activity.RESULT_OK, intent1);
                finish();
                break;
        }
        // Runs after both cases so that the back button, handled in SecondaryBaseActivity, still
        // closes the screen; the payment ids do not match it there.
        super.onClick(v);
    }
}
