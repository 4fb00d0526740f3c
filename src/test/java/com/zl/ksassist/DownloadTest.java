/*
 * Robolectric tests of choosing a subject through the nested category list, downloading and
 * installing its bank, two downloads at once, retrying a failed one, and keeping the list after a
 * network error. Before each test the server is prepared and DownloadLogic's download list is
 * emptied. Helpers wait for a named row to show in the subject ListView, tap it by name, and count
 * finished downloads from broadcasts aimed at HomeActivity.
 */
package com.zl.ksassist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadEntity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.activity.subject.SubjectActivity;
import com.zl.ksassist.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import SQLite3.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4 choose a subject, J5 download its bank, J6 the download manager.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void server() {
        Stub.server();
        // Empties the download list so that the size and get(0) checks below see only this test's
        // entries.
        DownloadLogic.newInstance().getDownloads().clear();
    }

    private static ListView list(SubjectActivity activity) {
        return activity.findViewById(R.id.lv_practice);
    }

    private static void tapRow(SubjectActivity activity, final String name) {
        final ListView list = list(activity);
        // Rows appear after the server reply, so the tap waits until the name is shown.
        Stub.await(() -> list.getAdapter() != null && Screen.texts(rows(list)).contains(name));
        // populateItems lays out the rows so adapter positions can be clicked.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((com.zl.ksassist.activity.subject.SubParent) list.getAdapter().getItem(i)).getName())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Fails with the row name when no row carries it.
        throw new AssertionError(name);
    }

    private static android.view.View rows(ListView list) {
        shadowOf(list).populateItems();
        return list;
    }

    private static boolean shows(ListView list, String name) {
        return list.getAdapter() != null && Screen.texts(rows(list)).contains(name);
    }

    @Test
    public void chooseSubjectThenDownloadItsBank() throws Exception {
        SubjectActivity activity = Robolectric.buildActivity(SubjectActivity.class).setup().get();
        final ListView list = list(activity);
        tapRow(activity, "医药卫生");
        tapRow(activity, "护理类");
        Stub.await(() -> shows(list, "护士执业资格"));
        // Back climbs one level.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Stub.await(() -> shows(list, "药学类"));
        tapRow(activity, "护理类");
        Stub.await(() -> shows(list, "护士执业资格"));
        // Refresh starts again from the top.
        activity.findViewById(R.id.ibtn_menu).performClick();
        Stub.await(() -> shows(list, "建筑工程"));
        tapRow(activity, "医药卫生");
        tapRow(activity, "护理类");
        tapRow(activity, "护士执业资格");

        // A subject with no installed bank asks whether to download it, and by then 1101 is
        // already saved as the current subject.
        AlertDialog dialog = (AlertDialog) Screen.dialog();
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("护士执业资格 题库需要下载或更新，是否现在下载？"));
        assertEquals("1101", MainApplication.getInstance().getCurrentSubject().getId());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click so the next activity is recorded as started.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        // The screen reads the download list while the download thread takes the finished entry off it, so it is
        // opened once the download has ended.
        Stub.await(Stub::downloaded);
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        // Advances the main looper three seconds so the screen can finish itself with no download
        // left.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(downloads.isFinishing());
        Database db = MainApplication.getDb();
        // The installed bank has questions, a type count of 20, a category remark, an empty answer
        // log, the sign file and unpacked images, and its exam type is recorded.
        assertTrue(db.get_table("select * from tQue").rows.size() > 10);
        assertEquals("20", db.get_table("select count from tQueType").rows.get(0)[0]);
        assertEquals("1", db.get_table("select remark from tCate").rows.get(0)[0]);
        assertEquals(0, db.get_table("select * from tQueLog").rows.size());
        assertTrue(FileUtil.getFileByName("hushi_zige/sign_new_db.txt").exists());
        assertTrue(FileUtil.getFileByName("hushi_zige/images").list().length > 0);
        assertTrue(MainApplication.getInstance().getExamType().contains("1"));

        // Choosing it again finds the bank installed.
        SubjectActivity again = Robolectric.buildActivity(SubjectActivity.class).setup().get();
        tapRow(again, "医药卫生");
        tapRow(again, "护理类");
        tapRow(again, "护士执业资格");
        // With the bank installed, choosing it only shows a toast.
        assertEquals("护士执业资格 题库已是最新", ShadowToast.getTextOfLatestToast());
    }

    /** A second bank chosen while the first is still downloading: each is unzipped and altered in its own folder. */
    @Test
    public void twoBanksDownloadingAtOnceAreBothInstalled() throws Exception {
        // Each row gives subject id, name and folder; the two downloads must not mix folders.
        String[][] banks = {{"1101", "护士执业资格", "hushi_zige"}, {"1102", "初级护师", "hushi_chuji"}};
        for (String[] bank : banks) {
            Subject subject = new Subject();
            subject.setId(bank[0]);
            subject.setName(bank[1]);
            subject.setDownlink("https://api.service.example/tiku/install_" + bank[2] + ".zip");
            MainApplication.getInstance().saveCurrentSubject(subject);
            DownloadLogic.newInstance().download(subject.getName(), subject.getDownlink().replace("install_", "installnew_"), true);
            Thread.sleep(1);
        }
        // Waits for two end broadcasts; the list must then be empty and each folder's own database
        // must show the count of 20.
        Stub.await(() -> ended() == 2);
        assertEquals(0, DownloadLogic.newInstance().getDownloads().size());
        for (String[] bank : banks) {
            Database db = new Database();
            db.open(FileUtil.getFileByName(bank[2] + "/MedicalDB.db").getPath(), 2);
            assertEquals("20", db.get_table("select count from tQueType").rows.get(0)[0]);
            db.close();
        }
    }

    /** How many downloads have ended (DownloadLogic tells the home screen at the end of each). */
    private static int ended() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int n = 0;
        // Walked while holding the list's lock, because downloads may still be ending on other
        // threads.
        synchronized (sent) {
            for (Intent intent : sent) {
                // Only broadcasts whose action is HomeActivity's class name are counted.
                if (HomeActivity.class.getName().equals(intent.getAction())) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void failedDownloadOffersRetry() {
        Subject missing = new Subject();
        missing.setName("缺失的题库");
        DownloadLogic.newInstance().download(missing.getName(), "https://api.service.example/tiku/installnew_missing.zip", true);
        // A current size of -1 marks the entry as failed.
        Stub.await(() -> DownloadLogic.newInstance().getDownloads().get(0).getCurSize() == -1);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_practice);
        shadowOf(list).populateItems();
        assertTrue(Screen.texts(list).contains("缺失的题库"));
        DownloadEntity failed = DownloadLogic.newInstance().getDownloads().get(0);
        // Retry replaces the failed entry with a new one instead of adding a second.
        Screen.tap(list, "重试");
        assertEquals(1, DownloadLogic.newInstance().getDownloads().size());
        assertNotSame(failed, DownloadLogic.newInstance().getDownloads().get(0));
    }

    @Test
    public void subjectListNetworkErrorKeepsTheList() {
        SubjectActivity activity = Robolectric.buildActivity(SubjectActivity.class).setup().get();
        final ListView list = list(activity);
        Stub.await(() -> shows(list, "医药卫生"));
        // A 500 reply is passed straight to the callback; the error toast shows and the rows
        // already listed stay.
        activity.callback(0, new byte[0], 500);
        assertEquals(activity.getString(R.string.get_subject_net_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(list, "医药卫生"));
    }
}
