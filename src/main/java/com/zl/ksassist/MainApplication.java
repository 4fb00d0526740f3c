package com.zl.ksassist;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用入口：保存设置（"config"），同意隐私条款后初始化各部分。
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 首次同意时由 SplashActivity 调用 init()，之后每次启动在这里调用
        if (hasAgreeGdpr()) {
            init();
        }
    }

    public SharedPreferences getConfig() {
        return getSharedPreferences("config", MODE_PRIVATE);
    }

    public boolean hasAgreeGdpr() {
        return getConfig().getBoolean("agreeGDPR", false);
    }

    /**
     * 同意用户协议及隐私政策后才初始化的部分
     */
    public void init() {
    }

    /**
     * 字体大小（px），未设置时为 0
     */
    public static int getTextSize() {
        return instance.getConfig().getInt("ts", 0);
    }

    /**
     * 答题背景的颜色资源 id
     */
    public static int getBackground() {
        return instance.getConfig().getInt("background", R.color.bg_parchment);
    }

    /**
     * 答题文字的颜色值（设置里保存的是颜色资源 id）
     */
    public static int getTextColor() {
        return instance.getResources().getColor(instance.getConfig().getInt("textColor", R.color.text_parchment));
    }
}
