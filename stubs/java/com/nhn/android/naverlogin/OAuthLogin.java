// Stand-in for the Naver login SDK (com.nhn.android.naverlogin.OAuthLogin). The Naver sign-in
// service is not rebuilt; this only lets the app's code run: the login makes a locally generated
// access token (standard Base64, so it holds characters such as + / = that need URL encoding).
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;

public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();

    private volatile String accessToken;

    private OAuthLogin() {
    }

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        // Nothing to set up: there is no sign-in service to talk to.
    }

    public void setMarketLinkWorking(boolean working) {
        // No app store link is opened here.
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        // 32 bytes -> 44 characters, always ending in '='.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        accessToken = Base64.encodeToString(bytes, Base64.NO_WRAP);
        handler.run(true);
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }
}
