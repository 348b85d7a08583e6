/*
 * Shows a post-login account panel that greets the player and offers a switch-account or bind
 * button, a register button and a bind link. onCreate reads the stored phone, id, guest flag and
 * bind flag once from the app's private SharedPreferences to choose labels and titles. initView
 * then wires the two buttons, and each one forwards to the listener. The listener decides what
 * every click does, including closing the dialog.
 */
package com.yz.lf.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.yz.lf.pay.R;

public class GameRegisterDialog extends Dialog {


    private GameRegisterDialog dialog = null;

    public GameRegisterDialog(Context context) {
        super(context, R.style.GameCenterDialog);
        this.c = context;
        this.dialog = this;
    }

    private Context c;
    private int countDown = 60;
    private boolean isCountDown = false;
    String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_center_register);

        // Opens the preferences file named after the package, the same file the other dialogs
        // read.
        SharedPreferences sp = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);

        TextView bindTip = findViewById(R.id.gcr_tip_text);
        SpannableString bindText = new SpannableString("绑定账号");
        bindText.setSpan(new UnderlineSpan(), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bindTip.setText(bindText);
        bindTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDialogListener != null) {
                    onDialogListener.onBindButtonClick(dialog);
                }
            }
        });

        String phone = sp.getString("yz_user_phone_num", "");
        String ykCode = sp.getString("yz_user_openid", "");
        boolean isYk = sp.getBoolean("yz_user_yk_login", false);
        int isBind = sp.getInt("yz_user_phone_isbind", 0);
        Button login = findViewById(R.id.register_login);
        // Default label, replaced below when the login is a guest login.
        login.setText("切换账号");


        ViewGroup gcr_title_group = findViewById(R.id.gcr_title_group);
        View gcr_title = findViewById(R.id.gcr_title);
        gcr_title_group.setVisibility(View.VISIBLE);
        gcr_title.setVisibility(View.GONE);

        // A guest login switches to the single title and relabels the button to recommend binding.
        if (isYk) {
            gcr_title_group.setVisibility(View.GONE);
            gcr_title.setVisibility(View.VISIBLE);
            login.setText("绑定账号 (强烈推荐)");
        }

        // A bound phone (flag 1) also shows the single title but leaves the label alone, so when
        // both flags hold, the guest label remains.
        if (isBind == 1) {
            gcr_title_group.setVisibility(View.GONE);
            gcr_title.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(ykCode)) {
            // Keeps at most the first 10 characters of the id, or uses a placeholder when none is
            // stored.
            ykCode = ykCode.substring(0, Math.min(10, ykCode.length()));
        } else {
            ykCode = "1234567890";
        }

        String playerName = phone;
        // The phone number is preferred: with an empty phone and a stored 20-character id, the
        // greeting shows that id's first 10 characters.
        if (TextUtils.isEmpty(phone)) {
            playerName = ykCode;
        }
        TextView textView = findViewById(R.id.message);
        textView.setText("玩家 " + playerName + " 登录成功");
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }


    void initView() {
        // This is the button relabeled in onCreate, but whichever label it shows, its click always
        // goes to onLoginButtonClick.
        findViewById(R.id.register_login).setOnClickListener(v -> {
            if (onDialogListener != null) {
                onDialogListener.onLoginButtonClick(dialog);
            }
        });
        findViewById(R.id.register_btn).setOnClickListener(v -> {
            if (onDialogListener != null) {
                // Passes empty strings for both values, since this layout collects no input.
                onDialogListener.onRegisterButtonClick(dialog, "", "");
            }
        });
    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }

    public void showCountDown() {
    }

    private void refreshView() {
        if (!message.equals("")) {

        }
    }

    public GameRegisterDialog setMessage(String text) {
        message = text;
        return this.dialog;
    }

    public void SetNotice(String notice) {

    }

    public interface OnDialogListener {
        void onGetAuthCodeButtonClick(Dialog dialog, String phoneNum, String authCode);

        void onRegisterButtonClick(Dialog dialog, String phoneNum, String authCode);

        void onLoginButtonClick(Dialog dialog);

        void onBindButtonClick(Dialog dialog);
    }

    public OnDialogListener onDialogListener;

    public GameRegisterDialog setOnDialogListener(OnDialogListener listener) {
        this.onDialogListener = listener;
        return this.dialog;
    }
}
