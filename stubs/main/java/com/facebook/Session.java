// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session), which no reachable registry serves.
// There is no login screen or server: opening grants the asked permissions at once, and every state
// change is reported to the added callbacks on the caller's thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		final List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}

		public OpenRequest setPermissions(String... permissions) {
			this.permissions.addAll(Arrays.asList(permissions));
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this(activity, Arrays.asList(permissions));
		}

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	// Nothing was saved to restore from, so this gives a new session that is not open yet.
	public static Session restoreSession(Context context, SharedPreferencesTokenCachingStrategy cache,
			StatusCallback callback, Bundle bundle) {
		Session session = new Session();
		session.addCallback(callback);
		return session;
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public SessionState getState() {
		return state;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void openForPublish(OpenRequest request) {
		setState(SessionState.OPENING);
		permissions.addAll(request.permissions);
		setState(SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		if (state.isOpened()) {
			setState(SessionState.OPENED_TOKEN_UPDATED);
		}
	}

	// The stand-in starts no login screen, so no activity result belongs to it.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void close() {
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}
}
