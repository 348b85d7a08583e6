/*
 * Confirms a finished login by greeting the player with a stored phone number or a shortened
 * stored id, beside the same red-highlighted tip as the bind dialog. Both values come from the
 * app's private SharedPreferences file named after the package and are read once in onCreate. One
 * button reports to an optional listener, which handles closing.
 */
package com.yz.lf.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.yz.lf.pay.R;

public class GameBindSuccessDialog extends Dialog {


    private GameBindSuccessDialog dialog = null;
    private Context context;

    public GameBindSuccessDialog(Context context, int gameBrush) {
        super(context, R.style.GameCenterDialog);
        this.context = context;
        this.dialog = this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_center_bind_success);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        TextView gb = findViewById(R.id.gcb_text_tip);
        SpannableString tipText = new SpannableString("把小说客户端中的账号绑定到独立客户端里。双端数据同步。同步后独立客户端数据会被覆盖，请谨慎操作！");
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        // Indices 27 to 48 mark the final sentence, which ends the string at index 48; editing the
        // text means recomputing them.
        tipText.setSpan(redSpan, 27, 48, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        gb.setText(tipText);

        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String phone = sp.getString("yz_user_phone_num", "");
        String openId = sp.getString("yz_user_openid", "");
        if (!TextUtils.isEmpty(openId)) {
            // Keeps at most the first 10 characters: a 28-character id shows only its first 10,
            // and a 6-character id shows whole.
            openId = openId.substring(0, Math.min(10, openId.length()));
        } else {
            // Placeholder used when no id is stored.
            openId = "1234567890";
        }

        String playerName = phone;
        // The phone number is used whenever it is non-empty; the id is only the fallback.
        if (TextUtils.isEmpty(phone)) {
            playerName = openId;
        }
        TextView textView = findViewById(R.id.message);
        textView.setText("玩家 " + playerName + " 登录成功");
        findViewById(R.id.gc_bind_now).setOnClickListener(v -> {
            if (onListener != null) {
                onListener.onSureButtonClick(this);
            }
        });
    }


    public interface OnDialogListener {

        void onSureButtonClick(Dialog dialog);
    }

    public OnDialogListener onListener;

    public GameBindSuccessDialog setOnDialogListener(OnDialogListener listener) {
        this.onListener = listener;
        return this.dialog;
    }

}
