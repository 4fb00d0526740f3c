/*
 * Forwards straight to HomeActivity and finishes itself, so pressing back on the home screen never
 * returns here.
 */
package com.zl.ksassist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zl.ksassist.activity.home.HomeActivity;

/**
 * 同意隐私条款后的入口，转到首页。
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getBaseContext(), HomeActivity.class));
        finish();
    }
}
