/*
 * Gathers the Android helper routines that screens reach through one instance bound to a Context.
 * These cover caller-tagged logging, network and storage checks, slide-in activity moves, a shared
 * custom toast, the album/camera chooser with runtime permission prompts, launcher badge
 * broadcasts, and URL matching against JSON domain lists from settings. Several methods read
 * static references held by other classes, such as the main activity, its web view and the intro
 * activity, and skip their work when those are null. Location results flow to the
 * LocationScriptResult given to setLocationInterface, so it must be set before getLocation runs.
 * Tab images are fetched off the UI thread by the nested AsyncTask.
 */
package com.galritro.doznut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.belvatix.doznut.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each instance keeps the Context it was built with for system services, resources and settings,
 * while the static toast, its layout and the capture URI are shared by every instance.
 */
public class ClsDn {

    /**
     * Assigned once in the constructor. showPermissionDialog casts it to ActMain, so that method
     * needs an instance built with the main activity.
     */
    private Context dnCon = null;
    /**
     * Custom toast view, inflated on the first showToast call and reused afterwards so later
     * messages only replace its text.
     */
    private static View layout;
    /**
     * Single Toast shared by all instances, so a new message reuses the same toast instead of
     * queueing another one.
     */
    private static Toast toast;
    /**
     * Fallback locator used when Play services are unavailable; created lazily in getLocation and
     * reused on later calls.
     */
    private GPS gps = null;
    /**
     * Receiver of latitude and longitude. It is passed to the GPS fallback and called from
     * getCurrentLocation, so setLocationInterface must run before getLocation.
     */
    private LocationScriptResult locationScriptResult;
    /**
     * Target of the camera capture, set just before the capture intent starts; static so it stays
     * readable after this helper instance is gone.
     */
    public static Uri mImageCaptureUri;

    //위치 변수
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Requested update interval in milliseconds; the callback unregisters on its first fix, so
     * only one update is used per request.
     */
    private static final long UPDATE_INTERVAL = 5000; //5초
    private static final long FASTEST_INTERVAL = 5000; //5초

    /**
     * Snapshot of ActMain.mainAct taken at construction; it scopes the last-location success
     * listener and stays null if no main activity existed then.
     */
    private ActMain mainAct = null;

    ClsSetting setting;

    /**
     * Binds the Context, captures the main activity and creates the settings object that
     * checkPersonalDomain uses for the device code.
     */
    public ClsDn(Context con){
        if (dnCon == null) {
            dnCon = con;
        }

        if (mainAct == null) {
            mainAct = (ActMain) ActMain.mainAct;
        }

        setting = new ClsSetting(con);
    }

     /***********************************************************
      * 설명: site Domain 가져오기
      ***********************************************************/
    public String getSiteDomain(){
        // Reads "siteDomain" from the "appData" preferences, falling back to an empty string when
        // nothing was stored.
        return new ClsPreferences().getPreferences(dnCon, "appData", "siteDomain", "");
    }

    /***********************************************************
     * 설명: api url get
     ***********************************************************/
    public String getApiUrl(){
        // Chooses the HTTPS host only when the app_server string resource is exactly "real"; any
        // other value selects the test host.
        return "real".contentEquals(dnCon.getString(R.string.app_server)) ? "https://api.service.example" : "http://api.test.example";
    }

     /***********************************************************
      * 설명: 로그 출력
      *
      * e 에러
      * d debug
      * i info
      * w warning
      * v verbose
      ***********************************************************/
    public void dnLog(String key, String messages) {
        // Index 3 skips the stack-walk frames and dnLog's own frame to reach dnLog's caller, so
        // calling dnLog through another wrapper would report the wrapper instead.
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // Keeps only the simple class name, e.g. "com.galritro.doznut.ActMain" becomes "ActMain".
        String classNm = ste[3].getClassName().substring(ste[3].getClassName().lastIndexOf(".") + 1);
        String funcNm = Thread.currentThread().getStackTrace()[3].getMethodName();
        int lineNo = Thread.currentThread().getStackTrace()[3].getLineNumber();
        // Every level logs under the tag "AppLog" with a prefix like "[ActMain.onCreate():120]"; a
        // key other than e, d, i, w or v prints nothing.
        switch (key) {
            case "e":
                Log.e("AppLog", "[" + classNm + "." + funcNm + "()" + ":" + lineNo + "]" + messages);
                break;

            case "d":
                Log.d("AppLog", "[" + classNm + "." + funcNm + "()" + ":" + lineNo + "]" + messages);
                break;

            case "i":
                Log.i("AppLog", "[" + classNm + "." + funcNm + "()" + ":" + lineNo + "]" + messages);
                break;

            case "w":
                Log.w("AppLog", "[" + classNm + "." + funcNm + "()" + ":" + lineNo + "]" + messages);
                break;

            case "v":
                Log.v("AppLog", "[" + classNm + "." + funcNm + "()" + ":" + lineNo + "]" + messages);
                break;
        }
    }

     /***********************************************************
      * 설명: 네트워크 연결 상태 체크
      ***********************************************************/
    public Boolean getNetworkConnectionStatus(){
        // Only the Wi-Fi and mobile network types are consulted; the result is true when either
        // one reports connected.
        ConnectivityManager manager = (ConnectivityManager) dnCon.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMobileConnect = false;
        boolean isWifiConnect = false;

        // getNetworkInfo returns null when the device lacks that network type, so each lookup is
        // null-checked before use.
        NetworkInfo nInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(nInfo != null) {
            isWifiConnect = nInfo.isConnected();
        }


        nInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(nInfo != null){
            isMobileConnect = nInfo.isConnected();
        }


        return (isWifiConnect || isMobileConnect);
    }

     /***********************************************************
      * 설명: app 종료
      ***********************************************************/
    public void finishApp(){
        // Reads the static main activity at call time rather than the mainAct field, so it still
        // works for instances built before the main activity existed.
        ActMain actMain = (ActMain) ActMain.mainAct;
        if (actMain != null){
            actMain.finish();
        }
    }

     /***********************************************************
      * 설명: 파일을 미디어 스캔하여 갤러리에 등록
      ***********************************************************/
    public void mediaScan(File file){
        try {
            //갤러리에 등록
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            dnCon.sendBroadcast(intent);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /***********************************************************
     * 설명: cache 폴더 리턴
     ***********************************************************/
    @SuppressLint("SdCardPath")
    public String getCacheFolder(){
        // Uses a hidden ".Dn" folder on external storage when it is mounted, otherwise under the
        // app's internal files directory; the trailing slash lets callers append a file name
        // directly.
        String path = "";
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED)) {
            //외부 저장소가 없을시 내부 저장소 사용
            path = dnCon.getFilesDir().getAbsolutePath() + "/.Dn/";
        }else{
            //외부 저장소 사용
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Dn/";
        }

        File dir = new File(path);
        // mkdir creates only the final folder, which works because both parent directories already
        // exist; the path is returned whether or not creation succeeded.
        if(!dir.exists()){
            dir.mkdir();
        }
        return path;
    }

     /***********************************************************
      * 설명: 로딩 보여주기
      ***********************************************************/
    public void showLoading(){
        // Targets the intro screen through its static reference; does nothing once that activity
        // is gone.
        ActIntro act = (ActIntro) ActIntro.introAct;
        if(act != null) {
            LinearLayout loadlayout = act.findViewById(R.id.introLoading);
            loadlayout.setVisibility(View.VISIBLE);
        }
    }

    /***********************************************************
     * 설명: 로딩 안보여주기
     ***********************************************************/
    public void hideLoading(){
        // Hides the intro image along with the loading panel so the content underneath becomes
        // visible.
        ActIntro act = (ActIntro) ActIntro.introAct;
        if(act != null) {
            LinearLayout loadlayout = act.findViewById(R.id.introLoading);
            NetworkImageView introImage = act.findViewById(R.id.introImage);

            loadlayout.setVisibility(View.GONE);
            introImage.setVisibility(View.GONE);
        }
    }

     /***********************************************************
      * 설명: 화면 부드럽게 이동
      ***********************************************************/
    public void moveActivity(Activity act, Class mvclass){
        // The new screen slides in from the bottom while the current one holds still.
        Intent intent = new Intent( act, mvclass );
        act.startActivity(intent);
        act.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
    }

     /***********************************************************
      * 설명: 화면 부드럽게 이동
      ***********************************************************/
    public void moveActivityDatas(Activity act, Class mvclass, HashMap<String, String> infos){
        Intent intent = new Intent( act, mvclass );
        // Copies every map entry into the intent as a String extra under the same key; a null map
        // throws here.
        Iterator<String> set = infos.keySet().iterator();
        while( set.hasNext() )
        {
            // 키 얻기
            String getKey = set.next() ;
            intent.putExtra(getKey, infos.get(getKey));
        }
        act.startActivity(intent);
        act.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
    }

    /***********************************************************
     * 설명: 토스트창 보여주기
     ***********************************************************/
    @SuppressLint("Inflateparams")
    public void showToast(Context act, String message) {

        // "end" is a control word that cancels the visible toast; when no toast exists yet, "end"
        // falls through and is displayed as ordinary text.
        if(message.equals("end") && toast != null){
            toast.cancel();
            return;
        }

        // toast 가 널일때만 toast 생성
        if (toast == null) {
            // Built from the application context, anchored at the bottom and raised by 200 pixels.
            toast = new Toast(act.getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 200);
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        // The inflated view is attached once, and each call then only rewrites the TextView inside
        // it.
        if (layout == null) {
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.custom_toast, null, false);
            toast.setView(layout);
        }


        TextView tv = layout.findViewById(R.id.toast_text);
        tv.setText(message);

        toast.show();
    }

     /***********************************************************
      * 설명: base 64 encode
      ***********************************************************/
    private String getBase64encode(String stData){
        // Base64.DEFAULT wraps output at 76 characters with newlines. A 128-character SHA-512 hex
        // string becomes 172 characters split as 76, 76 and 20, each followed by a newline.
        return Base64.encodeToString(stData.getBytes(), Base64.DEFAULT);
    }

     /***********************************************************
      * 설명: encript sha512
      ***********************************************************/
    private String encryptSha512(String plainText) {
        // Hashes the platform-default bytes of the text with SHA-512 and returns 128 lowercase hex
        // characters, or an empty string if the algorithm is missing.
        try {
            String generatedPassword = "";

            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(plainText.getBytes());

            byte byteData[] = md.digest();

            //convert the byte to hex format
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++) {
                // Each byte is sign-extended to int before conversion. For example, byte -102
                // gives "ffffff9a" and the last two characters "9a" are kept, while byte 5 gives
                // "5" and is padded to "05".
                String hex = Integer.toHexString(Byte.valueOf(byteData[i]));
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex.substring(hex.length() - 2));
            }

            generatedPassword = sb.toString();
            return generatedPassword;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

     /***********************************************************
      * 설명: 앨범,카메라 선택 다이얼로그
      ***********************************************************/
    public void showSelCameraAlbumDialog(final Activity act, String albumType){
        // Creates a local ClsSetting that shadows the field, and stores the album type before the
        // chooser appears.
        final ClsSetting setting = new ClsSetting(dnCon);
        final ClsLang lang = new ClsLang(act);

        final Dialog dialog = new Dialog(act);

        setting.setAlbumType(albumType);

        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A throwaway RelativeLayout acts as parent so the layout's root parameters resolve, but
        // the view is not attached to it.
        View view = inflater.inflate(R.layout.custom_select_camera_album, new RelativeLayout(act), false);

        LinearLayout  custom_select_album       = view.findViewById(R.id.custom_select_album);
        TextView      custom_select_album_text  = view.findViewById(R.id.custom_select_album_text);

        LinearLayout  custom_select_camera      = view.findViewById(R.id.custom_select_camera);
        TextView      custom_select_camera_text = view.findViewById(R.id.custom_select_camera_text);


        custom_select_album_text.setText    (lang.getLang("custom_select_album_text"));
        custom_select_camera_text.setText   (lang.getLang("custom_select_camera_text"));

        custom_select_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android 6 on, album browsing needs both storage permissions. If either is
                // missing, the explanation dialog requests them with code 11, and the chooser
                // stays open so the user can tap again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(dnCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            dnCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        // 한 번 거부한 뒤에도 설명과 함께 다시 요청
                        showPermissionDialog("permission_storage", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 11, lang);

                        return;
                    }
                }
                dialog.dismiss();

                //앨범 처리
                moveActivity(act, ActAlbumList.class);
                // moveActivity already applies this same transition, so the pair is set twice.
                act.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
            }
        });
        custom_select_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The camera path also needs CAMERA on top of the two storage permissions, and it
                // requests all three with code 12.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(dnCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            dnCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            dnCon.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ){
                        // 한 번 거부한 뒤에도 설명과 함께 다시 요청
                        showPermissionDialog("permission_camera", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 12, lang);
                        return;
                    }
                }
                dialog.dismiss();

                //카메라 처리
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                Date date = new Date();
                // The yyyyMMdd_HHmmss stamp gives one file name per second, so two captures within
                // the same second share a name.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

                String file_name = "dn_" + dateFormat.format(date) + ".jpg";
                mImageCaptureUri = Uri.fromFile(new File(getCacheFolder(), file_name));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    mImageCaptureUri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", new File(getCacheFolder(), file_name));
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                // The result comes back to the calling activity with request code 100, and the
                // photo is at mImageCaptureUri.
                act.startActivityForResult(intent, 100);

            }
        });

        // requestWindowFeature has to run before setContentView, or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Outside touches and the default back handling are disabled; the key listener below
        // dismisses on back itself.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        dialog.show();
    }

    /**
     * 설명: 기기정보 가져오기
     **/
    public HashMap<String, String> getDeviceInfo() {
        // Builds a map of carrier name, model, manufacturer and SDK level; the carrier name can be
        // empty, for example without a SIM.
        TelephonyManager telManager = (TelephonyManager) dnCon.getSystemService(Context.TELEPHONY_SERVICE);
        HashMap<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("product", "" + telManager.getNetworkOperatorName());  //통신사명
        deviceInfo.put("model", android.os.Build.MODEL);                      //모델명
        deviceInfo.put("manufacturer", android.os.Build.MANUFACTURER);        //제조사
        deviceInfo.put("version", String.valueOf(Build.VERSION.SDK_INT));        //안드로이드 SDK버전

        return deviceInfo;
    }

    //배지카운트
    public void updateIconBadge(String titleStr, Context context, int cnt) {
        // Launchers that do not handle this action ignore the broadcast, so the badge only changes
        // on launchers that support it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", cnt);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherClassName(context));
        context.sendBroadcast(intent);

        // Also stores the count in the tab bar when that view exists; any exception there is
        // swallowed so the broadcast above still counts.
        try{
            //badgecount 값 저장
            if (Include_Tabbar.include_Tabbar != null)
               Include_Tabbar.include_Tabbar.saveBadgecnt(titleStr, cnt);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Finds this package's launcher activity by resolving a MAIN/LAUNCHER intent limited to the
     * package, takes the first match, and returns an empty string when none resolves.
     */
    private String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        if (resolveInfos != null && resolveInfos.size() > 0) {
            return resolveInfos.get(0).activityInfo.name;
        }

        return "";
    }



     /***********************************************************
      * 설명: security code 생성
      ***********************************************************/
    public String createSecurityCode(){
        //security code 생성
        long time = System.currentTimeMillis();
        // Both stamps use the device's default time zone. HHyyyyMM is hour, year and month, and
        // ddHHyyyy is day, hour and year, so the code stays the same within one clock hour and
        // changes on the next.
        SimpleDateFormat dayTime = new SimpleDateFormat("HHyyyyMM", Locale.KOREA);
        String timeStr = dayTime.format(new Date(time));

        SimpleDateFormat dayTime2 = new SimpleDateFormat("ddHHyyyy", Locale.KOREA);
        String timeStr2 = dayTime2.format(new Date(time));

        // The two stamps are joined with fixed text, hashed with SHA-512 to hex, and the hex is
        // Base64 encoded, which yields 172 characters plus line breaks.
        String secCode = "SECRET_PREFIX" + timeStr2 + "SECRET_SUFFIX" + timeStr;
        String sec_code = getBase64encode(encryptSha512(secCode));

        return sec_code;
    }



    public String checkPersonalDomain(String url){
        String checkUrl = url;
        // Any URL containing the text "null" is treated as empty.
        if (checkUrl.contains("null")){
            checkUrl = "";
        }

        // 빈 url은 기본 사이트 주소로 비교
        if (checkUrl.equals("")){
            // An empty URL is replaced by the site domain plus the device code, so the site's own
            // address is tested against the list.
            checkUrl = getSiteDomain() + "/?app_device_code=" + setting.getDeviceCode();
        }

        Boolean localPass = false;

        String personalDomainList = new ClsSetting(dnCon).getPersonalDomainList();
        String lowCaseUrl = checkUrl.toLowerCase();

        // The test reads the original url, not checkUrl, so an empty input still goes through
        // domain matching.
        if(url.startsWith("/")){
            localPass = true;
        }else {
            if (!"".contentEquals(personalDomainList)) {
                try {
                    JSONArray domaindatas = new JSONArray(personalDomainList);
                    for (int i = 0; i < domaindatas.length(); i++) {
                        String slcUrl = lowCaseUrl.replace("https://", "").replace("http://", "");
                        String domain = domaindatas.getString(i).toLowerCase();

                        dnLog("d", slcUrl +" => " + domain);

                        if (slcUrl.startsWith(domain)){
                            // 도메인은 소문자로 찾고, 경로와 파라미터는 원래 대소문자로 둠
                            url = checkUrl.substring(lowCaseUrl.indexOf(domain) + domain.length());
                            url = url.replace("https://", "");
                            url = url.replace("http://", "");

                            localPass = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!localPass) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
        }
        dnLog("d", url);

        return url;
    }

    /**
     * Returns true when any listed domain appears anywhere in the lowercased URL (a substring
     * test, unlike the prefix test in checkPersonalDomain); an empty list or malformed JSON gives
     * false.
     */
    public Boolean checkLocalMoveDomainList(String url){
        String localMoveDomainList = new ClsSetting(dnCon).getLocalMoveDomainList();
        String lowCaseUrl = url.toLowerCase();

        if (!"".contentEquals(localMoveDomainList)) {
            try {
                JSONArray domaindatas = new JSONArray(localMoveDomainList);
                for (int i = 0; i < domaindatas.length(); i++) {
                    String domain = domaindatas.getString(i).toLowerCase();

                    dnLog("d", lowCaseUrl +" => " + domain);

                    if (lowCaseUrl.contains(domain)){
                        return true;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Uses the same substring matching as checkLocalMoveDomainList, but against the share-move
     * domain list.
     */
    public Boolean checkShareMoveDomainList(String url){
        String shareMoveDomainList = new ClsSetting(dnCon).getShareMoveDomainList();
        String lowCaseUrl = url.toLowerCase();

        if (!"".contentEquals(shareMoveDomainList))
        {
            try {
                JSONArray domaindatas = new JSONArray(shareMoveDomainList);
                for (int i = 0; i < domaindatas.length(); i++) {
                    String domain = domaindatas.getString(i).toLowerCase();

                    dnLog("d", lowCaseUrl + " => " + domain);

                    if (lowCaseUrl.contains(domain)){
                        return true;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

     /***********************************************************
      * 설명: 날짜 형식 리턴
      * 예 )yyyy-MM-dd HH:mm:ss
      ***********************************************************/
    public String getDate(String type){
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(type, Locale.getDefault());
        return dateFormatter.format(System.currentTimeMillis());
    }

     /***********************************************************
      * 설명: app 패키지 정보
      ***********************************************************/
    public PackageInfo getPackageInfo(){
        PackageInfo pInfo = null;
        try {
            // Returns null when the lookup fails, so callers have to check before reading fields.
            pInfo = dnCon.getPackageManager().getPackageInfo(dnCon.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo;
    }

     /***********************************************************
      * 설명: 키보드 내리기
      ***********************************************************/
    public void hideKeyboard(){
        // Uses the main web view's window token, and does nothing while that view is null.
        InputMethodManager imm = ((InputMethodManager)dnCon.getSystemService(Context.INPUT_METHOD_SERVICE));
        if (ActMain.mainWb != null) {
            imm.hideSoftInputFromWindow(ActMain.mainWb.getWindowToken(), 0);
        }
    }

     /***********************************************************
      * 설명: 키보드 올리기
      ***********************************************************/
    public void showKeyboard(){
        ActMain act = (ActMain) ActMain.mainAct;
        if (act != null) {
            InputMethodManager imm = ((InputMethodManager) dnCon.getSystemService(Context.INPUT_METHOD_SERVICE));
            if (act.getCurrentFocus() != null) {
                // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, and only shows
                // it when the main activity has a focused view.
                imm.showSoftInput(act.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
            }
        }
    }

     /***********************************************************
      * 설명: state 파라미터 만들기
      ***********************************************************/
    public String getUrlstate(boolean flag, String sec_code, String app_code, String url){
        // With no URL given, the back_url query parameter of the web view's current page is used;
        // if that is absent, String.format writes "null".
        if (url == null){
            url = ActMain.mainWb.getUrl();
            Uri uri = Uri.parse(url);
            url = uri.getQueryParameter("back_url");
        }

        // Example: flag true, url "/home", codes "S" and "A" give "&state=/home|S|A|merge"; the
        // values are joined as given, without encoding.
        if (flag){
            return String.format("&state=%s|%s|%s|%s",url,sec_code,app_code, "merge");
        }else{
            return String.format("&state=%s|%s|%s", url,sec_code,app_code);
        }
    }

    /***********************************************************
     * 설명: android language get
     ***********************************************************/
    public String getDeviceLanguage() {
        // Taiwan and mainland China map to "tw" and "cn". Every other region returns the language
        // code, so Korean gives "ko" and Hong Kong Chinese gives "zh".
        Locale systemLocale = dnCon.getResources().getConfiguration().locale;
        String country = systemLocale.getCountry();
        String language = systemLocale.getLanguage();
        String support = "";
        switch (country) {
            case "TW":
                support = "tw";
                break;
            case "CN":
                support = "cn";
                break;
            default:
                support =language;
                break;
        }
        return support;
    }

    /**
     * Shows a non-cancelable message whose only button requests the permissions with the given
     * code. The Context must be ActMain, and the outcome arrives in that activity's permission
     * result callback.
     */
    public void showPermissionDialog(String msg, final String permission[], final int requestCode, final ClsLang lang){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(dnCon);
        alertBuilder.setMessage(lang.getLang(msg)) .setCancelable(false) .setNegativeButton(lang.getLang("confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ActivityCompat.requestPermissions(((ActMain)dnCon), permission, requestCode);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * True for null, blank or whitespace-only strings, and empty Map, List or Object[]. Primitive
     * arrays such as int[] and all other objects count as non-empty.
     */
    public boolean isEmpty(Object obj) {
        if (obj == null)
            return true;

        if ((obj instanceof String) && (((String) obj).trim().length() == 0)) {
            return true;
        }

        if (obj instanceof Map) {
            return ((Map) obj).isEmpty();
        }

        if (obj instanceof List) {
            return ((List) obj).isEmpty();
        }

        if (obj instanceof Object[]) {
            return (((Object[]) obj).length == 0);
        }

        return false;
    }

    /***********************************************************
     * 설명: 위치정보 가져오기
     ***********************************************************/
    public void getLocation() {
        // When both GPS and network providers are off, the user is sent toward settings and no
        // location is requested; getLocation has to be called again afterwards.
        if (!checkLocationServiceSetting()) {
            showLocationServiceSettingDialog();
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both coarse and fine permissions are required. If either is missing, they are
                // requested with code 10 and the method returns, so it must be called again after
                // the grant.
                if(dnCon.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || dnCon.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(ActMain.mainAct, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                    // 권한이 없으면 위치를 요청하지 않음
                    return;
                }
            }

            // The fused provider is used when Play services report SUCCESS; otherwise the GPS
            // fallback is given the current result receiver.
            if( checkPlayServices() ) {
                fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(dnCon);
                LocationRequest locationRequest = new LocationRequest()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(UPDATE_INTERVAL)
                        .setFastestInterval(FASTEST_INTERVAL);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                builder.addLocationRequest(locationRequest);

                LocationCallback locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }

                        for (Location location : locationResult.getLocations()) {

                            if (location != null) {

                                // On the first non-null fix the callback unregisters itself and
                                // reads the last known location, so each getLocation call ends in
                                // a single reading.
                                fusedLocationProviderClient.removeLocationUpdates(this);
                                getCurrentLocation();
                            }
                        }

                    }
                };

                // Callbacks run on the calling thread's looper, so this needs to be called from
                // the main thread or another looper thread.
                fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            } else{
                // One fallback object is kept per instance and reused on later calls.
                if (gps==null)
                    gps = new GPS(dnCon);
                gps.getLocation(locationScriptResult);
            }

        }
    }

    public void setLocationInterface(LocationScriptResult _locationScriptResult){
        locationScriptResult = _locationScriptResult;
    }

    /**
     * 설명: 위치서비스 활성화 여부 체크
     **/
    private boolean checkLocationServiceSetting(){
        LocationManager manager = (LocationManager) dnCon.getSystemService(Context.LOCATION_SERVICE);

        // True when either the GPS or the network provider is enabled.
        return (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }


    private void  showLocationServiceSettingDialog() {
        final ClsLang lang = new ClsLang(dnCon);

        // Built on the static main activity rather than dnCon, so a window-capable activity
        // context backs the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ActMain.mainAct);

        builder.setTitle(lang.getLang("location_service_disable"));
        builder.setMessage(lang.getLang("location_service_edit"));
        builder.setCancelable(true);
        builder.setPositiveButton(lang.getLang("setting"),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface d,int id) {
                        // Opens the system location settings; nothing waits for the user to
                        // return.
                        Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        ActMain.mainAct.startActivity(intent);
                    }
                });

        builder.setNegativeButton(lang.getLang("cancel"),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface d,int id) {
                        d.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * 구글플레이스 서비스 체크
     **/
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(dnCon);

        // Any other status, such as missing, outdated or disabled services, returns false and
        // leads to the GPS fallback.
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * 설명: 현재위치 가져오기
     **/
    @SuppressLint("MissingPermission")
    private void getCurrentLocation() {
        // Location permissions were checked in getLocation before this path runs. The last
        // location can still be null, in which case the receiver gets -1.0 for both coordinates.
        Task<Location> task = fusedLocationProviderClient.getLastLocation();

        // Tying the listener to mainAct removes it when that activity stops.
        task.addOnSuccessListener(mainAct,
                new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            locationScriptResult.locationResult(location.getLatitude(), location.getLongitude());
                        } else {
                            locationScriptResult.locationResult(-1.0, -1.0);
                        }
                    }
                }
        );
    }

     /***********************************************************
      * 설명: 이미지 비트맵 리턴
      ***********************************************************/
    public static class NetworkImageBitmapReturn extends AsyncTask<String, Void, Bitmap> {
        /**
         * Downloads an image on a background thread and passes the bitmap to the interface as
         * either an add or a change of the view with the given id.
         */
        Bitmap bm;
        /**
         * Static, so every task shares the URL of the last successful download.
         */
        static String old_image = "";
        private DoznutInterface doznutInterface;
        String actionStr;
        int viewId;


        /**
         * The image URL is passed as the first argument to execute.
         */
        NetworkImageBitmapReturn(DoznutInterface _doznutInterface, String _actionStr, int _viewId){
            doznutInterface = _doznutInterface;
            actionStr = _actionStr;
            viewId = _viewId;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                // 같은 이미지로의 교체만 건너뜀 (탭 추가는 같은 아이콘이어도 받음)
                if ("change".equals(actionStr) && old_image.equals(strings[0])){
                    actionStr = "old";
                }else{
                    URL url = new URL(strings[0]);
                    InputStream is = url.openStream();
                    // On a failed download or decode, bm stays null and null is returned, which
                    // add or change still passes to the interface.
                    bm = BitmapFactory.decodeStream(is);
                    is.close();
                    // 받지 못한 이미지는 다음 요청에서 다시 받음
                    if (bm != null) old_image = strings[0];
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap img) {
            try {
                // "old" matches no case, so a repeated change leaves the view untouched.
                switch (actionStr) {
                    case "add":
                        doznutInterface.addImage(viewId, img);
                        break;

                    case "change":
                        doznutInterface.changeImage(viewId, img);
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
