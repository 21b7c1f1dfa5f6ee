/*
 * Drives the main WebView's page lifecycle and navigation. Load errors and HTTP errors are logged
 * and reported through dnApi.setError. Certificate errors always cancel the load, behind a dialog.
 * When a page finishes, its member code and image path go to the JavaScript bridge, the badge
 * count is refreshed in the background, and location permissions may be requested.
 * shouldOverrideUrlLoading sorts each URL into one of four outcomes: an external app intent, an
 * in-app activity, loading in place, or a new FragmentWeb stacked on the main layout. setDnDialog
 * must be called before any certificate error arrives, and setFcmToken before badge updates can
 * run.
 */
package com.galritro.doznut;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belvatix.doznut.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class WbClient extends WebViewClient {
    private ClsDn dn;
    private ClsLang lang;
    private ClsDnApi dnApi;
    private String fcmToken;
    private Context context;
    private boolean isFirstStart;
    private ProgressBar progressBar;
    private DnDialog dnDialog;
    private AppCompatActivity actMain;
    private FragmentManager fragmentManager;

    /**
     * The context must be an ActMain, because it is cast to one and its fragment manager is
     * captured here for later fragment transactions.
     */
    WbClient(Context ctx, ProgressBar pb){
        dn = new ClsDn(ctx);
        dnApi = new ClsDnApi(ctx);
        actMain = (ActMain) ctx;
        context = ctx; lang = new ClsLang(ctx);
        isFirstStart = true;
        progressBar = pb;
        fragmentManager = actMain.getFragmentManager();
    }

    /**
     * Builds a JSON report of type app_WebviewHttpError. The log holds the response's reason
     * phrase on Lollipop and later, and a fixed text on older versions.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "app_WebviewHttpError");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                obj.put("error_log", errorResponse.getReasonPhrase());
            }  else {
                obj.put("error_log", "onReceivedHttpError");
            }
            dnApi.setError(obj);
        }catch(JSONException e){ e.printStackTrace(); }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The base handler receives 0 and an empty URL instead of the received code and URL; the
        // real values are used below.
        super.onReceivedError(view, 0, description, "");
        String errorName = "";
        // Turns the numeric code into its constant name for the log. A code not listed leaves
        // errorName empty, giving a log like "[] description : ...".
        switch (errorCode) {
            case ERROR_AUTHENTICATION:
                errorName = "ERROR_AUTHENTICATION";
                break;
            case ERROR_BAD_URL:
                errorName = "ERROR_BAD_URL";
                break;
            case ERROR_CONNECT:
                errorName = "ERROR_CONNECT";
                break;
            case ERROR_FAILED_SSL_HANDSHAKE:
                errorName = "ERROR_FAILED_SSL_HANDSHAKE";
                break;
            case ERROR_FILE:
                errorName = "ERROR_FILE";
                break;
            case ERROR_FILE_NOT_FOUND:
                errorName = "ERROR_FILE_NOT_FOUND";
                break;
            case ERROR_HOST_LOOKUP:
                errorName = "ERROR_HOST_LOOKUP";
                break;
            case ERROR_IO:
                errorName = "ERROR_IO";
                break;
            case ERROR_PROXY_AUTHENTICATION:
                errorName = "ERROR_PROXY_AUTHENTICATION";
                break;
            case ERROR_REDIRECT_LOOP:
                errorName = "ERROR_REDIRECT_LOOP";
                break;
            case ERROR_TIMEOUT:
                errorName = "ERROR_TIMEOUT";
                break;
            case ERROR_TOO_MANY_REQUESTS:
                errorName = "ERROR_TOO_MANY_REQUESTS";
                break;
            case ERROR_UNKNOWN:
                errorName = "ERROR_UNKNOWN";
                break;
            case ERROR_UNSUPPORTED_AUTH_SCHEME:
                errorName = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                break;
            case ERROR_UNSUPPORTED_SCHEME:
                errorName = "ERROR_UNSUPPORTED_SCHEME";
                break;
            default:
                break;
        }
        dn.dnLog("d", "Error : " + errorName);
        // Goes back to the previous page after a failed load, unless the failing URL contains
        // "download.cm" or there is no history to return to.
        if(view.canGoBack() && !failingUrl.contains("download.cm")){
            view.goBack();
        }
        String errorLog = "[" + errorName + "] description : " + description + " / failingUrl : " + failingUrl;
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "app_WebviewReceivedError");
            obj.put("error_log", errorLog);
            dnApi.setError(obj);
        }catch(JSONException e){ e.printStackTrace(); }
    }

    /**
     * Picks a message for the primary certificate error, with a general message for any other
     * kind. Needs dnDialog to be set through setDnDialog beforehand.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        String msg;
        dn.dnLog("e", "error : " + view.getUrl());
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                msg = "이 사이트의 보안 인증서는 아직 유효하지 않아 페이지를 열 수 없습니다.";
                break;
            case SslError.SSL_EXPIRED:
                msg = "이 사이트의 보안 인증서가 만료되어 페이지를 열 수 없습니다.";
                break;
            case SslError.SSL_IDMISMATCH:
                msg = "이 사이트의 보안 인증서는 호스트이름과 일치하지 않아 페이지를 열 수 없습니다.";
                break;
            case SslError.SSL_UNTRUSTED:
                msg = "이 사이트의 보안 인증서는 신뢰할 수 없어 페이지를 열 수 없습니다.";
                break;
            default:
                msg = "보안 인증서에 오류가 있어 페이지를 열 수 없습니다.";
                break;
        }

        // 인증서 오류가 있는 페이지는 어느 버튼으로도 진행하지 않음
        dnDialog.setTitle(actMain.getString(R.string.app_name));
        dnDialog.setBody(msg);
        dnDialog.setConfirmBtn(lang.getLang("confirm"));
        dnDialog.setCancelBtn(lang.getLang("cancel"));

        // Both buttons call handler.cancel(), so the page with the certificate error is never
        // loaded, whichever button is pressed.
        dnDialog.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dnDialog.closeDialog();
                handler.cancel();
            }
        });

        dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dnDialog.closeDialog();
                handler.cancel();
            }
        });

        dnDialog.showDialog();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The progress bar is made visible here only when isFirstStart is false; onPageFinished
        // hides it again.
        if(!isFirstStart) { progressBar.setVisibility(View.VISIBLE); }
        dn.hideLoading();
        dn.dnLog("e", "시작 : " + getCurrentTimeStamp());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        dn.dnLog("e", url);
        progressBar.setVisibility(View.GONE);
        dn.dnLog("e", "끝 : " + getCurrentTimeStamp());
        // 이미지패스 및 멤버코드 연동
        view.loadUrl("javascript:var element = document.getElementById('ios_site_member_code').value;" +
                "var imagepath = document.getElementById('imagepath').value; " +
                "dozAndroidBridge.checkLogin(element,imagepath)");

        // The push count comes from a network call, so it runs off the main thread. The badge is
        // updated only once a non-empty token has been set.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                if(fcmToken != null && !"".equals(fcmToken)){
                    dn.updateIconBadge("alarm", context, dnApi.getPushCnt(fcmToken));
                }
                return null;
            }
        }.execute();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 마시멜로 이상에서는
            // On an https page where either location permission is missing, both permissions are
            // requested together under request code 10. The request is skipped only when the
            // system asks for a rationale on both permissions.
            if(url.contains("https") && (actMain.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || actMain.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
                if(!actMain.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
                        || !actMain.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(ActMain.mainAct, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                }
            }
        }
    }

    // 링크를 처리할 앱이 없으면 종료 대신 안내만 함
    private void startLink(Intent intent) {
        try {
            actMain.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(actMain, lang.getLang("not_support_call"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returning true stops the WebView from loading the URL. Returning false lets it load. For
     * example, "tel:021234" opens the dialer and returns true, and the page does not change.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent;
        dn.dnLog("e", url);
        // url 스키마 :: 확인후 해당 기능 동작 [하단]
        if (url.startsWith("ispmobile://")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startLink(intent);
            return true;
        } else if (url.startsWith("market://")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startLink(intent);
            return true;
        } else if (url.startsWith("setting://")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dn.moveActivity(actMain, ActSettingOreo.class);
            } else{
                dn.moveActivity(actMain, ActSetting.class);
            }
            actMain.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
            return true;
        } else if (url.startsWith("finish://")) {
            actMain.finish(); // 액티비티 종료
            return true;
        } else if (url.startsWith("tel:")) { // [ 전화 ]
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startLink(intent);
            return true;
        } else if (url.startsWith("sms:") || url.startsWith("mailto:")) { // [ 문자 ]
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            startLink(intent);
            return true;
        } else if (url.startsWith("intent:")) {
            try { // Intent 형식
                // An intent: URL is parsed into an Intent, and its data URI is viewed. If no app
                // can view it, the store page for the intent's package opens instead. Any other
                // failure is only printed, and true is still returned.
                Intent cIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                Uri cUri = Uri.parse(cIntent.getDataString());
                try {
                    intent = new Intent(Intent.ACTION_VIEW, cUri);
                    actMain.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // Go in Market Place.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + cIntent.getPackage()));
                    actMain.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true; // end of "intent://"
        } else if (url.contains("talk.naver.com")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            actMain.startActivity(intent);
            return true;
        } else {
            // Classifies the URL by three helper checks. A result from checkPersonalDomain that
            // starts with "/" counts as local, as does a URL that is on the local-move list but
            // not on the share list.
            String checkPersonalDomain = dn.checkPersonalDomain(url); // 개인 도메인 제거
            Boolean checkLocalMoveDomainList = dn.checkLocalMoveDomainList(url); // 로컬이동 도메인 문자열 확인
            Boolean checkShareMoveDomainList = dn.checkShareMoveDomainList(url); // 파일 공유도메인 문자열 확인
            if (checkPersonalDomain.startsWith("/") || (checkLocalMoveDomainList && !checkShareMoveDomainList)){ // 로컬 이동 url 분류
                // Local URLs are loaded in this same WebView.
                view.loadUrl(url);
                return false;
            } else {
                // Share-list URLs always open in an external viewer, even when they also match the
                // local list.
                if(checkShareMoveDomainList){
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    actMain.startActivity(intent);
                } else {
                    if (!url.contains("vguardend://") && (checkPersonalDomain.startsWith("http://") || checkPersonalDomain.startsWith("https://"))){
                        try{
                            FragmentTransaction fTrans = fragmentManager.beginTransaction();
                            FragmentWeb fragmentWeb = new FragmentWeb();
                            // The fragment receives the target address under the key "Url";
                            // FragmentWeb is expected to read it under the same key.
                            Bundle bundle = new Bundle(1);
                            bundle.putString("Url", url);
                            fragmentWeb.setArguments(bundle);
                            fTrans.setCustomAnimations(R.animator.frag_anim_slide_in_left, R.animator.frag_anim_hold);
                            fTrans.add(R.id.mainLayout, fragmentWeb, "URL_FRAG");
                            fTrans.commit();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }
        }
    }

    // 현재시간 가져오기
    private String getCurrentTimeStamp(){
        try {
            // Formats the current time of day with milliseconds, for example "14:03:07.215", for
            // the page start and end log lines. On any exception it returns null.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            String currentTimeStamp = dateFormat.format(new Date());

            return currentTimeStamp;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Until this is called with a non-empty token, onPageFinished skips the badge update.
     */
    public void setFcmToken(String fcmToken){
        this.fcmToken = fcmToken;
    }

    public void setDnDialog(DnDialog dnDialog){
        this.dnDialog = dnDialog;
    }
}
