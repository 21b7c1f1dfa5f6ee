// Stand-in for the Facebook SDK (com.facebook.AccessToken). The Facebook sign-in service is not
// rebuilt; this only lets the app's code run.
package com.facebook;

public class AccessToken {
    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
