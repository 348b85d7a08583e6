/*
 * Tests the account screens GameActivity shows: phone login with SMS codes, guest registration,
 * adding a phone to a guest, binding an existing account, returning players, an unreachable
 * server, the back key and logout. The tests check dialog texts and the preferences file
 * com.yz.lf.gamecenter, reading the keys yz_user_openid, yz_user_token and yz_user_phone_num. Some
 * tests seed yz_user_openid before launch, which makes the activity open on the greeting instead
 * of the login dialog.
 */
package com.yz.lf.gamecenter;

import static com.yz.lf.pay.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.yz.lf.gamecenter.activity.GameActivity;
import com.yz.lf.pay.YiZhiSDK;
import com.yz.lf.pay.dialog.GameBindDialog;
import com.yz.lf.pay.dialog.GameBindSuccessDialog;
import com.yz.lf.pay.dialog.GameLoginDialog;
import com.yz.lf.pay.dialog.GameRegisterDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginFlowTest extends GameTestBase {
    /**
     * Mode 0 is MODE_PRIVATE; values written here before launch are what the activity treats as a
     * stored account.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.yz.lf.gamecenter", 0);
    }

    /**
     * The get-code button shows its 60-second countdown right after the click. A wrong code keeps
     * the dialog open with an error text, and after the right code the bridge returns a
     * 36-character hex-and-dash open id.
     */
    @Test
    public void phoneLoginShowsWrongCodeErrorThenLoadsGameWithOpenId() {
        GameActivity activity = launch(GameActivity.class);
        GameLoginDialog login = dialog(GameLoginDialog.class);
        type(login, gc_login_phone, PHONE);
        click(login, get_auth_code);
        assertEquals("60秒后重试", text(login, get_auth_code));
        await(() -> server.smsCode(PHONE) != null);
        type(login, gc_login_authcode, "wrong");
        click(login, gc_login_btn);
        await(() -> text(login, gc_login_msg).equals("验证码错误"));
        assertTrue(login.isShowing());

        type(login, gc_login_authcode, server.smsCode(PHONE));
        click(login, gc_login_btn);
        GameRegisterDialog greeting = dialog(GameRegisterDialog.class);
        assertEquals("玩家 " + PHONE + " 登录成功", text(greeting, message));
        click(greeting, register_btn);
        awaitGame(activity);
        assertTrue(bridge(activity).getAuthCodeForOpenapi("", "", "").matches("[0-9a-f-]{36}"));
    }

    /**
     * The guest greeting shows the first 10 characters of the stored open id and recommends
     * binding; after that, real-name checks report code -1 until a phone is bound.
     */
    @Test
    public void guestRegistrationEntersGame() {
        GameActivity activity = launch(GameActivity.class);
        click(dialog(GameLoginDialog.class), gc_login_yk);
        GameRegisterDialog greeting = dialog(GameRegisterDialog.class);
        assertEquals("绑定账号 (强烈推荐)", text(greeting, register_login));
        assertEquals("玩家 " + prefs().getString("yz_user_openid", "").substring(0, 10) + " 登录成功",
                text(greeting, message));
        click(greeting, register_btn);
        awaitGame(activity);
        bridge(activity).checkAuthRealName("onAuth");
        assertEquals("code: -1 message: 请先绑定手机号。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * From the guest greeting, binding reopens login without the guest button and with a title
     * shown; after phone login the stored open id is still the guest's.
     */
    @Test
    public void guestAddingPhoneKeepsTouristAccount() {
        launch(GameActivity.class);
        click(dialog(GameLoginDialog.class), gc_login_yk);
        GameRegisterDialog greeting = dialog(GameRegisterDialog.class);
        String tourist = prefs().getString("yz_user_openid", "");
        click(greeting, register_login);
        GameLoginDialog login = dialog(GameLoginDialog.class);
        assertEquals(View.GONE, login.findViewById(gc_login_yk).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(gcl_title).getVisibility());
        assertEquals("玩家 " + PHONE + " 登录成功", text(phoneLogin(), message));
        assertEquals(tourist, prefs().getString("yz_user_openid", ""));
    }

    /**
     * An open id the server does not know still produces the greeting, but confirming it leads
     * back to the login dialog.
     */
    @Test
    public void unknownStoredAccountIsSentBackToLogin() {
        prefs().edit().putString("yz_user_openid", "unknown").commit();
        launch(GameActivity.class);
        GameRegisterDialog greeting = dialog(GameRegisterDialog.class);
        click(greeting, register_btn);
        assertTrue(dialog(GameLoginDialog.class).isShowing());
    }

    /**
     * gcl_tip_text switches login into bind mode, which changes the button text, and submitting
     * the code then opens the bind dialog instead of the greeting.
     */
    private GameBindDialog bindDialog() {
        GameLoginDialog login = dialog(GameLoginDialog.class);
        click(login, gcl_tip_text);
        assertEquals("去绑定账号", text(login, gc_login_btn));
        submitCode(login);
        return dialog(GameBindDialog.class);
    }

    /**
     * An unknown target shows a refusal and keeps the dialog open. A server-created account closes
     * it, becomes the stored open id and opens a success dialog whose button loads the game.
     */
    @Test
    public void bindAccountShowsRefusalThenBindsAndLoadsGame() {
        String center = server.newAccount();
        GameActivity activity = launch(GameActivity.class);
        GameBindDialog bind = bindDialog();
        type(bind, gc_bind_num, "nobody");
        click(bind, gc_bind_now);
        await(() -> text(bind, gc_bind_tips).equals("绑定账号不存在"));
        assertTrue(bind.isShowing());

        type(bind, gc_bind_num, center);
        click(bind, gc_bind_now);
        GameBindSuccessDialog success = dialog(GameBindSuccessDialog.class);
        assertFalse(bind.isShowing());
        assertEquals(center, prefs().getString("yz_user_openid", ""));
        click(success, gc_bind_now);
        awaitGame(activity);
    }

    @Test
    public void bindLaterGoesBackToGreeting() {
        launch(GameActivity.class);
        GameBindDialog bind = bindDialog();
        click(bind, gc_bind_after);
        assertFalse(bind.isShowing());
        dialog(GameRegisterDialog.class);
    }

    /**
     * A seeded known account skips login; the greeting offers to switch account, which closes it
     * and reopens login.
     */
    @Test
    public void returningPlayerSeesGreetingAndCanSwitchAccount() {
        prefs().edit().putString("yz_user_openid", server.newAccount()).commit();
        launch(GameActivity.class);
        GameRegisterDialog greeting = dialog(GameRegisterDialog.class);
        assertEquals("切换账号", text(greeting, register_login));
        click(greeting, register_login);
        assertFalse(greeting.isShowing());
        assertTrue(dialog(GameLoginDialog.class).isShowing());
    }

    /**
     * With the server stopped, confirming the greeting shows a maintenance alert, and its positive
     * button finishes the activity; finishing is polled because it may follow later main-looper
     * work.
     */
    @Test
    public void unreachablePlatformShowsMaintenanceDialogThatClosesScreen() {
        prefs().edit().putString("yz_user_openid", server.newAccount()).commit();
        server.stop();
        GameActivity activity = launch(GameActivity.class);
        click(dialog(GameRegisterDialog.class), register_btn);
        AlertDialog maintenance = dialog(AlertDialog.class);
        assertEquals("服务器维护中，请稍后重试。", text(maintenance, android.R.id.message));
        maintenance.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
    }

    /**
     * The two presses come one right after the other: the first only toasts and the second
     * finishes.
     */
    @Test
    public void backKeyToastsThenSecondPressCloses() {
        GameActivity activity = launch(GameActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出APP", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    /**
     * After loginOut the phone and token are stored as empty strings (the default x would reveal a
     * missing key), and pay is refused at once with the init toast.
     */
    @Test
    public void loginOutClearsPhoneAndTokenAndEndsSession() {
        GameActivity activity = launch(GameActivity.class);
        phoneLogin();
        assertFalse(prefs().getString("yz_user_token", "").isEmpty());
        YiZhiSDK.getInstance().loginOut();
        assertEquals("", prefs().getString("yz_user_phone_num", "x"));
        assertEquals("", prefs().getString("yz_user_token", "x"));
        bridge(activity).pay("600", "金币", "prop1", "ch1", "alipay", "onPaid", "onError");
        assertEquals("请先调用init方法初始SDK。", ShadowToast.getTextOfLatestToast());
    }
}
