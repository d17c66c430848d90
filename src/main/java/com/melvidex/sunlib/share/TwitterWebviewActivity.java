/*
 * Shows a login page in a WebView and, once the page goes to an address containing the sharing
 * flow's callback URL, returns the OAuth verifier query parameter to the launching activity as a
 * RESULT_OK extra. The starting page comes from the EXTRA_URL intent extra, and when that extra is
 * absent a failure toast is shown and the activity is asked to finish.
 */
package com.melvidex.sunlib.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalverio.afm.en.R;

public class TwitterWebviewActivity extends Activity {
	public static final String EXTRA_URL = "extra_url";

	private String mURL;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_webview);
        setTitle ("Login");
        mURL = this.getIntent().getStringExtra(EXTRA_URL);
        if (mURL == null) {
        	Toast.makeText(this, getResources().getString(R.string.test_result_share_photo_fail), Toast.LENGTH_SHORT).show();
        	this.finish();
        }
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(mURL);
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Catch the OAuth callback and hand the verifier back to the caller
            if (url.contains(TwitterShare.mCallbackURL)) {
                Uri uri = Uri.parse(url);
                // The same name serves as the query key here and as the result extra's key, so the
                // caller reads the verifier back under it; the value is null if the parameter is
                // missing.
                String oauth_verifier = uri.getQueryParameter(TwitterShare.mOAuthVerifier);

                Intent resultIntent = new Intent();
                resultIntent.putExtra(TwitterShare.mOAuthVerifier, oauth_verifier);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                // Returning true keeps the WebView from loading the callback address itself.
                return true;
            }
            // False lets every other address load inside this WebView.
            return false;
        }
    }
}
