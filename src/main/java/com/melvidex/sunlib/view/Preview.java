package com.melvidex.sunlib.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melvidex.sunlib.Log.Log;

/**
 * Camera preview. The camera is open only while the surface exists, so getCamera returns null
 * before the surface is created, after it is destroyed, or when the camera could not be opened.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera = null;
	
	public Preview(Context _context) {
		super(_context);
		getHolder().addCallback(this);
	}
	
	public Camera getCamera() {
		return mCamera;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder _holder) {
		try {
			mCamera = Camera.open();
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(_holder);
			mCamera.startPreview();
		} catch (Exception e) {
			// The camera is missing, busy or not permitted. No picture is taken then.
			Log.e("sunLog", "[Preview] " + e);
			if (mCamera != null) {
				mCamera.release();
			}
			mCamera = null;
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder _holder, int _format, int _width, int _height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder _holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
