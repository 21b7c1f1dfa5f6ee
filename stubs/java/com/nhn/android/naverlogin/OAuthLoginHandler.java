// Stand-in for the Naver login SDK (com.nhn.android.naverlogin.OAuthLoginHandler). The Naver
// sign-in service is not rebuilt; this only lets the app's code run.
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

public abstract class OAuthLoginHandler extends Handler {
    // Bound to the main looper, so it can be made on a thread without a looper.
    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    public abstract void run(boolean success);
}
