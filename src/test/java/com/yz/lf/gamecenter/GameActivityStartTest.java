package com.yz.lf.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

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
}
