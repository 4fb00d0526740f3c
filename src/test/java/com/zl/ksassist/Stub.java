package com.zl.ksassist;

import android.content.Intent;

import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.util.FileUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers for the stand-in server: start it, wait for the app's network work, install a bank.
 */
public final class Stub {
    private Stub() {
    }

    /** Starts the server; also lays the app's file root anew (FileUtil makes it once per class load). */
    public static void server() {
        FileUtil.rootFile().mkdirs();
        StubServer.start();
    }

    /** Runs the main looper (where network callbacks arrive) until the condition holds; 30 s at most. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Chooses 护士执业资格 (as SubjectActivity saves a tapped subject) and downloads its bank the way the home
     * screen's download dialog does; returns when the bank is installed.
     */
    public static Subject bank() {
        server();
        Subject subject = new Subject();
        subject.setId("1101");
        subject.setName("护士执业资格");
        subject.setDownlink("https://api.service.example/tiku/install_hushi_zige.zip");
        subject.setIsNewDb(true);
        MainApplication.getInstance().saveCurrentSubject(subject);
        DownloadLogic.newInstance().download(subject.getName(), subject.getDownlink().replace("install_", "installnew_"), true);
        await(Stub::downloaded);
        return subject;
    }

    /** A download has ended: DownloadLogic tells the home screen last, after unzipping and altering the bank. */
    public static boolean downloaded() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (HomeActivity.class.getName().equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
