/*
 * Asks for a value to bind, shows a tip with its last sentence in red, and forwards the "bind now"
 * and "later" clicks to a listener. SetNotice lets code on any thread show or hide an error line
 * under the input. The dialog never closes itself; the listener receives the dialog and decides.
 */
package com.yz.lf.pay.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.yz.lf.pay.R;

public class GameBindDialog extends Dialog {


    private GameBindDialog dialog = null;
    private Context context;
    private EditText bindNum;
    private TextView errorTips;

    public GameBindDialog(Context context, int gameBrush) {
        super(context, R.style.GameCenterDialog);
        // The context must be an Activity, because SetNotice casts it in order to post work to the
        // UI thread.
        this.context = context;
        this.dialog = this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_center_bind);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        errorTips = findViewById(R.id.gc_bind_tips);
        bindNum = findViewById(R.id.gc_bind_num);

        TextView gb = findViewById(R.id.gcb_text_tip);
        SpannableString tipText = new SpannableString("把小说客户端中的账号绑定到独立客户端里。双端数据同步。同步后独立客户端数据会被覆盖，请谨慎操作！");
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        // Indices 27 to 48, end exclusive, cover the final sentence of the tip, which ends at
        // index 48; if the text changes, these must be recomputed or setSpan throws when 48
        // exceeds the length.
        tipText.setSpan(redSpan, 27, 48, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        gb.setText(tipText);


        findViewById(R.id.gc_bind_now).setOnClickListener(v -> {
            if (onListener != null) {
                // Passes the raw field text; nothing here checks its format.
                onListener.onBindButtonClick(this, bindNum.getText().toString());
            }
        });
        findViewById(R.id.gc_bind_after).setOnClickListener(v -> {
            if (onListener != null) {
                onListener.onCancelButtonClick(this);
            }
        });
    }

    public void SetNotice(String notice) {
        Activity activity = (Activity) context;
        // Posts to the UI thread so callers on other threads can update the view; errorTips is
        // assigned in onCreate, so call this only after the dialog has been shown.
        activity.runOnUiThread(() -> {
            errorTips.setVisibility(View.VISIBLE);
            // A null or empty notice hides the line; any other text makes it visible with that
            // text.
            if (TextUtils.isEmpty(notice)) {
                errorTips.setVisibility(View.GONE);
            }
            errorTips.setText(notice);
        });
    }

    public interface OnDialogListener {

        void onBindButtonClick(Dialog dialog, String phoneNum);

        void onCancelButtonClick(Dialog dialog);
    }

    public OnDialogListener onListener;

    public GameBindDialog setOnDialogListener(OnDialogListener listener) {
        this.onListener = listener;
        return this.dialog;
    }

}
