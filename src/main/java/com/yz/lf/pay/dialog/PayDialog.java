/*
 * Offers a choice between two payment methods, shows the amount to pay, and reports the chosen
 * method or a cancel to the listener. setAmount stores a whole number in hundredths, and show
 * formats it into the message once the layout exists.
 */
package com.yz.lf.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yz.lf.pay.R;
import com.yz.lf.pay.utils.PayInfo;

import java.util.Formatter;

public class PayDialog extends Dialog {

	private PayDialog dialog = null;

	public PayDialog(Context context) {
		super(context, R.style.GameCenterDialog);
		this.dialog = this;
	}

	TextView dialogMessage;

	int amount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_center_choice_pay);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		initView();
	}

	void initView() {
		dialogMessage = findViewById(R.id.message);
		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Call setOnDialogListener before the user can press a button, because all three
				// handlers call the listener directly.
				onDialogListener.onCancelButtonClick(dialog);
			}
		});
		findViewById(R.id.payAliBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDialogListener.onPayButtonClick(dialog, PayInfo.ALIPAY);
			}
		});
		findViewById(R.id.payWxBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDialogListener.onPayButtonClick(dialog, PayInfo.WXPAY);
			}
		});
	}

	@Override
	public void show() {
		super.show();
		refreshView();
	}

	private void refreshView() {
		// An amount of zero leaves the layout's default text.
		if (amount != 0) {
			// Divides by 100 and prints two decimals, so 1999 shows as 19.99 and 5 as 0.05.
			float money = (float) amount / 100;
			String result = new Formatter().format("%.2f", money).toString();
			dialogMessage.setText("支付金额：" + result + "元");
		}
	}

	public PayDialog setAmount(int _amount) {
		// Only stored; it reaches the screen on the next call to show.
		amount = _amount;
		return this.dialog;
	}

	public interface OnDialogListener {
		/**
		 * 点击支付按钮
		 * 
		 * @param dialog
		 */
		void onPayButtonClick(Dialog dialog, PayInfo payType);

		/**
		 * 取消支付
		 * 
		 * @param dialog
		 */
		void onCancelButtonClick(Dialog dialog);
	}

	public OnDialogListener onDialogListener;

	public PayDialog setOnDialogListener(OnDialogListener listener) {
		onDialogListener = listener;
		return dialog;
	}
}
