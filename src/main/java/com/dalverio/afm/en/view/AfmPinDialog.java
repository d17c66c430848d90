/*
 * Asks for a pairing PIN in a centred, content-sized modal with pair, cancel and close buttons.
 * The caller supplies the pair and cancel actions, and both cancel and close run the same one. The
 * caller's pair action can read the entry with getInputPinNumber, and setError shows the error
 * line and clears the field for a retry.
 */
package com.dalverio.afm.en.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.dalverio.afm.en.R;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;
import com.melvidex.sunlib.view.BasicTextView;

public class AfmPinDialog extends Dialog {

	private BasicEditText mEditPinNumber;
	private BasicTextView mTextPinError;
	/**
	 * Used as is on the buttons, so the dialog dismisses itself only if these listeners do it.
	 */
	private View.OnClickListener mPairListener;
	private View.OnClickListener mCancelListener;
	private Context mContext;

	public AfmPinDialog(Context context, View.OnClickListener pairListener, View.OnClickListener cancelOnclick) 
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mPairListener = pairListener;
		mCancelListener = cancelOnclick;

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The content is set before the window attributes here, and the window is sized to its
		// content and centred.
		setContentView(R.layout.layout_pin_dialog);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.3f;
		lpWindow.gravity = Gravity.CENTER;
		lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes( lpWindow );

		mEditPinNumber = (BasicEditText) findViewById(R.id.edittext_alert_pin);
		mTextPinError = (BasicTextView) findViewById(R.id.text_alert_pin_error);
		// 페어링 버튼 설정
		BasicButton btnPair = (BasicButton) findViewById(R.id.btn_alert_pair_ok);
		btnPair.setOnClickListener(mPairListener);

		// 취소 버튼 설정
		BasicButton btnCancel = (BasicButton) findViewById(R.id.btn_alert_pair_cancel);
		btnCancel.setOnClickListener(mCancelListener);

		ImageButton btnClose = (ImageButton) findViewById(R.id.btn_alert_close);
		btnClose.setOnClickListener(mCancelListener);

	}

	/**
	 * Works only after the dialog has been shown, because the field is found in onCreate.
	 */
	public String getInputPinNumber()
	{
		return mEditPinNumber.getText().toString();
	}

	public void setError(boolean error)
	{
		// Shows the error text and empties the field so the user can type the PIN again.
		mTextPinError.setVisibility(View.VISIBLE);
		mEditPinNumber.setText("");
	}

}
