/*
 * Robolectric tests, run with native graphics, that share a stored result and compare the sent
 * photo's width with a snapshot of the result screen's share layout. press stores a record, opens
 * the result screen, waits out its lock and clicks a button; share adds typing a message and
 * pressing OK. Facebook uploads land in the static Request.UPLOADS list, while Twitter goes over
 * HTTP to a TwitterServerStandIn started before and stopped after each test. waitUntil polls for
 * that background work while looper time passes.
 */
package com.dalverio.afm.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalverio.afm.en.activity.TestResultActivity;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMObject;
import com.facebook.Request;
import com.melvidex.sunlib.share.ShareActivity;
import com.melvidex.sunlib.share.TwitterWebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.TwitterServerStandIn;
import start.Host;

/** Sharing a stored result from the result screen to Facebook and Twitter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	private Host host;
	private TwitterServerStandIn twitter;
	/**
	 * The share layout's drawing cache from the last press, taken before the click, to compare
	 * against what was sent.
	 */
	private Bitmap snapshot;

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
		// UPLOADS is static, so it is emptied before each test; otherwise asserted sizes would
		// count earlier tests' uploads.
		Request.UPLOADS.clear();
		twitter = new TwitterServerStandIn().start();
	}

	@After
	public void tearDown() {
		twitter.stop();
	}

	/** Opens a stored result, waits out its lock and presses a share button. */
	private Activity press(int button) {
		AFMObject data = new AFMObject();
		data.type = 1;
		data.date = "2024/05/01 21:30:00";
		data.value = "420";
		Intent intent = new Intent().putExtra(TestResultActivity.INTENT_DATA_INDEX,
				(double) App.getInstance().getDBManager().insertData(data));
		Activity result = host.launch(TestResultActivity.class, intent);
		// The extra 500 ms is margin past the lock so the click lands after it ends.
		host.idle(TestResultActivity.PAGE_LOCK_TIME + 500);
		snapshot = result.findViewById(R.id.layout_test_result_share).getDrawingCache();
		result.findViewById(button).performClick();
		host.settle();
		return result;
	}

	/** Presses a share button, writes the message and presses OK; gives the share screen. */
	private ShareActivity share(int button, String message) {
		press(button);
		ShareActivity share = (ShareActivity) host.top();
		((EditText) share.findViewById(R.id.edittext_share_message)).setText(message);
		share.findViewById(R.id.btn_share_ok).performClick();
		host.settle();
		return share;
	}

	/** Waits (bounded) for background network work while time passes on the main looper. */
	private void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 50 ms real sleep and 100 ms looper time, about 5 s and 10 s; on
		// timeout it returns quietly, so the assertion after it reports the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			host.idle(100);
		}
	}

	private void waitWhileOnTop(Activity a) throws InterruptedException {
		waitUntil(() -> host.top() != a);
	}

	private void assertSharedAndClosed(ShareActivity share) {
		// A share counts as done when the success toast shows, the share screen is destroyed and
		// the result screen is back on top.
		assertEquals(share.getString(R.string.test_result_share_photo_success), ShadowToast.getTextOfLatestToast());
		assertTrue(share.isDestroyed());
		assertTrue(host.top() instanceof TestResultActivity);
	}

	@Test
	public void facebookUploadsTheResultPhotoAndMessage() {
		ShareActivity share = share(R.id.btn_test_result_share_facebook, "My result");
		assertEquals(1, Request.UPLOADS.size());
		assertEquals("My result", Request.UPLOADS.get(0).getParameters().getString("message"));
		assertEquals(snapshot.getWidth(), Request.UPLOADS.get(0).getPhoto().getWidth());
		assertSharedAndClosed(share);
	}

	@Test
	public void twitterSignsInOnTheWebThenPostsTheResult() throws Exception {
		ShareActivity share;
		// A slow network: the server answers nothing while the test holds it, and the screen goes on.
		synchronized (twitter) {
			share = share(R.id.btn_test_result_share_twitter, "My result");
		}
		waitUntil(() -> host.top() instanceof TwitterWebviewActivity);
		assertTrue(host.top() instanceof TwitterWebviewActivity);
		// The person signs in on the page the login screen loaded; the page redirects to the callback.
		WebView web = host.top().findViewById(R.id.webView);
		// Fetched directly with redirects off, so the Location header holds the callback URL
		// instead of being followed.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		synchronized (twitter) {
			// shouldOverrideUrlLoading must return true, the app taking the callback itself;
			// holding the server again keeps its reply back until settle has returned.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
			host.settle();
		}
		waitWhileOnTop(share);
		assertEquals(Arrays.asList("My result"), twitter.statuses);
		Bitmap posted = BitmapFactory.decodeByteArray(twitter.images.get(0), 0, twitter.images.get(0).length);
		assertEquals(snapshot.getWidth(), posted.getWidth());
		assertSharedAndClosed(share);

		// With the token stored, the next share posts at once, with no login.
		share = share(R.id.btn_test_result_share_twitter, "Again");
		// Checked straight after OK: no login screen came up on the way.
		assertFalse(host.top() instanceof TwitterWebviewActivity);
		waitWhileOnTop(share);
		assertEquals(Arrays.asList("My result", "Again"), twitter.statuses);
		assertSharedAndClosed(share);

		// Once the person revokes the app's access, the post fails and the next one signs in again.
		twitter.revokeAccess();
		ShareActivity refused = share(R.id.btn_test_result_share_twitter, "Revoked");
		String fail = refused.getString(R.string.test_result_share_photo_fail);
		// The fail toast shows while the share screen stays; pressing OK on it again then leads to
		// the login screen.
		waitUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
		refused.findViewById(R.id.btn_share_ok).performClick();
		waitUntil(() -> host.top() instanceof TwitterWebviewActivity);
		assertTrue(host.top() instanceof TwitterWebviewActivity);
	}

	@Test
	public void twitterRefusesAMessageOver120Characters() {
		// 121 characters is one more than 120; the alert with the over-length text shows, the
		// share screen stays on top and nothing is posted.
		char[] longText = new char[121];
		Arrays.fill(longText, 'x');
		ShareActivity share = share(R.id.btn_test_result_share_twitter, new String(longText));
		TextView alert = ShadowDialog.getLatestDialog().findViewById(R.id.text_alert_message);
		assertEquals(share.getString(R.string.test_result_share_twitter_over_length), alert.getText().toString());
		assertSame(share, host.top());
		assertTrue(twitter.statuses.isEmpty());
	}

	@Test
	public void anInstalledTwitterAppGetsTheImageDirectly() {
		ResolveInfo twitterApp = new ResolveInfo();
		twitterApp.activityInfo = new ActivityInfo();
		twitterApp.activityInfo.applicationInfo = new ApplicationInfo();
		// The chained assignment gives the activity and its application the same package name.
		twitterApp.activityInfo.packageName = twitterApp.activityInfo.applicationInfo.packageName = "com.twitter.android";
		twitterApp.activityInfo.name = "com.twitter.android.ComposerActivity";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), twitterApp);
		Activity result = press(R.id.btn_test_result_share_twitter);
		// The result screen stays on top: no share screen opens, and the intent goes out to the
		// app, kept in host.external.
		assertSame(result, host.top());
		Intent sent = host.external.get(0);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.twitter.android", sent.getComponent().getPackageName());
		Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI's path names a non-empty file.
		assertTrue(new File(image.getPath()).length() > 0);
	}
}
