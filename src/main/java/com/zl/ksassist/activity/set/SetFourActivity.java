/*
 * Account settings screen whose two buttons open the profile-editing and password-changing
 * activities.
 */
package com.zl.ksassist.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.regist.ModifyInfoActivity;
import com.zl.ksassist.activity.regist.ModifyPasswordActivity;

public class SetFourActivity extends SecondaryBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_four);
        initTitleBar("设置");

        // Both buttons route to this activity's onClick.
        findViewById(R.id.button_modify_info).setOnClickListener(this);
        findViewById(R.id.button_modify_password).setOnClickListener(this);

    }

    /**
     * Dispatches by view id to start the matching activity. It then passes every click to the base
     * class handler, including clicks on views not listed here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_modify_info:
                startActivity(new Intent(getBaseContext(), ModifyInfoActivity.class));
                break;
            case R.id.button_modify_password:
                startActivity(new Intent(getBaseContext(), ModifyPasswordActivity.class));
                break;
        }
        super.onClick(view);
    }


}
