package com.zl.ksassist.activity.base;

import android.os.Bundle;
import android.view.View;

import com.zl.ksassist.R;

public class SecondaryBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void initTitleBar(String title) {
        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(this);
        initTitle(title);
    }

    protected boolean isNightOn() {
        // Night mode as stored by SetActivity; off when never set.
        return getSharedPreferences("config", MODE_PRIVATE).getBoolean("night", false);
    }

    protected int getTextSize() {
        // Stored text size setting; 0 when it was never set.
        return getSharedPreferences("config", MODE_PRIVATE).getInt("ts", 0);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // 销毁Activity
            doBack(true);
        } else {
            super.onClick(v);
        }
    }

    /**
     * fromTitleBar (true from the title bar's back button, false from the back key) is ignored
     * here. Subclasses may override this to act on it.
     */
    protected void doBack(boolean fromTitleBar) {
        doFinish();
    }

}
