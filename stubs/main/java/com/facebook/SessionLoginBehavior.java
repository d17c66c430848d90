// Stand-in for the Facebook Android SDK 3.x (com.facebook.SessionLoginBehavior), which no reachable registry serves.
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
