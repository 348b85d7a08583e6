package com.yz.lf.gamecenter;

import android.view.View;

import com.yz.lf.gamecenter.activity.GameActivity;
import com.yz.lf.pay.dialog.GameLoginDialog;

import org.junit.Test;

/**
 * The app's start under Robolectric, its host here: mvn -B test -Dtest=StartApp.
 * Launches GameActivity against the platform stand-in and prints what the screen shows.
 */
public class StartApp extends GameTestBase {
    @Test
    public void start() {
        GameActivity activity = launch(GameActivity.class);
        GameLoginDialog login = dialog(GameLoginDialog.class);
        System.out.println("GameActivity started, platform stand-in on 127.0.0.1:" + server.port());
        System.out.println("login background shown: "
                + (activity.findViewById(R.id.activity_game_login_bg).getVisibility() == View.VISIBLE));
        System.out.println("bridge nativeObj: " + bridge(activity));
        System.out.println("dialog: " + text(login, com.yz.lf.pay.R.id.gcl_title0) + " ["
                + text(login, com.yz.lf.pay.R.id.gc_login_btn) + "] [" + text(login, com.yz.lf.pay.R.id.gc_login_yk) + "]");
    }
}
