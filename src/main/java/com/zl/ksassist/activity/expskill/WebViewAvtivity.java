/*
 * Shows one web page whose address and title arrive as intent extras.
 */
package com.zl.ksassist.activity.expskill;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

/**
 * 网页：打开 EXTRA_URL，标题为 EXTRA_TITLE；页面里的链接在本页打开。
 */
public class WebViewAvtivity extends SecondaryBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initTitleBar(getIntent().getStringExtra("EXTRA_TITLE"));
        WebView webView = (WebView) findViewById(R.id.web_view);
        // Without a WebViewClient, WebView hands link taps to an external browser; the default
        // client keeps navigation inside this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("EXTRA_URL"));
    }
}
