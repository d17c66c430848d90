/*
 * Screen that previews an image and an editable caption passed by Intent, and shares them to
 * Facebook or Twitter. onCreate decodes the image and writes it as a JPEG to external storage so
 * it can be sent as a stream Uri. It also looks for an installed app that accepts image sends for
 * the chosen network. When such an app is found, the OK button hands the caption and file Uri to
 * it through ACTION_SEND; otherwise it uses FacebookShare or TwitterShare, which are created only
 * in that case.
 */
package com.melvidex.sunlib.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalverio.afm.en.R;
import com.dalverio.afm.en.activity.BaseActivity;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;
import com.melvidex.sunlib.view.BasicTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Values of the INTENT_SHARE_TYPE extra. Any other value leaves the title unset and creates no
	 * helper, so OK then does nothing.
	 */
	public static final int SHARE_TYPE_FACEBOOK 		= 1;
	public static final int SHARE_TYPE_TWITTER			= 2;
	
	/**
	 * Fixed name, so each share overwrites the previous temp file at the external storage root.
	 */
	public static final String SHARE_TEMP_IMAGE_NAME	= "share_temp.jpg";
	
	public static final String INTENT_SHARE_TYPE		= "share_type";
	public static final String INTENT_SHARE_UPLOAD_MESSAGE = "upload_message";
	public static final String INTENT_SHARE_UPLOAD_BITMAP = "upload_image";
	
	
	private int mShareType 				= 0;
	private Bitmap mShareImage			= null;
	private Uri mShareImageUri			= null;
	private String mShareMessage 		= null;
	
	private BasicEditText mEditMessage	= null;
	private ImageView mImagePhoto		= null;
	
	private FacebookShare mFacebook 		= null;
	private TwitterShare mTwitter    	= null;
	/**
	 * Non-null when an installed app handles the share; in that case the SDK helpers are never
	 * created.
	 */
	private ComponentName mShareAppName = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		Intent intent = getIntent();
		// A missing type defaults to Facebook. The image extra is required: its length is read for
		// decoding, so a missing byte array throws here.
		mShareType = intent.getIntExtra(INTENT_SHARE_TYPE, SHARE_TYPE_FACEBOOK);
		mShareMessage = intent.getStringExtra(INTENT_SHARE_UPLOAD_MESSAGE);
		byte[] arrBitmap = intent.getByteArrayExtra(INTENT_SHARE_UPLOAD_BITMAP);
		mShareImage = BitmapFactory.decodeByteArray(arrBitmap, 0, arrBitmap.length);
		// Null if writing the temp file failed; the direct-share intent then carries no stream.
		mShareImageUri = saveShareTempImage(mShareImage);
		
		ImageButton btnClose = (ImageButton)findViewById(R.id.btn_share_close);
		btnClose.setOnClickListener(this);
		BasicButton btnOk = (BasicButton)findViewById(R.id.btn_share_ok);
		btnOk.setOnClickListener(this);
		BasicButton btnCancel = (BasicButton)findViewById(R.id.btn_share_cancel);
		btnCancel.setOnClickListener(this);
		
		mEditMessage = (BasicEditText)findViewById(R.id.edittext_share_message);
		mEditMessage.setText(mShareMessage);
		mImagePhoto = (ImageView)findViewById(R.id.image_share_capture);
		mImagePhoto.setImageBitmap(mShareImage);
		
		// Looked up before the switch because it decides whether an SDK helper is built.
		mShareAppName = findShareApp(this, mShareType);
		
		switch(mShareType) {
		case SHARE_TYPE_FACEBOOK:
			((BasicTextView)findViewById(R.id.text_share_title))
				.setText(getString(R.string.test_result_share_dialog_title_facebook));
			if (mShareAppName == null) {
			onCreateFacebook(savedInstanceState);
			}
			break;
		case SHARE_TYPE_TWITTER:
			((BasicTextView)findViewById(R.id.text_share_title))
				.setText(getString(R.string.test_result_share_dialog_title_twitter));
			if (mShareAppName == null) {
			onCreateTwitter();
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mShareType == SHARE_TYPE_FACEBOOK && mFacebook != null) {
			mFacebook.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mShareType == SHARE_TYPE_FACEBOOK && mFacebook != null) {
			mFacebook.onPause();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the helper for the current share type gets the result; each helper checks the
		// request code itself.
		if (mShareType == SHARE_TYPE_TWITTER && mTwitter != null) {
			mTwitter.onActivityResult(requestCode, resultCode, data);
		} 
		else if (mShareType == SHARE_TYPE_FACEBOOK && mFacebook != null) {
			mFacebook.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_share_close:
			finish();
			break;
		case R.id.btn_share_ok:
			onShare();
			break;
		case R.id.btn_share_cancel:
			finish();
			break;
		}
	}
	
	/**
	 * Writes a JPEG at quality 100 to external storage and returns its file Uri. Any exception is
	 * printed and gives null.
	 */
	public static Uri saveShareTempImage(Bitmap _shareImage) {
		File imageFile = new File(Environment.getExternalStorageDirectory(), SHARE_TEMP_IMAGE_NAME);
 		Uri imageUri = null;
		try {
	        FileOutputStream out = new FileOutputStream(imageFile);
	        _shareImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        out.flush();
	        out.close();
	        imageUri = Uri.fromFile(imageFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return imageUri;
	}	
	
	/**
	 * Deletes the file behind a file Uri such as the one saveShareTempImage returns; a null Uri or
	 * an absent file is ignored.
	 */
	public static void deleteShareTempImage(Uri _shareUri) {
		if (_shareUri != null) {
 			File imageFile = new File(_shareUri.getPath());
			if (imageFile.exists()) {
				imageFile.delete();
			}
 		}
	}
	
	/**
	 * Success shows a toast and closes the screen. Failure only shows a toast, so the user can try
	 * again.
	 */
	private void onCreateFacebook(Bundle _savedInstanceState) {
		FacebookShare.FacebookShareListener listener = new FacebookShare.FacebookShareListener() {

			@Override
			public void onShareComplete() {
				Toast.makeText(mActivity,
						mActivity.getResources().getString(R.string.test_result_share_photo_success), Toast.LENGTH_SHORT).show();
				mActivity.finish();
			}

			@Override
			public void onShareError() {
				Toast.makeText(mActivity,
						mActivity.getResources().getString(R.string.test_result_share_photo_fail), Toast.LENGTH_SHORT).show();
			}
			
		};
		
		mFacebook = new FacebookShare(this, _savedInstanceState, listener);
	}
	
	/**
	 * Only success is reported; TwitterShare shows its own failure toast.
	 */
	private void onCreateTwitter() {
		TwitterShare.TwitterShareListener listener = new TwitterShare.TwitterShareListener() {

			@Override
			public void onShareComplete() {
				successShare();
			}
			
		};
		
		mTwitter = new TwitterShare(this, listener);
	}
	
	/**
	 * Queries activities that accept ACTION_SEND and returns the first match, or null when none
	 * matches or the type is unknown. For Facebook the activity class name must contain
	 * "facebook"; for Twitter the package must start with "com.twitter.android". For example, with
	 * type 2, an activity in package com.twitter.android.lite matches through startsWith.
	 */
	public static ComponentName findShareApp(Activity _activity, int _shareType) {
		ComponentName shareAppName = null;
		// 1. sub 인텐트를 생성함.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // 1-1. 호출할 인텐트의 유형을 선언함.
        intent.setType("image/*"); 
        // 2. 위 인텐트를 수행할수 있는 액티비티를 조회함.
        List<ResolveInfo> activityList = _activity.getPackageManager().queryIntentActivities(intent, 0); 
        for(ResolveInfo app : activityList) 
        { 
               ActivityInfo activity = app.activityInfo;  
           // 2-1 . 공유하기 메뉴에서 페이스북 또는 트위터를 찾음
           if(_shareType == SHARE_TYPE_FACEBOOK && app.activityInfo.name.contains("facebook")){ 
                    shareAppName = new ComponentName(activity.applicationInfo.packageName, activity.name); 
                    break; 
        	} else if(_shareType == SHARE_TYPE_TWITTER && app.activityInfo.packageName.startsWith("com.twitter.android")) {
                    shareAppName = new ComponentName(activity.applicationInfo.packageName, activity.name); 
                    break; 
            } 
        } 
        
        return shareAppName;
	}
	
	private void onShare() {
		String strContent = mEditMessage.getText().toString();
		
		// Direct-app path: the explicit component skips the chooser, and this screen stays open
		// after the other app starts.
		if (mShareAppName != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setComponent(mShareAppName);
	        intent.putExtra(Intent.EXTRA_TEXT, strContent);
	        intent.putExtra(Intent.EXTRA_STREAM, mShareImageUri);

	        intent.setType("image/*"); 
	        startActivity(intent);
		}
		else {
			switch(mShareType) {
			case SHARE_TYPE_FACEBOOK:
				if (mFacebook != null) {
					mFacebook.UploadPhoto(strContent, mShareImage);		
				}
				break;
			case SHARE_TYPE_TWITTER:
				// Captions longer than TWITTER_SHARE_MESSAGE_LENGTH (120) are refused with a
				// dialog before any upload. For example, 121 characters shows the alert, while 120
				// goes through.
				if (strContent.length() > TwitterShare.TWITTER_SHARE_MESSAGE_LENGTH) {
					AfmAlertDialog	 alert = new AfmAlertDialog(this, 
							getString(R.string.test_result_share_dialog_title_twitter),
							getString(R.string.test_result_share_twitter_over_length),
							null); 
					alert.setCancelable(false);
					alert.show();
				}
				else {
					if (mTwitter != null) {
						mTwitter.UploadPhoto(strContent, mShareImage);
					}	
				}
				break;
			}
		}
	}
	
	/**
	 * Twitter success path: shows the success toast, then closes the screen.
	 */
	private void successShare() {
		Log.d("sunLog", "successShare");
		Toast.makeText(this, getString(R.string.test_result_share_photo_success), Toast.LENGTH_SHORT).show();
		finish();
	}

}
