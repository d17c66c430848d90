// Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookAuthorizationException), which no reachable registry serves.
package com.facebook;

// A login or permission request was refused. The stand-in has no login screen, so it raises none.
public class FacebookAuthorizationException extends RuntimeException {
}
