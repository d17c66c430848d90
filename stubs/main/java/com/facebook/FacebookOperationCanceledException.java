// Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookOperationCanceledException), which no reachable registry serves.
package com.facebook;

// The user cancelled a login or permission request. The stand-in has no login screen, so it raises none.
public class FacebookOperationCanceledException extends RuntimeException {
}
