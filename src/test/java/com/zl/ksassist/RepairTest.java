/*
 * Covers two flows: repairing a bank kept in an older schema, and downloading a new app version.
 * The repair test downgrades the schema, fakes a mobile connection so a second, non-wifi
 * confirmation comes up, waits for the new bank file and then checks that user answers, favourites
 * and notes survive. The update test holds back the main thread so the download's progress
 * broadcasts queue up, then releases them one task at a time to catch the progress notification
 * before it is removed.
 */
package com.zl.ksassist;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;

import com.zl.ksassist.activity.datarecovery.DataRecoveryActivity;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import SQLite3.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7 data repair and J8 the app update.
 */
@RunWith(RobolectricTestRunner.class)
public class RepairTest {

    /**
     * Confirms whatever dialog is on top, then runs the main looper so the work the click queued
     * has happened before the next step.
     */
    private static void confirm() {
        ((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void repairKeepsAnswersFavouritesAndNotes() throws Exception {
        Stub.bank();
        Database db = MainApplication.getDb();
        // The lowest queId is taken so the test does not depend on a fixed id.
        String queId = db.get_table("select queId from tQue order by queId").rows.get(0)[0];
        // Every user column gets a value, so the checks after the repair show whether each one is
        // carried over.
        db.exec("update tQue set userStatus = '2', userAnswer = 'B', userFav = '1', userNote = '易错' where queId = " + queId, null);
        // A bank of an older version: no ksInfo table, and kTagsQue without its queTypeId column.
        db.exec("drop table ksInfo", null);
        db.exec("drop table kTagsQue", null);
        db.exec("create table kTagsQue(tId INTEGER, queId INTEGER)", null);

        // A connected mobile network makes the download ask a second time before using non-wifi
        // data.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is written too, so getTypeName() reports MOBILE to any code that checks
        // it.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        DataRecoveryActivity activity = Robolectric.buildActivity(DataRecoveryActivity.class).setup().get();
        // Broadcasts recorded while the screen started are dropped, so only those sent after this
        // point remain recorded.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        confirm();  // 是否下载最新题库
        confirm();  // 非 wifi 下载
        Stub.await(Stub::downloaded);
        // The downloaded bank is stored under the subject's "new" folder.
        assertTrue(FileUtil.getFileByName("hushi_zige/new/MedicalDB.db").exists());

        final Button button = activity.findViewById(R.id.data_recovery_btn);
        // The first click starts the repair; it runs in the background, so the button text is
        // awaited.
        button.performClick();
        Stub.await(() -> "修复完成".equals(button.getText().toString()));
        // Once the text is 修复完成, a second click closes the screen.
        button.performClick();
        assertTrue(activity.isFinishing());

        String[] row = MainApplication.getDb().get_table("select userStatus, userAnswer, userFav, userNote from tQue where queId = " + queId).rows.get(0);
        assertEquals("2", row[0]);
        assertEquals("B", row[1]);
        assertEquals("1", row[2]);
        assertEquals("易错", row[3]);
        // The dropped ksInfo table is created again and filled during repair.
        assertTrue(MainApplication.getDb().get_table("select * from ksInfo").rows.size() > 0);
        // The rebuilt kTagsQue has queTypeId again, here 1 for tag 1 and question 1002.
        assertEquals("1", MainApplication.getDb().get_table("select queTypeId from kTagsQue where tId = 1 and queId = 1002").rows.get(0)[0]);
    }

    /** The progress values the app has broadcast so far (the download thread adds to the list). */
    private static List<Integer> progress() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<Integer> values = new ArrayList<>();
        // The list is read under its own lock, as the download thread appends to it while the test
        // scans.
        synchronized (sent) {
            for (Intent intent : sent) {
                if (DownloadReceiver.ACTION_PROGRESS.equals(intent.getAction())) {
                    // A progress broadcast with no extra counts as 0.
                    values.add(intent.getIntExtra(DownloadReceiver.EXTRA_PROGRESS, 0));
                }
            }
        }
        return values;
    }

    /** Native graphics: the notification's large icon is decoded from the app's picture as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newVersionIsDownloadedWithProgressNotifications() throws Exception {
        Stub.server();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screen.tap(home.getWindow().getDecorView(), "更多");
        Screen.tapRow(home.findViewById(R.id.lv_more), "检查新版本");
        Stub.await(() -> Screen.dialog() != null);
        assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains("发现新版本 1.1"));
        // Runs the main thread only until the download starts, so that its broadcasts wait in the queue.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs on its own thread in real time, so the wait uses the wall clock with a
        // 30 second limit.
        long end = System.currentTimeMillis() + 30000;
        while (!progress().contains(100)) {
            assertTrue(System.currentTimeMillis() < end);
            // Main tasks run only until the first progress value appears; after that the
            // broadcasts stay queued while the loop just sleeps.
            if (progress().isEmpty()) {
                main.runOneTask();
            }
            Thread.sleep(5);
        }
        // More than two values means intermediate progress was sent, not just a start and an end;
        // the list is printed if this fails.
        assertTrue(progress().toString(), progress().size() > 2);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Queued tasks are then run one at a time, at most 100, until the notification appears.
        for (int i = 0; shadowOf(nm).getNotification(R.string.app_name) == null; i++) {
            assertTrue(i < 100);
            main.runOneTask();
        }
        Notification notification = shadowOf(nm).getNotification(R.string.app_name);
        // One or two digits means a mid-download value: 100% would have three.
        assertTrue(shadowOf(notification).getContentText().toString().matches("下载进度\\d{1,2}%\\.\\.\\."));
        assertNotNull(notification.getLargeIcon());
        Stub.await(() -> "新版本下载完成".equals(ShadowToast.getTextOfLatestToast()));
        // The notification is gone once the download is complete.
        assertEquals(0, shadowOf(nm).size());
        // The file must be larger than 64 × 1024 = 65536 bytes.
        assertTrue(FileUtil.getFileByName("zkzx.apk").length() > 64 * 1024);
    }
}
