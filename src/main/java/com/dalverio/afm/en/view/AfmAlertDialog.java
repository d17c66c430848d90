/*
 * Shows a modal alert with a title, a message and an OK button, plus a cancel button when a cancel
 * action is given. The constructors store the texts and the listeners, and onCreate later inflates
 * the layout, copies the texts into it and attaches the listeners. Any listener that is not
 * supplied falls back to a shared default that only dismisses the dialog. The cancel listener
 * decides the layout: without one, only OK is shown and the close icon acts like OK.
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
import com.melvidex.sunlib.view.BasicTextView;

public class AfmAlertDialog extends Dialog {
	
	/*
	*************************************************************************************************
	변수 정의
	*************************************************************************************************
	*/	
	private String mTitle;
	/**
	 * Title and message are copied into the views only in onCreate, so a setMessage call shows up
	 * only if it comes before the dialog is first shown.
	 */
	private String mMessage;
	
	private BasicTextView 	mTextTitle;
	private BasicTextView 	mTextMessage;
	
	private ImageButton		mBtnClose;	
	private BasicButton 	mBtnOk;
	private BasicButton 	mBtnCancel;
	
	private int				mTextAlign = Gravity.CENTER;
	
	private View.OnClickListener mOkClickListener;
	/**
	 * Stays null unless the five-argument constructor is used, and that null is what onCreate
	 * checks to choose the one-button layout.
	 */
	private View.OnClickListener mCancelClickListener;
	
	/**
	 * Default action for any button whose listener was not supplied: it only dismisses. A caller's
	 * listener replaces it, so the dialog then closes only if that listener closes it.
	 */
	private View.OnClickListener mEmptyClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			hideDialog();			
		}
	};
	
	/*
	*************************************************************************************************
	생성자 정의
	*************************************************************************************************
	*/
	
	public AfmAlertDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// Title and message stay null here, and with no cancel listener the dialog shows only the
		// OK button.
		mOkClickListener = mEmptyClickListener;
	}
	
	public AfmAlertDialog(Context context, String title, String message, View.OnClickListener onConfirmClick)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mTitle = title;
		this.mMessage = message;
		if(onConfirmClick != null)
			mOkClickListener = onConfirmClick;
		else
			mOkClickListener = mEmptyClickListener;
	}
	

	public AfmAlertDialog(Context context, String title, String message, View.OnClickListener onConfirmClick, View.OnClickListener onCancelClick)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mTitle = title;
		this.mMessage = message;
		
		if(onConfirmClick != null)
			mOkClickListener = onConfirmClick;
		else
			mOkClickListener = mEmptyClickListener;
		
		if(onCancelClick != null)
			mCancelClickListener = onCancelClick;
		else
			mCancelClickListener = mEmptyClickListener;
	}
	
	/*
	*************************************************************************************************
	기능 메소드 정의
	*************************************************************************************************
	*/
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window attributes, dimming what lies behind the dialog
        // to half.
        WindowManager.LayoutParams	lpWindow	= new WindowManager.LayoutParams();
        lpWindow.flags 			= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount 		= 0.5f;
        getWindow().setAttributes( lpWindow );
        
        setContentView(R.layout.layout_custom_dialog);
        
        mTextTitle      = (BasicTextView)      findViewById(R.id.text_alert_title);
        mTextMessage      = (BasicTextView)  findViewById(R.id.text_alert_message);
        
        mBtnClose		= (ImageButton)findViewById(R.id.btn_alert_close);
        mBtnOk         	= (BasicButton)  findViewById(R.id.btn_alert_ok);
        mBtnCancel      = (BasicButton)  findViewById(R.id.btn_alert_cancel);
        
        mTextTitle.setText(mTitle);
        mTextMessage.setText(mMessage);
        mTextMessage.setGravity(mTextAlign);
        
        // With no cancel listener, the cancel button is removed and the close icon runs the OK
        // action. Otherwise the close icon runs the cancel action, so closing counts as
        // cancelling.
        if(mCancelClickListener == null)
        {
        	mBtnCancel.setVisibility(View.GONE);
        	mBtnClose.setOnClickListener(mOkClickListener);
        	mBtnOk.setOnClickListener(mOkClickListener);
        }
        else
        {
        	mBtnCancel.setVisibility(View.VISIBLE);
        	mBtnClose.setOnClickListener(mCancelClickListener);
        	mBtnOk.setOnClickListener(mOkClickListener);
        	mBtnCancel.setOnClickListener(mCancelClickListener);
	        
        }
        
	}
	
	//Gravity of the message text, applied when the dialog is created.
	public void SetAlign(int align)
	{
		mTextAlign = align;
	}
	
	private void hideDialog()
	{
		this.dismiss();
	}
	
	public void setMessage(String strMessage)
	{
		mMessage = strMessage;
	}

}
