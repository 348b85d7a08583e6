/*
 * Checks GameActivity's first screen: on launch the login background is visible, the bridge is
 * registered and the login dialog is showing. The WebView client lets game-site pages load in
 * place and overrides navigation to other sites.
 */
package com.yz.lf.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yz.lf.gamecenter.activity.GameActivity;
import com.yz.lf.pay.dialog.GameLoginDialog;

import org.junit.Test;

public class GameActivityStartTest extends GameTestBase {
    @Test
    public void startShowsBackgroundLoginDialogAndBridge() {
        GameActivity activity = launch(GameActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_game_login_bg).getVisibility());
        assertNotNull(bridge(activity));
        assertTrue(dialog(GameLoginDialog.class).isShowing());
    }

    @Test
    public void webViewStaysOnGameSite() {
        WebView webView = webView(launch(GameActivity.class));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // False means the WebView loads the URL itself; the added query shows that matching is not
        // limited to the exact GAME_URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, BuildConfig.GAME_URL + "?page=2"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
    }
}
