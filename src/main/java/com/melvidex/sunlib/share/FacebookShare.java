/*
 * Drives a Facebook photo upload through the Facebook SDK session API. UploadPhoto stores the
 * photo and caption, marks a pending photo post and opens a new session that asks for publish
 * permission. The session's status callback sends every state change into onSessionStateChange.
 * That method requests the permission again if the opened session lacks it, or otherwise runs the
 * pending action once. The hosting activity must forward onActivityResult so the login result
 * reaches the session, and upload results go back through FacebookShareListener.
 */
package com.melvidex.sunlib.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.dalverio.afm.en.R;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.widget.FacebookDialog;
import com.melvidex.sunlib.Log.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class FacebookShare {
	/**
	 * Work held until the session is open with publish permission; handlePendingAction consumes it
	 * once.
	 */
	private enum PendingAction {
		NONE,
		POST_PHOTO,
		POST_STATUS_UPDATE
	}
	private static final String TOKEN_CACHE_NAME_KEY = "TokenCacheName";
    private static final String PERMISSION = "publish_actions";
	
	private Activity mActivity = null;
	/**
	 * Set by UploadPhoto, and by postPhoto when there is no active session. It is reset to NONE
	 * before the action runs and after a cancelled or refused login, so a later state change
	 * cannot post twice.
	 */
	private PendingAction mPostType = PendingAction.NONE;
	/**
	 * Chooses the share-dialog branch in postPhoto instead of the Graph upload request branch.
	 */
	private boolean mIsFacebookApp = false;
	private Session mCurrentSession = null;
	private Bitmap mPhoto = null;
	private String mMessage = null;
	/**
	 * Called from the upload request callback without a null check, so the listener given to the
	 * constructor must be non-null before any upload.
	 */
	private FacebookShareListener mListener = null;

    public interface FacebookShareListener {
    	public void onShareComplete();
    	public void onShareError();
    }
    
    /**
     * One callback instance, so the same object is attached to a new or restored session; it only
     * forwards to onSessionStateChange.
     */
    private Session.StatusCallback mStatusCallback =
			new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	FacebookShare.this.onSessionStateChange(session, state, exception);
        }
    };
    
	/**
	 * With a saved bundle, the token cache named under TOKEN_CACHE_NAME_KEY is reopened and the
	 * session rebuilt with mStatusCallback attached. Without one, mCurrentSession stays null until
	 * CreateSession runs, and onActivityResult ignores results until then.
	 */
	public FacebookShare(Activity _activity, Bundle _savedInstanceState, FacebookShareListener _listener) {
		mActivity = _activity;
		mListener = _listener;
		 if (_savedInstanceState != null) {
			Log.i("sunLog", "onCreate _ savedInstanceState");
        	// Restore the cache when the Activity was destroyed and recreated.
            SharedPreferencesTokenCachingStrategy restoredCache = new SharedPreferencesTokenCachingStrategy(mActivity, _savedInstanceState.getString(TOKEN_CACHE_NAME_KEY));
    		mCurrentSession = Session.restoreSession(mActivity, restoredCache, mStatusCallback, _savedInstanceState);
        }
	}
	
	/**
	 * Logs a Base64 SHA-1 digest of each signing certificate of a fixed package. A missing package
	 * or digest algorithm is caught, and nothing is logged.
	 */
	public void printHashKey() {
		  
	    try {
	        PackageInfo info = mActivity.getPackageManager().getPackageInfo(
	                "com.dalverio.afm",
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d("sunLog", "Hash Key :" +
	                    Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	 
	    } catch (NoSuchAlgorithmException e) {
	 
	    }
	}
	
	/**
	 * Any active session is closed and replaced by a fresh one that becomes the active session, so
	 * each call starts a new login. The callback is added before openForPublish so the opening
	 * state changes reach onSessionStateChange. SSO_WITH_FALLBACK tries single sign-on first and
	 * falls back to a login dialog.
	 */
	public void CreateSession() {
		Log.i("sunLog", "[Facebook_CreateSession]");
		printHashKey();
		mCurrentSession = Session.getActiveSession();
		if (mCurrentSession != null) {
			mCurrentSession.close();
			mCurrentSession = null;
		}
		if (mCurrentSession == null) {
	    	mCurrentSession = new Session.Builder(mActivity).build();
	    	Session.setActiveSession(mCurrentSession);
	    	Log.i("sunLog", "[Facebook_CreateSession] state - " + mCurrentSession.getPermissions());
	    }
	    mCurrentSession.addCallback(mStatusCallback);
	    
		Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
		openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		openRequest.setPermissions(PERMISSION);
		mCurrentSession.openForPublish(openRequest);
	    printHashKey();
	}
	
	public void onResume() {
	}
	
	public void onPause() {
	}
	
    /**
     * Must be forwarded from the activity. The session uses it to finish login or permission
     * requests, which then fire the status callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (mCurrentSession != null) {		    	
			Log.i("sunLog", "[Facebook_onActivityResult] requestCode : " + requestCode);
			Log.i("sunLog", "[Facebook_onActivityResult] resultCode : " + resultCode);
    	    mCurrentSession.onActivityResult(mActivity, requestCode, resultCode, data);
		} 
    }

    /**
     * Caption and photo are kept in fields because the post happens later, from the status
     * callback, once the session is open with publish permission.
     */
    public void UploadPhoto(String _content, Bitmap _photo) {
    	mPhoto = _photo;
    	mMessage = _content;
    	mPostType = PendingAction.POST_PHOTO;
    	CreateSession();
    }
    
    /**
     * The field is cleared before dispatch so a state change during postPhoto cannot run the same
     * action again; only POST_PHOTO does any work.
     */
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = mPostType;
        mPostType = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case POST_PHOTO:
                postPhoto();
                break;
            case POST_STATUS_UPDATE:
                break;
            case NONE:
                break;
        }
    }    
    
    public void postPhoto() {
		Log.d("sunLog", "[Facebook_postPhoto] photo : " + mPhoto);
		Log.d("sunLog", "[Facebook_postPhoto] message : " + mMessage);
        if (mIsFacebookApp) {
			FacebookDialog.PhotoShareDialogBuilder shareDialogBuilder 
    			= new FacebookDialog.PhotoShareDialogBuilder(mActivity);
    		Bitmap launcherIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);
			shareDialogBuilder.addPhotos(Arrays.asList(launcherIcon));
    	 	shareDialogBuilder.build();
        }
        else {
	    	// Reads the active session, which CreateSession set to mCurrentSession.
	    	Session session = Session.getActiveSession();
	    	if (session != null) {
	    		Log.d("sunLog", "[Facebook_postPhoto] Session opened. same PERMISSION.");
	      	    // The callback treats a response with no error as success; any error goes to
	      	    // onShareError.
	      	    Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), mPhoto, new Request.Callback() {
	        	    @Override
	        	    public void onCompleted(Response response) {
	            	    if (response.getError() == null) {
	        				Log.i("sunLog", "[Facebook_postPhoto] Request onCompleted Success.");
	        				mListener.onShareComplete();
	            	    } else {
	            	    	Log.d("sunLog", "[Facebook_postPhoto] Request onCompleted Fail.");
	            	    	mListener.onShareError();
	            	    }
	        	    }
	    		});
	      	    // A null or empty caption is left out, so the photo is posted without a message
	      	    // parameter.
	      	    if (mMessage != null && mMessage.length() != 0) {
	      	    	request.getParameters().putString("message", mMessage);
	      	    }
	    		request.executeAsync();
	    	} else {
	    		Log.d("sunLog", "[Facebook_postPhoto] Session is null or different PERMISSION.");
	    		// Sets the pending post again so it reruns when the permission request reopens the
	    		// session and the callback fires.
	    		mPostType = PendingAction.POST_PHOTO;
	            mCurrentSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, PERMISSION));
	    	}
        }
    }
	    

    /**
     * State changes from sessions other than mCurrentSession are ignored. A cancel or
     * authorization error while an action is pending shows a dialog and drops the action. An
     * opened session without publish_actions gets another permission request, whose outcome
     * returns through this method.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    	Log.i("sunLog", "[Facebook_onSessionStateChange] state - " + state);
    	Log.i("sunLog", "[Facebook_onSessionStateChange] permission - " + session.getPermissions());
        if (session == mCurrentSession) {
            if (mPostType != PendingAction.NONE &&
                    (exception instanceof FacebookOperationCanceledException ||
                    exception instanceof FacebookAuthorizationException)) {
                new AlertDialog.Builder(mActivity)
                    .setTitle("Cancelled")
                    .setMessage("Unable to perform selected action because permissions were not granted.")
                    .setPositiveButton("OK", null)
                    .show();
                mPostType = PendingAction.NONE;
            } else if (state.isOpened()) {    
            	Log.i("sunLog", "[Facebook_onSessionStateChange] session opened.");
            	if (!mCurrentSession.getPermissions().contains(PERMISSION)) {
            		// Ask for the publish permission when the session does not have it yet.
            		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, Arrays.asList(PERMISSION));
                	session.requestNewPublishPermissions(newPermissionsRequest);
            		
            	} else {
            		handlePendingAction();
            	}
            }
        }  
    }
}
