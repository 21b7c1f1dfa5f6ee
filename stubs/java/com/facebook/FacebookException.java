// Stand-in for the Facebook SDK (com.facebook.FacebookException). The Facebook sign-in service is
// not rebuilt; this only lets the app's code run.
package com.facebook;

public class FacebookException extends RuntimeException {
}
