// Stand-in for the Facebook SDK (com.facebook.FacebookCallback). The Facebook sign-in service is
// not rebuilt; this only lets the app's code run.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
