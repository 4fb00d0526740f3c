/*
 * Covers the first-run consent dialog on the splash screen, the two documents it links to, the
 * agree/disagree mode of the document screen, the home menu and More rows, and the demo screen.
 * Robolectric records activity starts without running them, so each test reads the recorded intent
 * with getNextStartedActivity and, where the next screen matters, builds it from that intent.
 * Consent is kept in MainApplication, and the splash skips the dialog once hasAgreeGdpr is true,
 * which one test relies on within its own body.
 */
package com.zl.ksassist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.ksassist.activity.DemoActivity;
import com.zl.ksassist.activity.SplashActivity;
import com.zl.ksassist.activity.datarecovery.DataRecoveryActivity;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.more.HelpActivity;
import com.zl.ksassist.activity.more.PrivacyActivity;
import com.zl.ksassist.activity.set.SetActivity;
import com.zl.ksassist.activity.subject.SubjectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1 consent, J2 the two documents, J3 the home screen and its More rows, J40 the demo screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SplashActivity splash() {
        // setup() runs create, start and resume, after which a first start shows the consent
        // dialog.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static void positive(AlertDialog dialog) {
        // Idling the main looper lets posted toasts, dismissals and activity starts happen before
        // the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void consentNeedsBothBoxesThenGoesHome() {
        SplashActivity activity = splash();
        AlertDialog dialog = (AlertDialog) Screen.dialog();
        positive(dialog);
        // With no box ticked the toast names the user agreement and the dialog stays open.
        assertEquals("请查看并同意用户协议", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.checkGdpr)).setChecked(true);
        positive(dialog);
        // With only the agreement ticked, the privacy policy is now the one asked for.
        assertEquals("请查看并同意隐私政策", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.checkGdprPrivacy)).setChecked(true);
        positive(dialog);
        // Only with both boxes ticked does the dialog close and consent get stored.
        assertFalse(dialog.isShowing());
        assertTrue(MainApplication.getInstance().hasAgreeGdpr());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // MainActivity in turn starts HomeActivity on its own.
        assertEquals(HomeActivity.class.getName(), shadowOf(mainActivity).getNextStartedActivity().getComponent().getClassName());

        // The next start goes straight on.
        SplashActivity again = splash();
        // Consent is stored by now, so this second splash starts MainActivity straight away and
        // finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void declineClosesWithoutConsent() {
        SplashActivity activity = splash();
        ((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button must finish the splash and leave consent false.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(MainApplication.getInstance().hasAgreeGdpr());
    }

    @Test
    public void documentsOpenFromTheDialog() {
        SplashActivity activity = splash();
        // While the dialog shows, Screen.top returns its window, so the link text is searched
        // inside the dialog.
        Screen.tap(Screen.top(activity), "《用户服务协议》");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PrivacyActivity agreement = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        assertEquals("用户服务协议", ((TextView) agreement.findViewById(R.id.tv_title)).getText().toString());
        // The body must equal the privacy1 string resource exactly.
        assertEquals(agreement.getString(R.string.privacy1), ((TextView) agreement.findViewById(R.id.tvPrivacy)).getText().toString());

        // The dialog is still showing, so the second link is tapped from the same splash.
        Screen.tap(Screen.top(activity), "《隐私政策》");
        PrivacyActivity policy = Robolectric.buildActivity(PrivacyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Spanned text = (Spanned) ((TextView) policy.findViewById(R.id.tvPrivacy)).getText();
        // Exactly two StyleSpans are expected, the first bold; the start of the first and end of
        // the second are fixed character offsets, so any edit to the policy text that shifts them
        // fails here.
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(2, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals(1469, text.getSpanStart(spans[0]));
        assertEquals(1678, text.getSpanEnd(spans[1]));
    }

    @Test
    public void agreeModeReturnsTheChoice() {
        ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class,
                new Intent().putExtra("agreeMode", true)).setup();
        PrivacyActivity activity = controller.get();
        assertEquals("用户服务协议及隐私政策", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        Screen.tap(activity.getWindow().getDecorView(), "同意");
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("agree", false));
        // Agreeing from this screen also stores consent in the application.
        assertTrue(MainApplication.getInstance().hasAgreeGdpr());

        PrivacyActivity reject = Robolectric.buildActivity(PrivacyActivity.class, new Intent().putExtra("agreeMode", true)).setup().get();
        Screen.tap(reject.getWindow().getDecorView(), "不同意");
        // Looking up with a default of true means the check passes only if the extra is present
        // and false.
        assertFalse(shadowOf(reject).getResultIntent().getBooleanExtra("agree", true));
    }

    @Test
    public void homeMenuOpensTheOtherScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The menu is an AlertDialog list; the loop picks 使用帮助 by its text, so reordering the menu
        // entries does not break the test.
        home.findViewById(R.id.ibtn_menu).performClick();
        AlertDialog menu = (AlertDialog) Screen.dialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if ("使用帮助".equals(menu.getListView().getAdapter().getItem(i))) {
                shadowOf(menu.getListView()).performItemClick(i);
            }
        }
        assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreRowsOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Tapping 更多 shows the More list; each row is then tapped and the started screen checked,
        // with the row label as the failure message.
        Screen.tap(home.getWindow().getDecorView(), "更多");
        ListView rows = home.findViewById(R.id.lv_more);
        String[][] opens = {{"选择科目", SubjectActivity.class.getName()}, {"阅读设置", SetActivity.class.getName()},
                {"下载管理", DownloadActivity.class.getName()}, {"数据修复", DataRecoveryActivity.class.getName()},
                {"隐私政策", PrivacyActivity.class.getName()}, {"用户协议", PrivacyActivity.class.getName()}};
        for (String[] row : opens) {
            Screen.tapRow(rows, row[0]);
            // getNextStartedActivity removes the recorded intent, so each round sees only the
            // start from its own tap.
            assertEquals(row[0], row[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void demoScreenShowsItsMessage() {
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        // Only this message text is checked, not the rest of the screen.
        assertTrue(Screen.texts(demo.getWindow().getDecorView()).contains("测试程序异常终止"));
    }
}
