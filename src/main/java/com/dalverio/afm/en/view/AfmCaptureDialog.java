/*
 * Shows a stored capture image in a dimmed modal with a close icon and an OK button, and both
 * buttons only dismiss it. The constructor calls setData, which loads the bitmap from external
 * storage at once, before any view exists. show() lets the base class create the views on first
 * display and then calls updateUI to put the loaded bitmap into the image view. setData can be
 * called again later to load a new image for the next show.
 */
package com.dalverio.afm.en.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalverio.afm.en.R;
import com.melvidex.sunlib.Util.GellaryUtil;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.io.File;

public class AfmCaptureDialog extends Dialog implements View.OnClickListener {
	
	/*
	*********************************************************************************
	변수 정의	
	*********************************************************************************
	 */
	
	private Context				mContext;
	
	private BasicTextView 		mTextTitle;
	private ImageButton			mBtnClose;
	private BasicButton			mBtnOk;
	private ImageView			mImageCapture;
	
	private int					mDataId;
	/**
	 * File name relative to the AFM folder in external storage.
	 */
	private String				mDataCapturePath;
	
	/**
	 * Loaded when setData runs, not when the dialog is shown.
	 */
	private Bitmap				mBitmapPicture;
	
	
	/*
	 ********************************************************************************
	 * Dialog Life-Cycle Methods
	 ********************************************************************************
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams	lpWindow	= new WindowManager.LayoutParams();
        lpWindow.flags 			= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount 		= 0.5f;
        getWindow().setAttributes( lpWindow );
        
        setContentView(R.layout.layout_capture_dialog);
        
        mBtnClose = (ImageButton)findViewById(R.id.btn_alert_close);
        mBtnClose.setOnClickListener(this);
        
        mBtnOk = (BasicButton)findViewById(R.id.btn_alert_ok);
        mBtnOk.setOnClickListener(this);
        
        mTextTitle = (BasicTextView)findViewById(R.id.text_alert_title);
        
        mImageCapture = (ImageView)findViewById(R.id.image_alert_capture_image);
	}
	
	public AfmCaptureDialog(Context context, int dataId, String capturePath) {
		
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		// Must be set before setData, which needs the context to load the bitmap.
		mContext = context;
		
		setData(dataId, capturePath);
		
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
				dismiss();
			}
			break;
			case R.id.btn_alert_ok:
			{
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
		// super.show() runs onCreate on the first display, so the image view exists before
		// updateUI uses it.
		super.show();
		
		updateUI();
	}
	
	/*
	 *********************************************************************************
	 * Declare Methods
	 *********************************************************************************
	*/
	
	public void setData(int dataId, String capturePath)
	{
		mDataId = dataId;
		mDataCapturePath = capturePath;
		
		// Cleared first so that a null or empty path leaves no bitmap from an earlier call.
		mBitmapPicture = null;
		
		if(mDataCapturePath != null && !mDataCapturePath.isEmpty())
		{
			// For a path of "a.jpg" this builds the file <external storage>/AFM/a.jpg.
			Uri pictureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
					+ "/AFM/", mDataCapturePath));
			
			mBitmapPicture = GellaryUtil.getBitmapToUri(mContext, pictureUri);
		}
	}
	
	private void updateUI()
	{
		// With no bitmap, the image view keeps whatever the layout or an earlier show put there.
		if(mBitmapPicture != null)
			mImageCapture.setImageBitmap(mBitmapPicture);
	}
}
