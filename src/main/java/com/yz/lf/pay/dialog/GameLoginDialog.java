/*
 * Drives a phone-and-code form that switches between a login mode and a bind-phone mode, runs a
 * 60-second resend countdown on the code button, and reports every action to one listener.
 * initView reads the stored guest-login state to choose which title block and guest button to
 * show. The link text toggles the mode flag isLogin, and the submit click passes it on so the
 * listener knows which action was meant. SetNotice updates an error line from any thread.
 */
package com.yz.lf.pay.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.yz.lf.pay.R;

public class GameLoginDialog extends Dialog {


    private GameLoginDialog dialog = null;
    /**
     * Compared with 1 in initView; with any other value the guest-specific layout is never chosen.
     */
    private int gameBrush;
    private Context c;
    /**
     * Seconds left on the resend countdown; set back to 60 when it reaches zero.
     */
    private int countDown = 60;
    /**
     * True while the countdown runs, which blocks repeated code requests.
     */
    private boolean isCountDown = false;
    /**
     * True means login mode and false means bind-phone mode; the dialog starts in login mode.
     */
    private boolean isLogin = true;

    public GameLoginDialog(Context context, int gameBrush) {
        super(context, R.style.GameCenterDialog);
        this.c = context;
        this.gameBrush = gameBrush;
        this.dialog = this;
    }

    EditText uPhoneText;
    EditText uAuthCodeText;
    TextView authCodeText;
    TextView tipMsg;
    Button loginBtn;
    TextView gdTipText;

    /**
     * Copied into the phone field when the views are built, so it must be set before the first
     * show to take effect.
     */
    String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_center_login);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    void initView() {
        TextView gcl_title0 = findViewById(R.id.gcl_title0);
        TextView gcl_title = findViewById(R.id.gcl_title);
        gdTipText = findViewById(R.id.gcl_tip_text);

        //绑定账号开始
        SpannableString bindText = new SpannableString("绑定账号");
        bindText.setSpan(new UnderlineSpan(), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        gdTipText.setText(bindText);
        SharedPreferences sp = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        String openId = sp.getString("yz_user_openid", "");
        boolean yk = sp.getBoolean("yz_user_yk_login", false);
        ViewGroup gcl_title_group = findViewById(R.id.gcl_title_group);
        gcl_title_group.setVisibility(View.VISIBLE);
        gcl_title.setVisibility(View.GONE);
        // The single title shows, and the guest button is hidden, only when the stored guest flag
        // is true, a stored id exists and gameBrush is 1; otherwise the title group and guest
        // button stay visible.
        if (yk && !TextUtils.isEmpty(openId) && gameBrush == 1) {
            gcl_title_group.setVisibility(View.GONE);
            gcl_title.setVisibility(View.VISIBLE);
            findViewById(R.id.gc_login_yk).setVisibility(View.GONE);
        }

        loginBtn = findViewById(R.id.gc_login_btn);
        uPhoneText = findViewById(R.id.gc_login_phone);
        uAuthCodeText = findViewById(R.id.gc_login_authcode);
        authCodeText = findViewById(R.id.get_auth_code);
        tipMsg = findViewById(R.id.gc_login_msg);
        uPhoneText.setText(message);

        gdTipText.setOnClickListener(v -> {
            // Switches the link, both titles and the button label to the other mode, then flips
            // isLogin: the first tap shows the bind labels and sets it false, and a second tap
            // restores the login labels.
            if (isLogin) {
                SpannableString linkText = new SpannableString("手机号登录");
                linkText.setSpan(new UnderlineSpan(), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                gdTipText.setText(linkText);
                gcl_title0.setText("绑定手机号");
                gcl_title.setText("绑定手机号");
                loginBtn.setText("去绑定账号");
            } else {
                SpannableString linkText = new SpannableString("绑定账号");
                linkText.setSpan(new UnderlineSpan(), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                gdTipText.setText(linkText);
                gcl_title0.setText("用户登录");
                gcl_title.setText("用户登录");
                loginBtn.setText("登录/注册");
            }
            isLogin = !isLogin;
        });
        authCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown starts before the listener runs, whatever the request's outcome,
                // and taps made during it are ignored.
                if (onDialogListener != null && !isCountDown) {
                    showCountDown();
                    onDialogListener.onGetAuthCodeButtonClick(dialog,
                            uPhoneText.getText().toString(), uAuthCodeText.getText().toString());
                }
            }
        });
        findViewById(R.id.gc_login_yk).setOnClickListener(v -> {
            if (onDialogListener != null) {
                onDialogListener.onRegisterButtonClick(dialog);
            }
        });
        loginBtn.setOnClickListener(v -> {
            if (onDialogListener != null) {
                // Submits the raw field text plus the current mode flag; nothing is checked here.
                onDialogListener.onSureButtonClick(dialog,
                        uPhoneText.getText().toString(), uAuthCodeText.getText().toString(), isLogin);
            }
        });
    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }

    /**
     * Counts down by calling itself: each call writes the remaining seconds and, while above zero,
     * posts another call one second later after decrementing. Starting from 60 the label reads 60,
     * 59 and so on to 1; at 0 it resets, countDown returns to 60 and isCountDown clears. new
     * Handler() binds to the calling thread's looper, so start it on the UI thread.
     */
    public void showCountDown() {
        authCodeText.setText(countDown + "秒后重试");
        if (countDown > 0) {
            isCountDown = true;
            new Handler().postDelayed(() -> {
                countDown--;
                showCountDown();
            }, 1000);
        } else {
            authCodeText.setText("短信验证码");
            countDown = 60;
            isCountDown = false;
        }
    }

    private void refreshView() {
        if (!message.equals("")) {

        }
    }

    public GameLoginDialog setMessage(String text) {
        message = text;
        return this.dialog;
    }

    public void SetNotice(String notice) {
        // The context must be an Activity, and tipMsg exists only after onCreate, so call this
        // after the dialog has been shown.
        Activity activity = (Activity) c;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tipMsg.setVisibility(View.VISIBLE);
                // A null or empty notice hides the line; any other text shows it.
                if (TextUtils.isEmpty(notice)) {
                    tipMsg.setVisibility(View.GONE);
                }
                tipMsg.setText(notice);
            }
        });
    }

    public interface OnDialogListener {
        void onGetAuthCodeButtonClick(Dialog dialog, String phoneNum, String authCode);

        void onSureButtonClick(Dialog dialog, String phoneNum, String authCode, boolean isLogin);

        void onRegisterButtonClick(Dialog dialog);
    }

    public OnDialogListener onDialogListener;

    public GameLoginDialog setOnDialogListener(OnDialogListener listener) {
        this.onDialogListener = listener;
        return this.dialog;
    }

}
