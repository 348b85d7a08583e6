/*
 * Shows a one-button message dialog that cannot be cancelled and reports the button press to an
 * optional listener. Text passed to setMessage is stored and copied into the view each time show
 * runs, after onCreate has inflated the layout.
 */
package com.yz.lf.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.yz.lf.pay.R;

public class AuthSuccessDialog extends Dialog {

	private AuthSuccessDialog dialog = null ;
	
	public AuthSuccessDialog(Context context) {
		super(context, R.style.GameCenterDialog);
		this.dialog = this ;
	}
	
	TextView dialogMessage ;
	Button sureButton ;
	
	String message = "" ;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_center_common_dialog);
        setCanceledOnTouchOutside(false);
        // Back and outside touches are both disabled, so closing the dialog is left to the
        // listener.
        setCancelable(false) ;
        initView() ;
    }

	void initView() {
		 dialogMessage = findViewById(R.id.message);
		 sureButton = findViewById(R.id.sureBtn);
		 sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the button does nothing and the dialog stays open.
				if(onAuthSuccessListener != null) {
					onAuthSuccessListener.onSureButtonClick(dialog);
				}
			}
		});
	}
	
	@Override
	public void show() {
		super.show();
		refreshView() ;
	}
	
	private void refreshView() {
		// An empty message leaves the layout's default text in place, and a new message only
		// appears on the next show.
		if(!message.equals("")){
			dialogMessage.setText(message);
		}
	}
	
	public AuthSuccessDialog setMessage(String text){
		message = text ;
		return this.dialog ;
	}
	
	public interface OnAuthSuccessListener{
		/**
		 * 点击确定按钮
		 * @param dialog
		 */
		public void onSureButtonClick(Dialog dialog) ;
	}
	
	public OnAuthSuccessListener onAuthSuccessListener ;
	
	public AuthSuccessDialog setOnAuthSuccessListener(OnAuthSuccessListener listener){
		this.onAuthSuccessListener = listener ;
		return this.dialog ;
	}
}
