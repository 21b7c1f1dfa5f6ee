// Stand-in for the Kakao SDK (com.kakao.auth.Session). The Kakao sign-in service is not rebuilt;
// this only lets the app's code run: open() makes a locally generated refresh token and reports
// the session as opened to every added callback.
package com.kakao.auth;

import android.app.Activity;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    private static final Session currentSession = new Session();

    // Callbacks are added from a background thread and called on the main thread.
    private final List<ISessionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile String refreshToken;

    private Session() {
    }

    public static Session getCurrentSession() {
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    public void open(AuthType authType, Activity activity) {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        refreshToken = sb.toString();
        for (ISessionCallback callback : callbacks) {
            callback.onSessionOpened();
        }
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
