/*
 * Main screen: the site in the main WebView, with the tab bar and its option menu. Start-up runs in
 * two steps: step 1 sends the app info (ClsDnApi.initAppInfo), whose reply chain ends in
 * setSiteDomain, which calls step 2 to load the site, or the URL of the push that opened the app.
 * The page reaches the app through the JavaScript interface dozAndroidBridge.
 */
package com.galritro.doznut;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belvatix.doznut.R;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @package : 메인 화면
 */
public class ActMain extends AppCompatActivity implements LocationScriptResult {

    //메인 액티비티
    public static FragmentActivity mainAct;
    //메인 웹뷰
    public static WebView mainWb;
    //탭바
    public static View include_scroll;
    //탭바 옵션 메뉴
    public static CardView tabbar_option_menu;
    public static FrameLayout option_menu_click_another_space;
    //페이스북 로그인 결과
    public static CallbackManager callbackManager;

    private ClsDn dn = null;
    private ClsDnApi dnApi = null;
    private ClsSetting setting = null;
    private WbClient wbClient = null;
    private ClsBackPressClose backPressClose = null;
    private FragBackPressedListener backPressedListener = null;
    //푸시로 열렸을 때의 푸시 데이터
    private HashMap<String, String> pushData = null;
    //페이지가 보낸 소셜 로그인 값 (구글 로그인 결과에서 state를 만들 때 사용)
    private JSONObject socialLoginData = new JSONObject();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        // Set first: ClsDn, ClsDnApi and WbClient read it in their constructors.
        mainAct = this;

        mainWb = findViewById(R.id.main_webview);
        include_scroll = findViewById(R.id.include_scroll);
        tabbar_option_menu = findViewById(R.id.tabbar_option_menu);
        option_menu_click_another_space = findViewById(R.id.option_menu_click_another_space);
        callbackManager = CallbackManager.Factory.create();

        dn = new ClsDn(this);
        dnApi = new ClsDnApi(this);
        setting = new ClsSetting(this);
        backPressClose = new ClsBackPressClose(this);
        pushData = (HashMap<String, String>) getIntent().getSerializableExtra("pushData");

        // 소셜 로그인 키 (strings.xml): SocialLoginClass가 읽는 설정 파일에 저장
        ClsPreferences preferences = new ClsPreferences();
        preferences.setPreferences(this, "google", "client_id", getString(R.string.google_client_id));
        preferences.setPreferences(this, "naver", "client_id", getString(R.string.naver_client_id));
        preferences.setPreferences(this, "naver", "client_secret", getString(R.string.naver_client_secret));
        preferences.setPreferences(this, "kakao", "rest_api", getString(R.string.kakao_rest_api));

        wbClient = new WbClient(this, (ProgressBar) findViewById(R.id.main_progress));
        wbClient.setDnDialog(new DnDialog(this));
        mainWb.getSettings().setJavaScriptEnabled(true);
        mainWb.getSettings().setDomStorageEnabled(true);
        mainWb.setWebViewClient(wbClient);
        mainWb.setWebChromeClient(new WbChromeClient(this));
        mainWb.addJavascriptInterface(new DozAndroidBridge(), "dozAndroidBridge");

        createNotificationChannel();
        dnApi.setHashKey(getHashKey());
        initMainStep(1);
    }

    /**
     * 1: sends the app info with this device's unique id. 2: called by setSiteDomain once the
     * site domain is stored; applies the stored app info and loads the first page.
     */
    public void initMainStep(int step) {
        switch (step) {
            case 1:
                String uniqueID = setting.getUniqueID();
                if ("".contentEquals(uniqueID)) {
                    uniqueID = UUID.randomUUID().toString();
                }
                dnApi.initAppInfo(uniqueID);
                break;
            case 2:
                if ("Y".contentEquals(setting.getUseBrandColorInStatusBar()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor("#" + setting.getBrandColor()));
                }
                // Copy protection: a long press selects nothing.
                if ("Y".contentEquals(setting.getCopyProtection())) {
                    mainWb.setLongClickable(false);
                    mainWb.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    });
                }

                if (pushData != null) {
                    // pushRead gives a path for the site's own domains.
                    String url = dnApi.pushRead(pushData);
                    mainWb.loadUrl(url.startsWith("/") ? dn.getSiteDomain() + url : url);
                    pushData = null;
                } else {
                    mainWb.loadUrl(dn.getSiteDomain() + "/?app_device_code=" + setting.getDeviceCode());
                }
                break;
        }
    }

    // FCM 토큰을 웹뷰 클라이언트와 서버에 전달
    public void checkFCM() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                wbClient.setFcmToken(token);
                dnApi.setFcmId(token);
            }
        });
    }

    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    // 이미지 업로드 결과를 페이지에 전달
    public void PostImageUploadComplete(String imgDataJson) {
        mainWb.loadUrl("javascript:PostImageUploadComplete(" + imgDataJson.trim() + ")");
    }

    // 위치 결과를 페이지에 전달
    @Override
    public void locationResult(double latitude, double longitude) {
        mainWb.loadUrl("javascript:locationResult(" + latitude + ", " + longitude + ")");
    }

    public void setOnKeyBackPressedListener(FragBackPressedListener listener) {
        backPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (backPressedListener != null) {
            backPressedListener.onBackKey();
        } else if (mainWb.canGoBack()) {
            mainWb.goBack();
        } else {
            backPressClose.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // 카메라 촬영 결과: 앨범 타입에 따라 업로드 (ActAlbumListSub와 같음)
            if (resultCode == RESULT_OK) {
                String path = dn.getCacheFolder() + ClsDn.mImageCaptureUri.getLastPathSegment();
                dn.mediaScan(new File(path));
                if (("join").contentEquals(setting.getAlbumType())) {
                    dnApi.setProfileImageUpload(path);
                } else if (("post").contentEquals(setting.getAlbumType())) {
                    ArrayList<String> imgPath = new ArrayList<>();
                    imgPath.add(path);
                    dnApi.postImageMultUpload(imgPath);
                }
            }
        } else if (requestCode == 999) {
            // 구글 로그인 결과
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                String backUrl = socialLoginData.isNull("back_url") ? null : socialLoginData.optString("back_url");
                String url = dn.getSiteDomain() + "/oauth?code=" + result.getSignInAccount().getServerAuthCode()
                        + dn.getUrlstate("Y".equals(socialLoginData.optString("isMerge")), "google", setting.getUsedLoginBtn(), backUrl);
                mainWb.loadUrl(url);
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 앱 서명 키 해시 (SHA-1, Base64)
    private String getHashKey() {
        String hashKey = "";
        try {
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatures[0].toByteArray());
                hashKey = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashKey;
    }

    /**
     * The page's bridge (window.dozAndroidBridge). Its methods run on the WebView's bridge thread.
     */
    class DozAndroidBridge {

        // 페이지의 회원 코드와 앱 로그인 연동
        @JavascriptInterface
        public void checkLogin(String memberCode, String imagePath) {
            if (!dn.isEmpty(memberCode)) {
                dnApi.setLogin(memberCode);
            } else {
                setting.setLoginStatus("N");
            }
            // 회원 이미지를 "my" 탭 아이콘에 표시 (같은 이미지는 old_image가 다시 받지 않음)
            Include_Tabbar tabbar = Include_Tabbar.include_Tabbar;
            if (!dn.isEmpty(imagePath) && tabbar != null && tabbar.tabTagList.has("my")) {
                String url = imagePath.startsWith("/") ? dn.getSiteDomain() + imagePath : imagePath;
                new ClsDn.NetworkImageBitmapReturn(tabbar, "change", tabbar.tabTagList.optInt("my")).execute(url);
            }
        }

        @JavascriptInterface
        public void socialLogin(String type, String json) {
            try {
                socialLoginData = new JSONObject(json);
                new SocialLoginClass(ActMain.this, socialLoginData).execute(type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void showSelCameraAlbumDialog(final String albumType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dn.showSelCameraAlbumDialog(ActMain.this, albumType);
                }
            });
        }

        @JavascriptInterface
        public void getLocation() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dn.setLocationInterface(ActMain.this);
                    dn.getLocation();
                }
            });
        }
    }
}
