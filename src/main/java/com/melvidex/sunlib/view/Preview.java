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
		// The front camera is used when there is one: the picture shows the person blowing, and
		// TestingActivity turns it by -90 degrees as a front camera in portrait needs.
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}
		try {
			mCamera = Camera.open(cameraId);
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
