/*
 * Robolectric tests that drive the JavaScript bridge registered on the game WebView as nativeObj.
 * They check what the bridge hands back: javascript: URLs loaded into the WebView, toasts, dialogs
 * and started activities. Each test relies on GameTestBase for the platform server, a reset SDK
 * singleton and the launch, dialog and click helpers, and some tests log in first through the
 * phone flow. Payment tests steer the Alipay and IPayNow classes with their static answer methods,
 * which GameTestBase's teardown restores, and they stop the server to exercise the network-failure
 * path.
 */
package com.yz.lf.gamecenter;

import static com.yz.lf.pay.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.yz.lf.gamecenter.activity.GameActivity;
import com.yz.lf.gamecenter.activity.JavascriptAction;
import com.yz.lf.gamecenter.activity.TGameActivity;
import com.yz.lf.pay.YiZhiSDK;
import com.yz.lf.pay.dialog.AuthRealNameDialog;
import com.yz.lf.pay.dialog.AuthSuccessDialog;
import com.yz.lf.pay.dialog.GameRegisterDialog;
import com.yz.lf.pay.dialog.PayDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends GameTestBase {
    /**
     * An 18-character ID ending in X that the tests treat as accepted, while the same digits
     * ending in 1 are refused.
     */
    private static final String VALID_ID = "11010519491231002X";

    /**
     * Polls because toasts caused by background requests appear only after the main looper has run
     * their posted callbacks.
     */
    private static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A refused ID keeps the dialog open. After success the named callback is invoked with no
     * arguments, and a second check skips the dialog and calls back straight away.
     */
    @Test
    public void realNameCheckVerifiesOnceThenCallsBackDirectly() {
        GameActivity activity = loggedIn();
        bridge(activity).checkAuthRealName("onAuth");
        AuthRealNameDialog auth = dialog(AuthRealNameDialog.class);
        type(auth, userName, "张三");
        type(auth, userID, "110105194912310021");
        click(auth, sureBtn);
        awaitToast("实名认证失败，请检测姓名与身份证号码。");
        assertTrue(auth.isShowing());

        type(auth, userID, VALID_ID);
        click(auth, sureBtn);
        click(dialog(AuthSuccessDialog.class), sureBtn);
        assertFalse(auth.isShowing());
        assertEquals("javascript:onAuth()", lastUrl(activity));
        awaitToast("实名认证成功");

        bridge(activity).checkAuthRealName("again");
        await(() -> "javascript:again()".equals(lastUrl(activity)));
    }

    /**
     * Before any login the bridge reports code -1 with the init message; once logged in,
     * cancelling the real-name dialog produces a cancel toast instead.
     */
    @Test
    public void realNameCancelAndBeforeLoginAreReported() {
        GameActivity activity = launch(GameActivity.class);
        bridge(activity).checkAuthRealName("onAuth");
        awaitToast("code: -1 message: 请先调用init方法初始SDK。");

        click(phoneLogin(), register_btn);
        bridge(activity).checkAuthRealName("onAuth");
        click(dialog(AuthRealNameDialog.class), cancelBtn);
        awaitToast("用户取消了实名认证");
    }

    /**
     * Each bridge dialog passes its outcome to the named JavaScript function: the name dialog
     * passes a JSON object with uname and uid, and the pay dialog passes the channel name quoted.
     * The amount is in hundredths, so 1999 is shown as 19.99.
     */
    @Test
    public void bridgeDialogsHandResultsToCallbacks() {
        GameActivity activity = launch(GameActivity.class);
        JavascriptAction bridge = bridge(activity);
        bridge.initAuthRealNameDialog("onName");
        AuthRealNameDialog auth = dialog(AuthRealNameDialog.class);
        type(auth, userName, "张三");
        type(auth, userID, VALID_ID);
        click(auth, sureBtn);
        String url = lastUrl(activity);
        assertTrue(url, url.startsWith("javascript:onName({") && url.contains("\"uname\":\"张三\"")
                && url.contains("\"uid\":\"" + VALID_ID + "\""));

        bridge.initGCAuthRealSuccessDialog();
        AuthSuccessDialog success = dialog(AuthSuccessDialog.class);
        click(success, sureBtn);
        assertFalse(success.isShowing());

        bridge.initGCPayDialog("1999", "onChannel");
        PayDialog pay = dialog(PayDialog.class);
        assertEquals("支付金额：19.99元", text(pay, message));
        click(pay, payWxBtn);
        assertEquals("javascript:onChannel('wxpay')", lastUrl(activity));
    }

    /**
     * Calls pay with fixed product fields and waits for both the callback URL and the toast. The
     * tests expect onError(ch1), which echoes the channel argument, for amount 0 and for a stopped
     * server, and the order number otherwise.
     */
    private void pay(GameActivity activity, String amount, String channel, String expectedUrl, String expectedToast) {
        bridge(activity).pay(amount, "金币", "prop1", "ch1", channel, "onPaid", "onError");
        await(() -> expectedUrl.equals(lastUrl(activity)));
        awaitToast(expectedToast);
    }

    /**
     * Order numbers count up only for created orders: amount 0 makes none, the first 600 order
     * becomes ZFB1 and fails under the default 6001 answer, and the next becomes ZFB2 and succeeds
     * after answer("9000").
     */
    @Test
    public void alipayReportsUnpaidThenPaidAndIsRefusedBeforeLogin() {
        GameActivity activity = launch(GameActivity.class);
        bridge(activity).pay("600", "金币", "prop1", "ch1", "alipay", "onPaid", "onError");
        awaitToast("请先调用init方法初始SDK。");

        click(phoneLogin(), register_btn);
        pay(activity, "0", "alipay", "javascript:onError(ch1)", "支付失败");
        pay(activity, "600", "alipay", "javascript:onError(ZFB1)", "支付失败");
        PayTask.answer("9000");
        pay(activity, "600", "alipay", "javascript:onPaid(ZFB2)", "支付成功");
        server.stop();
        pay(activity, "600", "alipay", "javascript:onError(ch1)", "支付失败");
    }

    /**
     * Response codes map to toasts as traced here: 02 means cancelled, 00 success, 01 failure and
     * 09 unknown, and only 00 reaches onPaid. Destroying the activity must also dismiss an open
     * loading dialog.
     */
    @Test
    public void wxpayReportsEachPluginOutcomeAndClosingReleasesPlugin() {
        GameActivity activity = loggedIn();
        pay(activity, "0", "wxpay", "javascript:onError(ch1)", "支付失败");
        pay(activity, "600", "wxpay", "javascript:onError(WX1)", "支付取消");
        IpaynowPlugin.answer("00", "");
        pay(activity, "600", "wxpay", "javascript:onPaid(WX2)", "支付成功");
        IpaynowPlugin.answer("01", "余额不足");
        pay(activity, "600", "wxpay", "javascript:onError(WX3)", "支付失败");
        IpaynowPlugin.answer("09", "?");
        pay(activity, "600", "wxpay", "javascript:onError(WX4)", "支付状态未知");
        server.stop();
        pay(activity, "600", "wxpay", "javascript:onError(ch1)", "支付失败");

        YiZhiSDK.getInstance().showLoading("支付中");
        ProgressDialog loading = dialog(ProgressDialog.class);
        controller.destroy();
        assertFalse(loading.isShowing());
    }

    /**
     * Without a login and with the server up, the bridge returns GetAuthCodeError; with the server
     * stopped it returns Error, which keeps the two cases apart.
     */
    @Test
    public void authCodeForOpenapi() {
        GameActivity activity = launch(GameActivity.class);
        assertEquals("GetAuthCodeError", bridge(activity).getAuthCodeForOpenapi("", "", ""));
        server.stop();
        assertEquals("Error", bridge(activity).getAuthCodeForOpenapi("", "", ""));
    }

    /**
     * The new screen is a TGameActivity started by intent. Once its greeting is confirmed it loads
     * the URL passed in, and its WebView client returns true for GAME_URL, meaning it handles that
     * navigation itself.
     */
    @Test
    public void runGameByNewWebViewOpensSecondScreenThatLoadsItsUrl() {
        GameActivity activity = loggedIn();
        bridge(activity).runGameByNewWebView("https://h5.example/game2", "0", "", "", "");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TGameActivity.class.getName(), intent.getComponent().getClassName());
        TGameActivity second = Robolectric.buildActivity(TGameActivity.class, intent).setup().get();
        click(dialog(GameRegisterDialog.class), register_btn);
        await(() -> "https://h5.example/game2".equals(lastUrl(second)));
        assertTrue(shadowOf(webView(second)).getWebViewClient().shouldOverrideUrlLoading(webView(second), BuildConfig.GAME_URL));
    }

    @Test
    public void queriesAndActions() {
        GameActivity activity = launch(GameActivity.class);
        JavascriptAction bridge = bridge(activity);
        assertEquals("com.yz.lf.gamecenter", bridge.getAppPackageName());
        assertEquals(BuildConfig.VERSION_CODE, bridge.getAppVersionId());
        assertTrue(bridge.getScreenSize().matches("[1-9]\\d*,[1-9]\\d*"));
        assertFalse(bridge.checkAppInstalled(""));
        assertFalse(bridge.checkAppInstalled("com.not.installed"));
        assertTrue(bridge.checkAppInstalled("com.yz.lf.gamecenter"));

        bridge.startApp("com.yz.lf.gamecenter");
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        bridge.startAppUseScheme("weixin://dl/business");
        Intent scheme = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, scheme.getAction());
        assertEquals("weixin://dl/business", scheme.getDataString());
        // checkActivities(true) makes startActivity throw for intents no activity resolves, so the
        // nohandler line passes only if startAppUseScheme absorbs that failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.startAppUseScheme("nohandler://open");

        bridge.toast("你好");
        awaitToast("你好");
        bridge.closeCurrentWebView();
        assertTrue(activity.isFinishing());
    }
}
