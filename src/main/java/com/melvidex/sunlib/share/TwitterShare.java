/*
 * Posts a photo with a status text to Twitter through twitter4j, logging in by OAuth when no token
 * is stored. UploadPhoto keeps the content in fields and either starts the upload task or begins
 * login. For login, a background thread fetches a request token and opens TwitterWebviewActivity
 * with the authentication URL for a result. The caller must forward onActivityResult, which trades
 * the request token and verifier for an access token, stores it in shared preferences and then
 * posts. The AsyncTask builds a client from the stored token and uploads the JPEG with the text.
 */
package com.melvidex.sunlib.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.dalverio.afm.en.R;
import com.melvidex.sunlib.view.BasicLoadingDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterShare {
	// Shared Preference
	private static SharedPreferences mSharedPreferences;
	private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	private static final String PREF_NAME = "sample_twitter_pref";
	 
	// Twitter oauth urls
	public static final String mCallbackURL = "http://javatechig.android.app";
	public static final String mOAuthVerifier = "oauth_verifier";
	
	/**
	 * Request code for the login web view; onActivityResult ignores any other code.
	 */
	public static final int WEBVIEW_REQUEST_CODE = 100;
	
	/**
	 * Caption limit, checked by the caller and not enforced here.
	 */
	public static final int TWITTER_SHARE_MESSAGE_LENGTH = 120;
	 
	private String mConsumer             	  = "YOUR_TWITTER_CONSUMER_KEY"; 
	private String mConsumerSecret           = "YOUR_TWITTER_CONSUMER_SECRET"; 
	private String mMessage              = null;
	private Bitmap mPhoto                 = null;
	 
	private TwitterShareListener mListener;
	/**
	 * Created in loginToTwitter and used with mRequestToken in onActivityResult, so both exist
	 * only after a login has started.
	 */
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	public Activity mActivity = null;
	
	public interface TwitterShareListener {
		public void onShareComplete();
    }
	 
	public TwitterShare(Activity activity, TwitterShareListener listener){
	    mActivity = activity;
		mListener = listener;
	    // Shared Preferences
	    mSharedPreferences = mActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	    // permitAll lifts StrictMode checks on the calling thread.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	}
	
    public void UploadPhoto(String _content, Bitmap _photo) {
    	mPhoto = _photo;
    	mMessage = _content;

    	// An empty string means the token was never stored or was rejected. After login, the
    	// upload continues from onActivityResult instead.
    	if (getAccessToken().length() == 0 || getAccessTokenSecret().length() == 0) {
    		// Call login toTwitter function
    		loginToTwitter();
	      	   
    	}
    	else {
    		postPhoto();
    	}
    }
    
    /**
     * commit writes synchronously, so the token is stored before the upload task reads it back.
     */
    private void saveTwitterInfo(AccessToken accessToken){
	    SharedPreferences.Editor e = mSharedPreferences.edit();
	    e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
	    e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
	    e.commit();
    }
    
    private String getAccessToken(){
    	return mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
    }
    
    private String getAccessTokenSecret(){
    	return mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");
    }
    
    /**
     * The network call runs on a new thread. The activity start is posted back to the UI thread
     * and skipped if the activity is finishing. A TwitterException only prints a stack trace, so
     * no login screen appears.
     */
    private void loginToTwitter() {
	    ConfigurationBuilder builder = new ConfigurationBuilder();
	    builder.setOAuthConsumerKey(mConsumer);
	    builder.setOAuthConsumerSecret(mConsumerSecret);
	    Configuration configuration = builder.build();
	    
	    TwitterFactory factory = new TwitterFactory(configuration);
	    mTwitter = factory.getInstance();
	    
	    new Thread(new Runnable() { public void run() {
	    try {
	        mRequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);
			
	        Intent intent = new Intent(mActivity, TwitterWebviewActivity.class);
	        // Pass twitter authentication url as extra, which will be loaded by WebView
	        intent.putExtra(TwitterWebviewActivity.EXTRA_URL, mRequestToken.getAuthenticationURL());
	        mActivity.runOnUiThread(new Runnable() { public void run() {
	        if (!mActivity.isFinishing()) mActivity.startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
	        }});
	        
	    } catch (TwitterException e) {
	        e.printStackTrace();
	    }
	    }}).start();
    }

    /**
     * Acts only on RESULT_OK with WEBVIEW_REQUEST_CODE, so a cancelled login does nothing. The
     * user lookup only feeds the logs. Any exception during the exchange shows the failure toast
     * on the UI thread. The upload runs only if the activity is not finishing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==Activity.RESULT_OK && requestCode == WEBVIEW_REQUEST_CODE){
    	    String verifier = data.getExtras().getString(mOAuthVerifier);
    	    new Thread(new Runnable() { public void run() {
    	    try {
        		AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
        		long userID = accessToken.getUserId();
        		final User user = mTwitter.showUser(userID);
        		String username = user.getName(); 
        	        		
        		Log.i("sunLog", "[TwitterShare_onActivityResult] userID - " + userID );
        		Log.i("sunLog", "[TwitterShare_onActivityResult] username - " + username);
                
        		saveTwitterInfo(accessToken);
        		
        		mActivity.runOnUiThread(new Runnable() { public void run() {
        		if (!mActivity.isFinishing()) postPhoto();
        		}});
    	        
    	    }catch (Exception e) {
    	    	Log.i("sunLog", "[TwitterShare_onActivityResult] Twitter Login Failed - " + e.getMessage());
    	    	mActivity.runOnUiThread(new Runnable() { public void run() {
    	    	Toast.makeText(mActivity, mActivity.getResources().getString(R.string.test_result_share_photo_fail), Toast.LENGTH_SHORT).show();
    	    	}});
    	    }   
    	    }}).start();
		}
    }
    
    /**
     * Builds a new task on each call, since an AsyncTask instance can execute only once.
     */
    private void postPhoto() {
    	UploadTwitterTask postTask = new UploadTwitterTask();
    	
    	postTask.execute();
    }    
    
    
    /**
     * Shows a non-cancelable loading dialog during the upload; mUploadSuccess carries the outcome
     * from the worker thread to onPostExecute.
     */
    class UploadTwitterTask extends AsyncTask<Void, Void, Void> {
    	private BasicLoadingDialog	 mPopDialog = null;
    	private boolean mUploadSuccess = false;
	
    	@Override
		protected void onPreExecute() {
    		super.onPreExecute();
    		
    	    mUploadSuccess = false;
    	    
    	    mPopDialog = new BasicLoadingDialog(mActivity);
    	    mPopDialog.setCancelable(false);
    	        
    		mPopDialog.show();
    	}
	      
	    /**
	     * The client is rebuilt from the stored token rather than from mTwitter, so an upload
	     * works even when no login happened in this instance.
	     */
	    protected Void doInBackground(Void... args) {    	    	
	    	try {
	    		Log.i("sunLog", "[TwitterShare_UploadTwitterTask] doInBackground");
	    	    ConfigurationBuilder builder = new ConfigurationBuilder();
	    		builder.setOAuthConsumerKey(mConsumer);
	    		builder.setOAuthConsumerSecret(mConsumerSecret);
	    		String access_token = getAccessToken();
	    		String access_token_secret = getAccessTokenSecret();
	    		AccessToken accessToken = new AccessToken(access_token, access_token_secret);
	    		Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);	    	      
	      	              
	    	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	    // The photo is re-encoded in memory as a JPEG at quality 80 and attached as media
	    	    // under a fixed file name.
	    	    mPhoto.compress(Bitmap.CompressFormat.JPEG, 80, bos);
	    	    byte[] bitmapdata = bos.toByteArray();
	    	                
	    	    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);             

	    	    StatusUpdate statusUpdate = new StatusUpdate(mMessage);
	    	    statusUpdate.setMedia("Alcofind.jpg", bs);
	    	    twitter.updateStatus(statusUpdate);
	    	                    
	    	    mUploadSuccess = true;
	    			
	    	} catch (TwitterException ex) {
	    		mUploadSuccess = false;
	    		// A token the server rejects is dropped, so the next upload logs in again.
	    		if (ex.getStatusCode() == 401) {
	    			mSharedPreferences.edit().remove(PREF_KEY_OAUTH_TOKEN).remove(PREF_KEY_OAUTH_SECRET).commit();
	    		}
	    		Log.i("sunLog", "[TwitterShare_UploadTwitterTask] TwitterException - " + ex.getExceptionCode());
	    	}
			return null;
	    }

		@Override
		protected void onPostExecute(Void result) {
			// The listener runs only on success and shows its own message. A failure only shows a
			// toast, leaving the caller's screen open.
			mPopDialog.dismiss();
			if (mUploadSuccess) {
				mListener.onShareComplete();
			}
			else {
				Toast.makeText(mActivity,
						mActivity.getResources().getString(R.string.test_result_share_photo_fail), Toast.LENGTH_SHORT).show();
			}
		}
	 }    
}
