/*
 * Drives the purchase and activation screens of an unactivated bank under Robolectric and checks
 * that none of the three paths unlocks it. validateBuy reaches ValidateBuyActivity through the
 * refused menu row, and buy continues from there through the product list and PayWayActivity.
 * Robolectric does not launch started activities, so buy builds PayWayActivity from the captured
 * intent and hands its result back to ProductActivity with receiveResult. Every test ends with
 * MainApplication's tikuValidate() still at 1, the value the refusal test pairs with
 * QuestionTable.tikuValidate() being false.
 */
package com.zl.ksassist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zl.ksassist.activity.PayWayActivity;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.regist.BuyActivity;
import com.zl.ksassist.activity.regist.ButTipActivity;
import com.zl.ksassist.activity.regist.ProductActivity;
import com.zl.ksassist.activity.regist.ValidateBuyActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.alipay.Keys;
import com.zl.ksassist.db.QuestionTable;
import com.zl.ksassist.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import static com.zl.ksassist.AccountTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J34 activation refused, J35 Alipay and J36 WeChat pay ending unpaid: from the screen the "not activated" gates open.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /** Logged in with a chosen subject: 更多 → 模拟考试设置 is refused and opens ValidateBuyActivity. */
    private static ValidateBuyActivity validateBuy() {
        // The returned subject is kept only for its id, which the wait at the end of this helper
        // needs.
        Subject subject = Stub.bank();
        // Logging in matters: with no userId the same gate gives a different, trial-mode toast, as
        // ReviewTest's grid test shows.
        AccountTest.login("student01", "123456");
        HomeActivity home = SyncTest.more();
        // Item positions are zero-based, so 1 is the second row; reordering the menu would make
        // this hit another gate.
        shadowOf((ListView) home.findViewById(R.id.lv_more)).performItemClick(1);
        assertEquals("您尚未激活题库，无法使用此功能！", ShadowToast.getTextOfLatestToast());
        ValidateBuyActivity activity = next(home, ValidateBuyActivity.class);
        // The "tiku_<id>" config entry appears asynchronously, so callers that read config or
        // screen state right away would race with it without this wait.
        Stub.await(() -> MainApplication.getInstance().getConfig().contains("tiku_" + subject.getId()));
        return activity;
    }

    /** ValidateBuyActivity → 购买 → the first product → PayWayActivity → the chosen way, handed back to ProductActivity. */
    private static ProductActivity buy(String way) {
        ValidateBuyActivity validate = validateBuy();
        Screen.tap(validate.getWindow().getDecorView(), "购买");
        ProductActivity product = next(validate, ProductActivity.class);
        shadowOf((ListView) product.findViewById(R.id.lv_product)).performItemClick(0);
        // The intent ProductActivity started for a result is captured so the same intent can build
        // PayWayActivity and later be matched by receiveResult.
        ShadowActivity.IntentForResult forResult = shadowOf(product).getNextStartedActivityForResult();
        PayWayActivity payWay = Robolectric.buildActivity(PayWayActivity.class, forResult.intent).setup().get();
        Screen.tap(payWay.getWindow().getDecorView(), way);
        // PayWayActivity's result code and intent are read after the tap and delivered by hand,
        // standing in for the round trip the framework would do on a device.
        shadowOf(product).receiveResult(forResult.intent, shadowOf(payWay).getResultCode(), shadowOf(payWay).getResultIntent());
        return product;
    }

    @Test
    public void activationCodeIsRefusedAndTrialStays() {
        ValidateBuyActivity activity = validateBuy();
        TextView state = activity.findViewById(R.id.tv_state);
        // Shows the trial state before the code is tried, so the later checks prove the refused
        // code changed nothing.
        assertEquals("您尚未激活题库，只能试用5题", state.getText().toString());
        ((EditText) activity.findViewById(R.id.et_code)).setText("ABCD-1234");
        // Taps the activate button and waits until the refusal text shows, since the check
        // finishes asynchronously.
        AccountTest.tapAndWait(activity, R.id.btn_activate, "激活码无效或已被使用");
        // Three separate views of activation are checked, because an app-level value, a table
        // check and a per-code auth could each change on their own.
        assertEquals(1, MainApplication.getInstance().tikuValidate());
        assertFalse(QuestionTable.tikuValidate());
        assertEquals("N", MainApplication.getInstance().getYatiAuth("1101"));

        // The price link on the same screen opens the buy tip, whose text must equal the buy_tip
        // string resource exactly.
        Screen.tap(activity.getWindow().getDecorView(), "产品价格");
        ButTipActivity tip = next(activity, ButTipActivity.class);
        assertEquals(tip.getString(R.string.buy_tip), ((TextView) tip.findViewById(R.id.tv_tip)).getText().toString());
    }

    @Test
    public void alipayOrderEndsUnpaid() throws Exception {
        // The order is signed with the merchant key as Rsa reads it: PKCS#8, which the JDK's own RSA provider takes.
        KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(Keys.PRIVATE())));
        ProductActivity product = buy("支付宝支付");
        BuyActivity buy = next(product, BuyActivity.class);
        // The subject name and the amounts 30 and 50 must all appear among the screen's texts; the
        // order is not checked.
        assertTrue(Screen.texts(buy.getWindow().getDecorView()).containsAll(Arrays.asList("当前科目：护士执业资格", "30", "50")));
        buy.findViewById(R.id.btn_buy).performClick();
        // ProgressDialog extends AlertDialog, so the second condition stops a loading dialog from
        // being taken for the confirmation.
        Stub.await(() -> Screen.dialog() instanceof AlertDialog && !(Screen.dialog() instanceof ProgressDialog));
        AlertDialog confirm = (AlertDialog) Screen.dialog();
        // The 30 yuan in the confirmation matches the first listed amount, the product tapped in
        // buy.
        assertTrue(Screen.texts(confirm.getWindow().getDecorView()).contains("您将要购买的科目为：护士执业资格，您需要支付的金额为：30元。是否确认支付？"));
        // The SDK refuses calls within 3 s of boot as repeats; a device has been up longer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Clearing earlier toasts makes the next wait react only to the toast that follows the
        // confirm click.
        ShadowToast.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the payment result code as a raw string; the bank stays at 1 afterwards.
        assertEquals("4000", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainApplication.getInstance().tikuValidate());
    }

    /** What WeChat sends back to the app's WXPayEntryActivity after a payment. */
    private static WXPayEntryActivity wechatAnswers(int errCode) {
        // Only errCode and transaction are filled; the transaction is "T" plus the code, so an
        // ERR_OK response carries "T0".
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.transaction = "T" + errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.zl.ksassist";
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send starts an activity on the application context; Robolectric records that intent
        // instead of launching it.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        // The recorded intent is taken back and used to build WXPayEntryActivity just as the SDK
        // would deliver it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }

    @Test
    public void wechatPayEndsUnpaidAndShowsEachResult() {
        ProductActivity product = buy("微信支付");
        // No WeChat package is installed in the test environment, so the payment cannot start and
        // this toast appears.
        Stub.await(() -> "无法打开微信支付，请确认已安装微信！".equals(ShadowToast.getTextOfLatestToast()));

        // shown[i] is the text expected for codes[i]; both arrays must keep the same order and
        // length.
        String[] shown = {"支付成功", "用户取消支付", "支付失败"};
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM};
        for (int i = 0; i < codes.length; i++) {
            WXPayEntryActivity result = wechatAnswers(codes[i]);
            assertEquals(shown[i], ((TextView) result.findViewById(R.id.text_result)).getText().toString());
            // Finishing each result screen keeps the next built instance from sharing a window
            // with the last.
            result.finish();
        }
        // Success came first and cancel and failure followed, so "T0" still being stored shows
        // that only the success response writes wxTransaction.
        assertEquals("T0", MainApplication.getInstance().getConfig().getString("wxTransaction", ""));
        // The success broadcast makes ProductActivity ask the licence stand-in again and close.
        ShadowLooper.idleMainLooper();
        // The product screen closes only after the main looper has run the queued broadcast.
        assertTrue(product.isFinishing());
        assertEquals(1, MainApplication.getInstance().tikuValidate());
    }
}
