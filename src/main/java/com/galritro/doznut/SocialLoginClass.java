/*
 * Starts a sign-in with one of four social providers and hands the token it gets to the site
 * inside the app's web view. The constructor reads the merge flag, the return URL and the
 * login-button setting from the request JSON. execute() with "kakao", "naver", "facebook" or
 * "google" then picks the provider in doInBackground. Kakao, Naver and Google post their SDK login
 * start to the main thread. On success, Kakao, Naver and Facebook load the site's /oauth page with
 * the token as code plus the state from ClsDn.getUrlstate; Google's flow here only launches its
 * sign-in activity.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvatix.doznut.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.util.exception.KakaoException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import volley.DnVolleyRequest;
import volley.DnVolleySingleton;

class SocialLoginClass extends AsyncTask<String, Void, Void> {
    /**
     * Set before each Kakao session opens and cleared by the first onSessionOpened, so the token
     * exchange runs once per kakaoLogin.
     */
    private boolean isKakaofirst;
    /**
     * True only when the request's isMerge is exactly "Y".
     */
    private boolean isMerge;
    private String back_url;
    private Context mContext;
    private ClsDn dn;
    private ClsPreferences preferences;
    private ClsSetting setting;
    private ClsLang lang;
    private OAuthLogin mOAuthLoginModule;

    /**
     * A missing or non-string key stops the reads there: isMerge stays false, back_url stays null,
     * and the login-button setting is not updated.
     */
    SocialLoginClass(Context context, JSONObject jsonObject) {
        mContext = context;
        dn = new ClsDn(ActMain.mainAct);
        preferences = new ClsPreferences();
        setting = new ClsSetting(ActMain.mainAct);
        lang = new ClsLang(ActMain.mainAct);
        try {
            isMerge = jsonObject.getString("isMerge").equals("Y");
            back_url = jsonObject.getString("back_url");
            setting.setUsedLoginBtn(jsonObject.getString("used_login_btn"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void kakaoLogin() {
        isKakaofirst = true;
        SessionCallback callback = new SessionCallback();
        // The callback is not removed after login; the isKakaofirst flag keeps it from repeating
        // the exchange on later session openings.
        Session.getCurrentSession().addCallback(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted to the main looper because kakaoLogin runs on the AsyncTask's worker
                // thread.
                Session.getCurrentSession().open(AuthType.KAKAO_TALK, ActMain.mainAct);
            }
        });
    }

    private class SessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            if (isKakaofirst) {
                isKakaofirst = false;
                HashMap<String, String> map = new HashMap<>();
                // Exchanges the session's refresh token for a new access token at Kakao's OAuth
                // token endpoint, using the REST API key saved under "kakao"/"rest_api".
                map.put("grant_type", "refresh_token");
                map.put("client_id", preferences.getPreferences(mContext, "kakao", "rest_api", ""));//카카오앱에서 발급받은 rest apikey 입니다.
                map.put("refresh_token", Session.getCurrentSession().getRefreshToken());//refresh_token
                DnVolleyRequest volley_request = new DnVolleyRequest(Request.Method.POST,
                        "https://kauth.kakao.com/oauth/token",
                        map,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(
                                    JSONObject response) {
                                try {
                                    // The new access token goes to the site as code, followed by
                                    // the state built from the merge flag, provider, login-button
                                    // setting and back_url.
                                    String url = dn.getSiteDomain() + "/oauth?code=" + response.getString("access_token") + dn.getUrlstate(isMerge, "kakao", setting.getUsedLoginBtn(), back_url);
                                    ActMain.mainWb.loadUrl(url);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                dn.dnLog("e", "" + error.getLocalizedMessage());
                                dn.dnLog("e", "" + error.getMessage());
                                // On a failed exchange the user sees the localized
                                // social_login_error text and the page does not change.
                                Toast.makeText(ActMain.mainAct, lang.getLang("social_login_error"), Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                DnVolleySingleton.getInstance(ActMain.mainAct).getRequestQueue().add(volley_request);
            }
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            // Any exception while reporting the failure is printed rather than thrown.
            try {
                Toast.makeText(ActMain.mainAct, lang.getLang("social_login_error"), Toast.LENGTH_SHORT).show();
                dn.dnLog("e", exception.getErrorType().toString());
                dn.dnLog("e", exception.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void naverLogin() {
        mOAuthLoginModule = OAuthLogin.getInstance();
        mOAuthLoginModule.init(ActMain.mainAct, preferences.getPreferences(mContext, "naver", "client_id", ""), preferences.getPreferences(mContext, "naver", "client_secret", ""), mContext.getResources().getString(R.string.app_name));
        mOAuthLoginModule.setMarketLinkWorking(true);
        new Handler(Looper.getMainLooper()).post(
            new Runnable() {
                @Override
                public void run() {
                    // The login result arrives in mOAuthLoginHandler.
                    mOAuthLoginModule.startOauthLoginActivity(ActMain.mainAct, mOAuthLoginHandler);
                }
            }
        );
    }

    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            // An unsuccessful result does nothing here: no message and no page load.
            if (success) {
                String encodingAt;
                try {
                    // The token is URL-encoded as UTF-8 before it goes into the query string; the
                    // load is posted to the main looper, where the web view is used.
                    encodingAt = URLEncoder.encode(mOAuthLoginModule.getAccessToken(ActMain.mainAct), "UTF-8");
                    new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                String url = dn.getSiteDomain() + "/oauth?code=" + encodingAt + dn.getUrlstate(isMerge, "naver", setting.getUsedLoginBtn(), back_url);
                                ActMain.mainWb.loadUrl(url);
                            }
                        }
                    );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void facebookLogin() {
        // Login starts first and the callback is registered after it; a new callback is registered
        // on every call, and results reach it through ActMain.callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(ActMain.mainAct, Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(ActMain.callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    try {
                        String url = dn.getSiteDomain() + "/oauth?code=" + loginResult.getAccessToken().getToken() + dn.getUrlstate(isMerge, "facebook", setting.getUsedLoginBtn(), back_url);
                        ActMain.mainWb.loadUrl(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Errors are only printed and a cancel is ignored, so the page stays as it was.
                @Override public void onError(FacebookException exception) {
                    exception.printStackTrace();
                }
                @Override public void onCancel() {}
            });
    }

    private void googleLogin(){
        dn.dnLog("e", "소셜로그인 (구글) 시작함 ");
        // Asks for a server auth code for the saved Google client id, without forcing a refresh
        // token, and for the user's email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestServerAuthCode(
            preferences.getPreferences(mContext, "google", "client_id", ""),false).requestEmail().build();
        ActMain.mainAct.runOnUiThread(new Runnable() {
            public void run() {
                GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(ActMain.mainAct).enableAutoManage(ActMain.mainAct, onConnectionFailedListener).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // The sign-in result returns to the main activity's onActivityResult with request
                // code 999.
                ActMain.mainAct.startActivityForResult(signInIntent, 999);
                // Releasing auto-management right away lets a later googleLogin call
                // enableAutoManage again, since an activity holds only one auto-managed client per
                // id.
                mGoogleApiClient.stopAutoManage(ActMain.mainAct);
            }
        });
    }

    private GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // Only logged; no message reaches the user.
            dn.dnLog("e", "onConnectionFailed:" + connectionResult);
        }
    };

    @Override
    protected Void doInBackground(String... params) {
        // params[0] names the provider, and any other value starts nothing; each method only
        // starts its flow, so the task can end before the login finishes.
        switch (params[0]){
            case "kakao" :
                kakaoLogin();
                break;
            case "naver" :
                naverLogin();
                break;
            case "facebook" :
                facebookLogin();
                break;
            case "google" :
                googleLogin();
                break;
        }
        return null;
    }
}
