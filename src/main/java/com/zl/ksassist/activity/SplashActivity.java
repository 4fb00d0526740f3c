/*
 * Decides at startup whether the user still has to accept the service agreement and the privacy
 * policy. On each resume it goes straight to MainActivity if consent is recorded. Otherwise it
 * shows, once, a non-cancelable dialog with two checkboxes and links that open each document in
 * PrivacyActivity. The confirm handler keeps the dialog open until both boxes are ticked, then
 * saves consent, initialises the application and moves on; cancel just closes the splash.
 */
package com.zl.ksassist.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.zl.ksassist.MainActivity;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.BaseActivity;
import com.zl.ksassist.activity.more.PrivacyActivity;

import java.lang.reflect.Field;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MainApplication.getInstance().hasAgreeGdpr()) {
            // 立即进入
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            // Finishing removes the splash from the back stack, so pressing back in MainActivity
            // does not return here.
            finish();
        } else {
            // 显示用户协议及隐私条款
            showPrivacy();
        }
    }

    /**
     * onResume runs again each time PrivacyActivity returns; this flag stops a second dialog from
     * stacking over the first.
     */
    private boolean hasShow = false;

    /**
     * Kept so keepDialog and dismissDialog can reach the dialog from its own button handler; it is
     * null if showAlertDialogR failed.
     */
    private AlertDialog dialog;

    private void showPrivacy() {

        if (hasShow) {
            return;
        }
        hasShow = true;

        Context context = getBaseContext();
        View view = LayoutInflater.from(context).inflate(R.layout.activity_splash_dialog, null, false);

        view.findViewById(R.id.viewGdpr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // View modes 1 and 2 tell the two document pages apart.
                PrivacyActivity.actionLaunch(SplashActivity.this, 1);
            }
        });

        view.findViewById(R.id.viewGdprPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyActivity.actionLaunch(SplashActivity.this, 2);
            }
        });

        final CheckBox checkGdpr = view.findViewById(R.id.checkGdpr);
        final CheckBox checkGdprPrivacy = view.findViewById(R.id.checkGdprPrivacy);

        dialog = showAlertDialogR("用户服务协议及隐私条款", view, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                boolean gdpr = checkGdpr.isChecked();
                boolean gdprP = checkGdprPrivacy.isChecked();

                // The user agreement is checked first, so with both boxes empty only its toast
                // appears.
                if (!gdpr) {
                    Toast.makeText(SplashActivity.this, "请查看并同意用户协议", Toast.LENGTH_SHORT).show();
                    keepDialog();
                } else if (!gdprP) {
                    Toast.makeText(SplashActivity.this, "请查看并同意隐私政策", Toast.LENGTH_SHORT).show();
                    keepDialog();
                } else {
                    dismissDialog();
                    // Consent is written under "agreeGDPR" in the application's config preferences
                    // before init runs and MainActivity starts.
                    MainApplication.getInstance().getConfig().edit().putBoolean("agreeGDPR", true).apply();
                    MainApplication.getInstance().init();
                    startActivity(new Intent(getBaseContext(), MainActivity.class));
                    finish();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, "同意并继续");
    }

    /**
     * Sets the private mShowing field of the dialog's superclass to false, so the dismissal that
     * follows a button click treats the dialog as already closed and leaves it on screen. A
     * reflection failure is only printed, and the dialog then closes as usual.
     */
    private void keepDialog() {
        if (dialog == null) {
            return;
        }
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField(
                    "mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets mShowing back to true so the dismissal after this click really closes the dialog,
     * undoing any earlier keepDialog.
     */
    private void dismissDialog() {
        if (dialog == null) {
            return;
        }
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField(
                    "mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
