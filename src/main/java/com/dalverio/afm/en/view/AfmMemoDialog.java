/*
 * Edits a memo for one record in a dimmed modal with a text field, OK, cancel and a close icon.
 * The constructor stores the record id, the memo text and an optional listener. Each show() puts
 * the stored memo into the field, focuses it and opens the soft keyboard. OK copies the field's
 * text back into the stored memo and passes the id and that text to the listener. Every button
 * hides the keyboard before dismissing.
 */
package com.dalverio.afm.en.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.dalverio.afm.en.R;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;

public class AfmMemoDialog extends Dialog 
implements View.OnClickListener {
	
	/*
	*********************************************************************************
	변수 정의	
	*********************************************************************************
	 */
	
	private Context				mContext;
	
	private ImageButton			mBtnClose;
	private BasicEditText		mEditTextMemo;
	private BasicButton			mBtnEditOk;
	private BasicButton			mBtnEditCancel;
	
	private int					mDataId;
	/**
	 * Replaced only when OK is pressed, so after cancel or close a later show restores the last
	 * confirmed text.
	 */
	private String				mDataMemo;
	
	private boolean				mEditMode = false;
	
	private OnMemoEditListener	mEditListener;
	
	/*
	 ********************************************************************************
	 * Declare Life-Cycle Methods
	 ********************************************************************************
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams	lpWindow	= new WindowManager.LayoutParams();
        lpWindow.flags 			= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Lighter dimming than the other dialogs here, 0.3 instead of 0.5.
        lpWindow.dimAmount 		= 0.3f;
        getWindow().setAttributes( lpWindow );
        
        setContentView(R.layout.layout_memo_dialog);
        
        mBtnClose = (ImageButton)findViewById(R.id.btn_alert_close);
        
        mBtnClose.setOnClickListener(this);
        
        mEditTextMemo = (BasicEditText)findViewById(R.id.edittext_alert_message);
        
        mBtnEditOk = (BasicButton)findViewById(R.id.btn_alert_edit_ok);
        mBtnEditOk.setOnClickListener(this);
        
        mBtnEditCancel = (BasicButton)findViewById(R.id.btn_alert_edit_cancel);
        mBtnEditCancel.setOnClickListener(this);
        
	}
	
	
	public AfmMemoDialog(Context context, int dataId, String memo, OnMemoEditListener editListener) 
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mDataId = dataId;
		mDataMemo = memo;
		// The listener may be null, in which case OK only stores the text locally.
		mEditListener = editListener;
	}
	
	
	/*
	 *********************************************************************************
	* Class Override methods
	*********************************************************************************
	*/
	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
			case R.id.btn_alert_close:
			{
				//키보드 제거
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard was opened by updateUI, so each close path hides it before
				// dismissing to keep it from staying on screen.
				imm.hideSoftInputFromWindow(mEditTextMemo.getWindowToken(), 0);
							
				dismiss();
			}
			break;
			case R.id.btn_alert_edit_ok:
			{
				//데이터 변경
				mDataMemo = mEditTextMemo.getText().toString();
				//동기화 요청
				requestEditMemo();
				
				//키보드 제거
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditTextMemo.getWindowToken(), 0);
				
				dismiss();
			}
			break;
			case R.id.btn_alert_edit_cancel:
			{	
				//키보드 제거
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditTextMemo.getWindowToken(), 0);
				
				dismiss();
			}
			break;
		}
	}
	
	/*
	 ********************************************************************************
	 * Override Dialog Methods
	 ********************************************************************************
	*/
	
	@Override
	public void show() {
		super.show();
		
		// The views exist only after super.show() has run onCreate, so updateUI must come after
		// it.
		updateUI();
	}
	
	@Override
	public void dismiss() {
			
		super.dismiss();
	}
	
	/*
	 *********************************************************************************
	 * Declare Methods
	 *********************************************************************************
	*/
	
	
	private void updateUI()
	{
		mEditTextMemo.setText(mDataMemo);
		
		//키보드 보이기
		mEditTextMemo.requestFocus();
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles the keyboard rather than just showing it; each button hides it again on
		// close, so the next show's toggle opens it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void requestEditMemo()
	{
		if(mEditListener != null)
		{
			// Reports the id given at construction with the edited text, which may be empty.
			mEditListener.onEditMemo(mDataId, mDataMemo);
		}
	}
	
	/*
	 ******************************************************************************
	 * 외부사용 인터페이스 정의
	 ******************************************************************************
	 */
	
	public interface OnMemoEditListener
	{
		void onEditMemo(int dataId, String memo);
	}
}
