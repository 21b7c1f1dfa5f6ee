// Stand-in for Firebase (com.google.firebase.iid.FirebaseInstanceId). The push token is generated
// here once per process (SecureRandom, URL-safe Base64 without padding), so every call gives the
// same token.
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current = getToken();
        InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        };
        return Tasks.forResult(result);
    }

    private static synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return token;
    }
}
