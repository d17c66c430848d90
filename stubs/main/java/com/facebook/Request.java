// Stand-in for the Facebook Android SDK 3.x (com.facebook.Request), which no reachable registry serves.
// A photo upload is kept in UPLOADS instead of being sent; the callback runs at once on the caller's thread.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	// Every photo accepted by executeAsync, in order.
	public static final List<Request> UPLOADS = new ArrayList<Request>();

	private final Session session;
	private final Bitmap photo;
	private final Callback callback;
	private final Bundle parameters = new Bundle();

	private Request(Session session, Bitmap photo, Callback callback) {
		this.session = session;
		this.photo = photo;
		this.callback = callback;
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap photo, Callback callback) {
		return new Request(session, photo, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void executeAsync() {
		Response response;
		if (session == null || !session.getState().isOpened()
				|| !session.getPermissions().contains("publish_actions")) {
			response = new Response("session not open with publish_actions");
		} else if (photo == null) {
			response = new Response("no photo");
		} else {
			UPLOADS.add(this);
			response = new Response(null);
		}
		if (callback != null) {
			callback.onCompleted(response);
		}
	}
}
