/*
 * Base for the Robolectric tests. Before each test it starts a PlatformServer as proxy and clears
 * YiZhiSDK's static mInstance by reflection, so no SDK state carries over between tests. After
 * each test it stops the server and resets the Alipay and IPayNow answers to not paid and
 * cancelled. The helpers launch activities, poll conditions while running the main looper, find
 * the newest showing dialog of a type, and fill or click its views. The login helpers chain these
 * helpers: phoneLogin submits an SMS code and returns the greeting, and loggedIn continues until
 * the game loads.
 */
package com.yz.lf.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.yz.lf.gamecenter.activity.GameActivity;
import com.yz.lf.gamecenter.activity.JavascriptAction;
import com.yz.lf.pay.YiZhiSDK;
import com.yz.lf.pay.dialog.GameLoginDialog;
import com.yz.lf.pay.dialog.GameRegisterDialog;
import com.yz.lf.stubs.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the platform stand-in and a fresh SDK for each test; finds, fills and clicks views. TLS is
 * the JDK's own, as Conscrypt's EC parameters stop it from starting.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class GameTestBase {
    protected static final String PHONE = "13800138000";
    protected PlatformServer server;
    protected ActivityController<? extends Activity> controller;

    @Before
    public void startServer() throws Exception {
        server = new PlatformServer().useAsProxy();
        // The singleton field is private and static, so reflection opens it and set(null, null)
        // clears it without an object.
        java.lang.reflect.Field instance = YiZhiSDK.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
        // These answers are static and outlive a test, so they are reset here even when a test
        // changed them.
        PayTask.answer(PayTask.NOT_PAID);
        IpaynowPlugin.answer("02", "用户取消支付");
    }

    protected <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> launched = Robolectric.buildActivity(type).setup();
        controller = launched;
        return launched.get();
    }

    protected static void await(BooleanSupplier condition) {
        // The limit is wall-clock time, since background HTTP threads run in real time while the
        // paused main looper advances only when it is idled below.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Running queued main-looper tasks delivers results posted from background threads,
            // such as HttpEngine callbacks, between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the newest showing dialog of that type. */
    protected static <T extends Dialog> T dialog(Class<T> type) {
        Object[] found = new Object[1];
        await(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scans from newest to oldest, stops at the first match and skips dismissed dialogs,
            // so a closed earlier dialog of the same class is never returned.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
                    found[0] = shown.get(i);
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Fails at once if the id is not in this dialog's layout, then drains the main looper so the
     * click's immediate effects are visible on return.
     */
    protected static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static WebView webView(Activity activity) {
        return activity.findViewById(R.id.activity_game_webview);
    }

    protected static JavascriptAction bridge(Activity activity) {
        return (JavascriptAction) shadowOf(webView(activity)).getJavascriptInterface("nativeObj");
    }

    protected static String lastUrl(Activity activity) {
        // Holds the last loadUrl argument, so a javascript: callback replaces the page URL here.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Requests an SMS code for PHONE in the login dialog, then submits it. */
    protected void submitCode(GameLoginDialog login) {
        type(login, com.yz.lf.pay.R.id.gc_login_phone, PHONE);
        click(login, com.yz.lf.pay.R.id.get_auth_code);
        // The code is requested in the background, so this waits until the server has recorded one
        // for PHONE before typing it.
        await(() -> server.smsCode(PHONE) != null);
        type(login, com.yz.lf.pay.R.id.gc_login_authcode, server.smsCode(PHONE));
        click(login, com.yz.lf.pay.R.id.gc_login_btn);
    }

    /** Phone login from the first-run login dialog up to the greeting dialog. */
    protected GameRegisterDialog phoneLogin() {
        submitCode(dialog(GameLoginDialog.class));
        return dialog(GameRegisterDialog.class);
    }

    /** Waits for the game to load with the login background hidden. */
    protected static void awaitGame(GameActivity activity) {
        await(() -> BuildConfig.GAME_URL.equals(lastUrl(activity)));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_game_login_bg).getVisibility());
    }

    /** Phone login up to the loaded game. */
    protected GameActivity loggedIn() {
        GameActivity activity = launch(GameActivity.class);
        click(phoneLogin(), com.yz.lf.pay.R.id.register_btn);
        awaitGame(activity);
        return activity;
    }
}
