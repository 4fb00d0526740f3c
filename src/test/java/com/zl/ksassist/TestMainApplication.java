package com.zl.ksassist;

import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * Robolectric creates this in place of MainApplication for every test (its "Test" + name rule). Work that an
 * earlier test left running (network replies, database threads) would post into this test's main looper: wait
 * for it to end, then drop what it posted, so that each test starts on a quiet app.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            quiet = busy() ? 0 : quiet + 1;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                break;
            }
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        super.onCreate();
    }

    /** An app worker thread (the tree's own threads and the channels' pools) is still running. */
    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getName();
            if ((name.startsWith("Thread-") || name.startsWith("http-") || name.startsWith("download-"))
                    && t.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }
}
