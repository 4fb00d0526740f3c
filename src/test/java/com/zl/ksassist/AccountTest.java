/*
 * Robolectric tests of account flows: registering once consent is ticked, logging in, editing the
 * nickname and password, and RegistActivity's input checks. The static helpers type into fields,
 * tap and wait for an expected toast, follow the next started activity and open home-menu entries;
 * login and regist are built from them. registerLogInAndChangeAccount is one ordered story in
 * which each step relies on the account and screens the step before left behind.
 */
package com.zl.ksassist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.regist.LoginActivity;
import com.zl.ksassist.activity.regist.ModifyInfoActivity;
import com.zl.ksassist.activity.regist.ModifyPasswordActivity;
import com.zl.ksassist.activity.regist.RegistActivity;
import com.zl.ksassist.activity.set.SetFourActivity;
import com.zl.ksassist.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J33: register (after ticking consent), log in, change info and password on the sign-in stand-in; the rules RegistActivity checks.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the button and waits until the toast {@code expected} shows. */
    static void tapAndWait(Activity a, int button, String expected) {
        // Clearing first means a matching toast left over from an earlier tap cannot satisfy the
        // wait.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        Stub.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the last started activity is cls; the new screen is then built from that
        // same intent, so it sees the caller's extras.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the home screen's title-bar menu and taps an entry. */
    static HomeActivity menu(String entry) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ibtn_menu).performClick();
        AlertDialog menu = (AlertDialog) Screen.dialog();
        // Every entry whose label equals entry exactly is clicked.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (entry.equals(menu.getListView().getAdapter().getItem(i))) {
                shadowOf(menu.getListView()).performItemClick(i);
            }
        }
        return home;
    }

    /** Logs in through the home menu's 登录 screen. */
    static void login(String account, String password) {
        LoginActivity login = next(menu("登录"), LoginActivity.class);
        type(login, R.id.et_username, account);
        type(login, R.id.et_password, password);
        tapAndWait(login, R.id.btn_login, "登录成功");
    }

    private static RegistActivity regist(String account, String password, String phone) {
        LoginActivity login = next(menu("登录"), LoginActivity.class);
        Screen.tap(login.getWindow().getDecorView(), "免费注册");
        // Tapping 免费注册 must close the login screen as it opens registration.
        assertTrue(login.isFinishing());
        RegistActivity regist = next(login, RegistActivity.class);
        type(regist, R.id.et_username, account);
        type(regist, R.id.et_nickname, "李同学");
        type(regist, R.id.et_password, password);
        type(regist, R.id.et_confirm_password, password);
        type(regist, R.id.et_phone, phone);
        type(regist, R.id.et_qq, "20002");
        return regist;
    }

    @Test
    public void registerLogInAndChangeAccount() throws Exception {
        Stub.server();
        RegistActivity regist = regist("newuser33", "abc123", "13900000033");
        // Replaces regist's nickname with one containing &, which the edit screen must later show
        // back unchanged.
        type(regist, R.id.et_nickname, "小李&小王");
        // Consent not ticked: refused before sending (the stand-in still has the account free below).
        tapAndWait(regist, R.id.btn_submit, "请阅读并同意《用户协议》和《隐私政策》！");
        assertNull(Screen.dialog());
        Screen.tap(regist.getWindow().getDecorView(), "我已阅读并同意");
        tapAndWait(regist, R.id.btn_submit, "注册成功，您的账号为newuser33");
        assertEquals(HomeActivity.class.getName(), shadowOf(regist).getNextStartedActivity().getComponent().getClassName());
        // Registration stores the name and password in user.txt as a JSON array but does not log
        // in.
        assertEquals("[{\"userName\":\"newuser33\",\"password\":\"abc123\"}]",
                new String(Files.readAllBytes(FileUtil.getFileByName("user.txt").toPath()), "UTF-8"));
        assertFalse(MainApplication.isLogin());

        // student01 is an existing account, so this registration must fail and open no screen.
        RegistActivity taken = regist("student01", "abc123", "13900000034");
        Screen.tap(taken.getWindow().getDecorView(), "我已阅读并同意");
        tapAndWait(taken, R.id.btn_submit, "注册失败，您注册的账号已存在");
        assertNull(shadowOf(taken).getNextStartedActivity());

        LoginActivity login = next(menu("登录"), LoginActivity.class);
        // The login screen comes up with the newly registered name already filled in.
        assertEquals("newuser33", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        type(login, R.id.et_password, "wrong1");
        tapAndWait(login, R.id.btn_login, "账号或密码错误");
        assertFalse(MainApplication.isLogin());
        type(login, R.id.et_password, "abc123");
        tapAndWait(login, R.id.btn_login, "登录成功");
        assertTrue(MainApplication.isLogin());
        // After login the stored user id consists only of digits.
        assertTrue(MainApplication.getInstance().getFUserid().matches("\\d+"));

        SetFourActivity set = next(menu("账户设置"), SetFourActivity.class);
        Screen.tap(set.getWindow().getDecorView(), "修改资料");
        ModifyInfoActivity info = next(set, ModifyInfoActivity.class);
        // The edit screen shows the registration nickname, & included.
        assertEquals("小李&小王", ((EditText) info.findViewById(R.id.et_nickname)).getText().toString());
        type(info, R.id.et_nickname, "李四&王五");
        tapAndWait(info, R.id.btn_submit, "资料修改成功");
        assertEquals("李四&王五", MainApplication.getInstance().getConfig().getString("nickname", ""));

        Screen.tap(set.getWindow().getDecorView(), "修改密码");
        ModifyPasswordActivity password = next(set, ModifyPasswordActivity.class);
        type(password, R.id.et_old_password, "abc123");
        type(password, R.id.et_password, "xyz789");
        type(password, R.id.et_confirm_password, "xyz789");
        tapAndWait(password, R.id.btn_submit, "密码修改成功");
        // Logging in with the new password confirms that the change took effect.
        login("newuser33", "xyz789");
    }

    @Test
    public void registrationRulesAreCheckedBeforeSending() {
        // Each row gives user name, password, confirmation, phone and the expected toast; each row
        // breaks one field of an otherwise valid set, so only one rule fails.
        String[][] cases = {
                {"", "abc123", "abc123", "13900000001", "用户名不能为空！"},
                {"new_user1", "abc123", "abc123", "13900000001", "用户名只允许出现数字，英文，中文！"},
                {"abc12", "abc123", "abc123", "13900000001", "用户名最少为6位！"},
                {"newuser1", "", "", "13900000001", "密码不能为空！"},
                {"newuser1", "abc123", "abc124", "13900000001", "密码输入不一致，请重新输入密码！"},
                {"newuser1", "abc123", "abc123", "", "手机号码不能为空！"},
                {"newuser1", "abc123", "abc123", "1390000000", "手机号码格式错误！"},
        };
        for (String[] c : cases) {
            // A fresh screen per row keeps values from earlier rows out of the fields.
            RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
            type(regist, R.id.et_username, c[0]);
            type(regist, R.id.et_nickname, "李同学");
            type(regist, R.id.et_password, c[1]);
            type(regist, R.id.et_confirm_password, c[2]);
            type(regist, R.id.et_phone, c[3]);
            Screen.tap(regist.getWindow().getDecorView(), "注册");
            // Arrays.toString(c) names the failing row in the assertion message.
            assertEquals(Arrays.toString(c), c[4], ShadowToast.getTextOfLatestToast());
            assertNull(Screen.dialog());
        }
        // Only the user name is typed, and the password is empty too, yet the nickname message is
        // expected, so the nickname rule is checked before the password rule.
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(regist, R.id.et_username, "newuser1");
        Screen.tap(regist.getWindow().getDecorView(), "注册");
        assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());
    }
}
