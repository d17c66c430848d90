/*
 * Lets the user edit a message and preview an image before sharing them, with the title chosen by
 * the share type. The constructor stores the type, message and bitmap, and for the Twitter type
 * creates a TwitterShare whose completion callback shows a toast. onCreate fills the title, the
 * editable message and the preview. OK hands the edited text and the bitmap to TwitterShare, while
 * close and cancel only dismiss.
 */
package com.dalverio.afm.en.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalverio.afm.en.R;
import com.melvidex.sunlib.share.TwitterShare;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;
import com.melvidex.sunlib.view.BasicTextView;

public class AfmShareDialog extends Dialog implements View.OnClickListener {
	
	/*
	****************************************************************************
	변수 정의
	****************************************************************************
	*/
	
	public static final int SHARE_TYPE_FACEBOOK		= 0x0001;
	/**
	 * Only these two values are recognised. Any other type keeps the layout's title, and pressing
	 * OK does nothing.
	 */
	public static final int SHARE_TYPE_TWITTER		= 0x0002;
	
	private int mShareType;
	private String mMessage;
	
	/**
	 * Null unless the share type is Twitter, and onShareMessage touches it only for that type.
	 */
	private TwitterShare mTwitter;
	
	private Activity mActivity;
	
	private Bitmap mBitmap;
	
	private BasicTextView 	mTextTitle;
	private BasicEditText 	mEditMessage;
	private ImageView		mImageCapture;

	/*
	********************************************************************************
	생성자 정의
	********************************************************************************
	*/
	
	public AfmShareDialog(Activity activity, int shareType, String message, Bitmap bitmap) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		
		mActivity = activity;
		mShareType = shareType;
		mMessage = message;
		mBitmap = bitmap;
		
		//Only Twitter sharing needs a share object here.
		if(mShareType == SHARE_TYPE_TWITTER)
			onCreateTwitter();
		
	}


	/*
	********************************************************************************
	Dialog 생애 주기 메서드 구현
	********************************************************************************
	*/


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams	lpWindow	= new WindowManager.LayoutParams();
        lpWindow.flags 			= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount 		= 0.5f;
        getWindow().setAttributes( lpWindow );
        
        setContentView(R.layout.layout_share_dialog);
        
        mTextTitle = (BasicTextView)findViewById(R.id.text_alert_title);
        mEditMessage = (BasicEditText)findViewById(R.id.edittext_alert_message);
        
        mImageCapture = (ImageView)findViewById(R.id.image_alert_capture);
        
        //버튼 설정
        ImageButton btnClose = (ImageButton)findViewById(R.id.btn_alert_close);
        btnClose.setOnClickListener(this);
        
        BasicButton btnOk = (BasicButton)findViewById(R.id.btn_alert_edit_ok);
        btnOk.setOnClickListener(this);
        
        BasicButton btnCancel = (BasicButton)findViewById(R.id.btn_alert_edit_cancel);
        btnCancel.setOnClickListener(this);
        
        //데이터 업데이트
        if(mShareType == SHARE_TYPE_FACEBOOK) mTextTitle.setText(mActivity.getString(R.string.test_result_share_dialog_title_facebook));
        else if(mShareType == SHARE_TYPE_TWITTER) mTextTitle.setText(mActivity.getString(R.string.test_result_share_dialog_title_twitter));
        mEditMessage.setText(mMessage);
        // The same bitmap is shown here and later passed to the upload.
        mImageCapture.setImageBitmap(mBitmap);
        
        
	}
	
	
	

	/*
	********************************************************************************
	OnClickListener 구현
	********************************************************************************
	*/
	
	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
			case R.id.btn_alert_close:
			{
				dismiss();
			}
			break;
			case R.id.btn_alert_edit_ok:
			{
				// OK does not dismiss the dialog, so it stays open while and after the upload
				// runs.
				onShareMessage();
			}
			break;
			case R.id.btn_alert_edit_cancel:
			{
				dismiss();
			}
			break;
		}
	}
	/*
	********************************************************************************
	기능 메서드 구현
	********************************************************************************
	*/

	private void onCreateTwitter()
	{
		//트위터 공유 리스너 정의
		TwitterShare.TwitterShareListener listener = new TwitterShare.TwitterShareListener() {
			
			@Override
			public void onShareComplete() {
				
	    		// Runs when TwitterShare reports completion and confirms the upload with a short
	    		// toast.
	    		Toast.makeText(mActivity, 
	    				mActivity.getResources().getString(R.string.test_result_share_photo_success), Toast.LENGTH_SHORT).show();
			}
		};
		
		//트위터 공유 객체 생성
		mTwitter = new TwitterShare(mActivity, listener);
	}
	
	private void onShareMessage()
	{
		//Only Twitter sharing is performed.
		String strContent = mEditMessage.getText().toString();
		// The upload sends the text as edited in the dialog, not the message passed to the
		// constructor.
		if(mShareType == SHARE_TYPE_TWITTER)
			mTwitter.UploadPhoto(strContent, mBitmap);
	}
	
}
