/*
 * Shows a dialog with no title and no cancel, a transparent background and a half-dimmed backdrop,
 * spinning a loading image while it is visible. show() attaches an endless rotation to the image
 * and dismiss() clears it, so each showing starts the spin again. The back key closes nothing; it
 * only calls the OnBackListener, if one is set.
 */
package com.melvidex.sunlib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.dalverio.afm.en.R;

public class BasicLoadingDialog extends Dialog {
	private Context mContext;
	private ImageView mImageLoading;
	private Animation mAniRotation;
	private OnBackListener mBackListener;
	
	public BasicLoadingDialog(Context _context) {
		super(_context);
		mContext = _context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_basic_loading_dialog);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.5f;
		getWindow().setAttributes(lp);
		
		setCancelable(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		mImageLoading = (ImageView) findViewById(R.id.image_loading);
		// The pivot is half the image's own width and height, so it turns about its centre: 0 to
		// 360 degrees in 1000 ms, linear and repeated forever, gives one even turn per second with
		// no easing where turns meet.
		mAniRotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mAniRotation.setDuration(1000);
		mAniRotation.setInterpolator(new LinearInterpolator());
		mAniRotation.setRepeatCount(Animation.INFINITE);
	}
	
	@Override
	public void onBackPressed() {
	    // super is not called, so back never closes the dialog; the owner must call dismiss
	    // itself, for example from onBack.
	    if(mBackListener != null)
	    	mBackListener.onBack();
	};
	
	public interface OnBackListener{
		public void onBack();
	}
	
	public void setOnBackListener(OnBackListener _listener){
		mBackListener = _listener;
	}
	
	@Override
	public void show() {
		super.show();
		
		mImageLoading.setAnimation(mAniRotation);
	}
	@Override
	public void dismiss() {
		super.dismiss();
		
		// Clearing here detaches the rotation so the next show attaches it again.
		mImageLoading.clearAnimation();
	}
}
