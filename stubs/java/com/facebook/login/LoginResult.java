// Stand-in for the Facebook SDK (com.facebook.login.LoginResult). The Facebook sign-in service is
// not rebuilt; this only lets the app's code run.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    // Made by com.facebook.CallbackManagerImpl.
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
