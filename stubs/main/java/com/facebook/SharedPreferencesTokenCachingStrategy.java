// Stand-in for the Facebook Android SDK 3.x (com.facebook.SharedPreferencesTokenCachingStrategy), which no reachable registry serves.
package com.facebook;

import android.content.Context;

// Names the token cache a session is restored from. The stand-in keeps no tokens.
public class SharedPreferencesTokenCachingStrategy {
	public SharedPreferencesTokenCachingStrategy(Context context, String cacheName) {
	}
}
