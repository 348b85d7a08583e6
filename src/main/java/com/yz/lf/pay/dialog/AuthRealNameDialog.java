/*
 * Shows a non-cancelable dialog with two text fields and confirm and cancel buttons, and hands the
 * typed text to a listener the caller supplies. The caller sets it up through the chainable
 * setMessage and setOnAuthRealNameListener, then calls show. onCreate inflates the layout and
 * wires the buttons, and show then copies any stored message into the message view. Button clicks
 * do nothing while no listener is set.
 */
package com.yz.lf.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.yz.lf.pay.R;

public class AuthRealNameDialog extends Dialog {

	/**
	 * Holds this instance so the anonymous click listeners and the chainable setters can pass or
	 * return the dialog itself.
	 */
	private AuthRealNameDialog dialog = null;

	public AuthRealNameDialog(Context context) {
		super(context, R.style.GameCenterDialog);
		this.dialog = this;
	}

	EditText uNameEdText;
	EditText uidEdText;
	TextView dialogMessage;
	Button sureButton;
	Button cancelButton;

	String message = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_center_auth_realname);
		// Neither back nor outside touches close the dialog, so closing happens only when the
		// listener handles a button click.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		initView();
	}

	void initView() {
		uNameEdText = findViewById(R.id.userName);
		uidEdText = findViewById(R.id.userID);
		dialogMessage = findViewById(R.id.message);
		cancelButton = findViewById(R.id.cancelBtn);
		sureButton = findViewById(R.id.sureBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onAuthRealNameListener != null) {
					onAuthRealNameListener.onCancelButonClick(dialog);
				}
			}
		});

		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onAuthRealNameListener != null) {
					// Reads both fields at click time and passes the raw strings, with no trimming
					// or checks.
					onAuthRealNameListener.onSureButtonClick(dialog,
							uNameEdText.getText().toString(), uidEdText.getText().toString());
				}
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// Runs after super.show because show builds the dialog through onCreate the first time, so
		// the views exist by this point.
		refreshView();
	}

	private void refreshView() {
		// An empty message keeps whatever text the layout defines.
		if (!message.equals("")) {
			dialogMessage.setText(message);
		}
	}

	public AuthRealNameDialog setMessage(String text) {
		// Only stores the text, which reaches the screen on the next call to show.
		message = text;
		return this.dialog;
	}

	public interface OnAuthRealNameListener {
		/**
		 * 点击确定按钮
		 * 
		 * @param dialog
		 */
		public void onSureButtonClick(Dialog dialog,String uname, String uid);

		/**
		 * 点击取消按钮
		 * 
		 * @param dialog
		 */
		public void onCancelButonClick(Dialog dialog);
	}

	public OnAuthRealNameListener onAuthRealNameListener;

	public AuthRealNameDialog setOnAuthRealNameListener(OnAuthRealNameListener listener) {
		this.onAuthRealNameListener = listener;
		return this.dialog;
	}
}
