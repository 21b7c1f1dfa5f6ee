// Stand-in for the Facebook SDK (com.facebook.CallbackManager). The Facebook sign-in service is
// not rebuilt; this only lets the app's code run.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
