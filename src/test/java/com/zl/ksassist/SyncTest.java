/*
 * Drives the 更多 tab of HomeActivity. more() builds the home screen and opens the tab, and sync()
 * clicks the row labelled 同步做题记录 and waits for a given toast. One test records an answer, syncs
 * while logged out and then logged in, and checks the config and tQueLog. The other waits for the
 * toast that reports a finished download.
 */
package com.zl.ksassist;

import android.widget.ListView;

import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.HistoryTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import SQLite3.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * 更多 tab: J39 sync of study records through HomeActivity with the server stand-in (while not activated HistoryTable
 * reads and writes nothing), and the note of a finished download.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    static HomeActivity more() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screen.tap(home.getWindow().getDecorView(), "更多");
        return home;
    }

    private static void sync(HomeActivity home, String expected) {
        // Clearing earlier toasts first means the wait cannot be met by an older toast with the
        // same text, such as the one from the previous sync in the same test.
        ShadowToast.reset();
        ListView rows = home.findViewById(R.id.lv_more);
        // The row's label is checked before row 7 is clicked, so a reordered menu fails here and
        // does not click some other item.
        assertEquals("同步做题记录", rows.getAdapter().getItem(7));
        shadowOf(rows).performItemClick(7);
        Stub.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void syncMovesNothingWhileNotActivated() throws Exception {
        Subject subject = Stub.bank();
        Database db = MainApplication.getDb();
        // The first queId in tQue is used, so the test does not depend on any fixed question id
        // from the bank.
        int queId = Integer.parseInt(db.get_table("select queId from tQue limit 1").rows.get(0)[0]);
        HistoryTable.instance.answer(db, queId, 3, 0, "A");
        HomeActivity home = more();
        sync(home, "请先登录");

        AccountTest.login("student01", "123456");
        sync(home, "做题记录同步完成");
        assertFalse(MainApplication.getInstance().getConfig().contains("syncIndex_" + subject.getId()));
        // After the logged-in sync, no syncIndex_ key exists for the subject and tQueLog still
        // counts exactly one row.
        assertEquals("1", db.get_table("select count(*) from tQueLog").rows.get(0)[0]);
    }

    @Test
    public void finishedDownloadIsAnnounced() {
        more();
        Stub.bank();
        // The home screen is built before Stub.bank() is called, so the tab is already showing
        // when the download's toast appears.
        Stub.await(() -> "护士执业资格 下载完成".equals(ShadowToast.getTextOfLatestToast()));
    }
}
