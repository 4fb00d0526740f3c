package com.zl.ksassist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stand-in server, then the manifest's launcher activity as the launcher would,
 * follows the screens it opens, prints the screen shown with its texts and writes
 * target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Stub.server();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Intent intent = new Intent(launch).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        // Follow the screens that the app opens by itself (splash -> main -> home).
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && activity.isFinishing()) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        View top = Screen.top(activity);
        System.out.println("Screen: " + activity.getClass().getName() + (Screen.dialog() != null ? " (dialog in front)" : ""));
        for (String text : Screen.texts(top)) {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        Screen.png(top, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
