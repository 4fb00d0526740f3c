package com.zl.ksassist.activity.more;

import android.os.Bundle;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

/**
 * Static about page that only sets the layout and the title bar.
 */
public class AboutActivity extends SecondaryBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initTitleBar("关于我们");
    }
}
