// Stand-in for the Kakao SDK (com.kakao.auth.ISessionCallback). The Kakao sign-in service is not
// rebuilt; this only lets the app's code run.
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
