/*
 * Shows agreement or policy text chosen by the "viewMode" extra: 1 is the service agreement, 2 is
 * the privacy policy with bold ranges, and any other value shows both concatenated. In agree mode
 * the screen shows agree and reject buttons that return the choice to the caller under request
 * code 1.
 */
package com.zl.ksassist.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

public class PrivacyActivity extends SecondaryBaseActivity {
    /**
     * Sets only "agreeMode", so viewMode defaults to 0 and the combined text is shown.
     */
    public static void actionLaunch(Activity a, boolean agreeMode) {
        Intent it = new Intent(a, PrivacyActivity.class);
        it.putExtra("agreeMode", agreeMode);
        a.startActivityForResult(it, 1);
    }

    /**
     * Sets only "viewMode", so agreeMode is false and the agree and reject buttons stay hidden.
     */
    public static void actionLaunch(Activity a, int viewMode) {
        Intent it = new Intent(a, PrivacyActivity.class);
        it.putExtra("viewMode", viewMode);
        a.startActivityForResult(it, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        int viewMode = getIntent().getIntExtra("viewMode", 0);
        TextView tvPrivacy = (TextView) findViewById(R.id.tvPrivacy);
        if (viewMode == 1) {
            initTitleBar("用户服务协议");
            tvPrivacy.setText(R.string.privacy1);
        } else if (viewMode == 2) {
            initTitleBar("隐私政策");//高亮粗体字
            SpannableString msp = new SpannableString(getString(R.string.privacy2));
            // The spans use fixed character offsets into privacy2, so editing that string means
            // updating these numbers. setSpan throws IndexOutOfBoundsException if the text is
            // shorter than 1678 characters.
            msp.setSpan(new StyleSpan(Typeface.BOLD), 1469, 1588, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            msp.setSpan(new StyleSpan(Typeface.BOLD), 1670, 1678, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPrivacy.setText(msp);
        } else {
            initTitleBar("用户服务协议及隐私政策");
            tvPrivacy.setText(getString(R.string.privacy) + getString(R.string.privacy_suff));
        }
        boolean agreeMode = getIntent().getBooleanExtra("agreeMode", false);
        if (agreeMode) {
            findViewById(R.id.buttonAgree).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonReject).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonAgree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Agreeing is persisted in the app config under "agreeGDPR" as well as
                    // returned to the caller.
                    MainApplication.getInstance().getConfig().edit().putBoolean("agreeGDPR", true).apply();
                    // Both buttons return RESULT_OK, so callers must read the "agree" extra to
                    // tell acceptance from rejection.
                    setResult(RESULT_OK, new Intent().putExtra("agree", true));
                    finish();
                }
            });
            findViewById(R.id.buttonReject).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK, new Intent().putExtra("agree", false));
                    finish();
                }
            });
            // Hides the title-bar back button in agree mode, leaving the two choice buttons as the
            // on-screen way out.
            findViewById(R.id.btn_back).setVisibility(View.GONE);
        } else {
            findViewById(R.id.buttonAgree).setVisibility(View.GONE);
            findViewById(R.id.buttonReject).setVisibility(View.GONE);
            findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        }
    }
}
