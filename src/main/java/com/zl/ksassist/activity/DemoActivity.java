/*
 * Shows a single black text view saying the test program terminated abnormally; it reads no input
 * and keeps no state.
 */
package com.zl.ksassist.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

public class DemoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(getBaseContext());
        view.setText("测试程序异常终止");
        view.setTextColor(Color.BLACK);
        setContentView(view);
    }
}
