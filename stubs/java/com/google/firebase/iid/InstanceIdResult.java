// Stand-in for Firebase (com.google.firebase.iid.InstanceIdResult): only the token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
