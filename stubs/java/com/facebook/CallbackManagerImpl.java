// Stand-in for the Facebook SDK: the CallbackManager that CallbackManager.Factory.create() gives.
// The Facebook sign-in service is not rebuilt; this only lets the app's code run. It keeps the
// login callbacks by request code; a login that comes back with RESULT_OK succeeds with a locally
// generated access token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CallbackManagerImpl implements CallbackManager {
    // Registered from a background thread, used on the main thread.
    private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new ConcurrentHashMap<>();

    CallbackManagerImpl() {
    }

    // Called by LoginManager.registerCallback.
    public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(new LoginResult(new AccessToken(newToken())));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        }
        return true;
    }

    private static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
