package com.zl.ksassist;

import android.content.Intent;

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

/**
 * J39: the sync rows of 更多 reach HomeActivity, which syncs with the server stand-in; while not activated
 * HistoryTable reads and writes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static void sync(HomeActivity home, String expected) {
        ShadowToast.reset();
        home.sendBroadcast(new Intent("com.zkstar.action_sync_record").putExtra("toast", true));
        Stub.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void syncMovesNothingWhileNotActivated() throws Exception {
        Subject subject = Stub.bank();
        Database db = MainApplication.getDb();
        int queId = Integer.parseInt(db.get_table("select queId from tQue limit 1").rows.get(0)[0]);
        HistoryTable.instance.answer(db, queId, 3, 0, "A");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        sync(home, "请先登录");

        AccountTest.login("student01", "123456");
        sync(home, "做题记录同步完成");
        assertFalse(MainApplication.getInstance().getConfig().contains("syncIndex_" + subject.getId()));
        assertEquals("1", db.get_table("select count(*) from tQueLog").rows.get(0)[0]);
    }
}
