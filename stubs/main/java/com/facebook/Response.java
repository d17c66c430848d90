// Stand-in for the Facebook Android SDK 3.x (com.facebook.Response), which no reachable registry serves.
package com.facebook;

public class Response {
	private final String error;

	Response(String error) {
		this.error = error;
	}

	// null when the request succeeded, else what went wrong.
	public String getError() {
		return error;
	}
}
