/*
 * Wraps the app's calls to its server API. Most methods build a form map of site_code plus, as
 * needed, unit_code, device_code and a fresh s_code, post it to a path under ApiUrl through the
 * shared Volley queue, and copy fields of the JSON reply into ClsSetting, preferences or the UI.
 * Startup runs through initAppInfo, whose success handler stores the server's settings and then
 * calls checkPushLogSwitch, main.checkFCM and setSiteDomain, which in turn moves ActMain to step
 * 2. The launch image runs through getLaunchImg, then actionStartImage and launchImgDownload,
 * which share one cache file per site; getPushCnt and imgDownload instead block on a
 * RequestFuture. Two AsyncTasks send multipart uploads through Apache HttpClient and then close
 * the album screens.
 */
package com.galritro.doznut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.RequestFuture;
import com.belvatix.doznut.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import volley.DnVolleyRequest;
import volley.DnVolleySingleton;
import volley.DoVolleyErrorListener;

/**
 * Each instance builds its own helpers from the Context given to the constructor. Use an Activity
 * Context when calling setSiteDomain or the launch-image methods, because their paths cast it to
 * Activity.
 */
public class ClsDnApi {
    private ClsDn dn = null;
    private ClsSetting setting = null;
    private ClsLang lang = null;
    private ClsImageUtil imageUtil = null;

    /**
     * Source of resources, preferences and the Volley queue for every call; the error path of
     * setSiteDomain and the cached-image path of actionStartImage cast it to Activity.
     */
    private Context dnApiCon = null;
    /**
     * Read once from the static ActMain.mainAct at construction, so it is whichever ActMain was
     * current then; initAppInfo, setSiteDomain and setHashKey use it.
     */
    private ActMain main;

    public ClsDnApi(Context con) {
        // Fields start out null, so on a new instance each of these checks passes and every helper
        // is built against con.
        if(dnApiCon == null) dnApiCon = con;
        if(dn == null) dn = new ClsDn(dnApiCon);
        if(imageUtil == null) imageUtil = new ClsImageUtil(dnApiCon);
        if(setting == null) setting = new ClsSetting(dnApiCon);
        if(lang == null) lang = new ClsLang(dnApiCon);
        // Field initializers run before the constructor body even though ApiUrl is declared below,
        // so it still holds its initial value here and is filled from dn.getApiUrl(); each
        // endpoint path is appended to it.
        if("".contentEquals(ApiUrl)) ApiUrl = dn.getApiUrl();
        main = (ActMain) ActMain.mainAct;
    }

    /**
     * Base URL for all server endpoints; assigned only in the constructor and not changed
     * afterwards.
     */
    private String ApiUrl = "";


    /**
     * Fetches the site domain and the domain lists. It is called from initAppInfo's success
     * handler after unit_code has been stored, so the unit code read below is the value the server
     * just returned.
     */
    private void setSiteDomain() {
        dn.dnLog("d", "start");
        final String url = ApiUrl + "/android/get_site_domain.cm";

        final String s_code = dn.createSecurityCode();
        final String site_code = dnApiCon.getString(R.string.site_code);
        String unit_code = setting.getUnitCode();

        HashMap<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(site_code) || !site_code.equals("")) params.put("site_code", site_code);
        params.put("unit_code", unit_code);
        params.put("s_code", s_code);

        DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray value_array = null;
                        try {
                            dn.dnLog("e", response.toString());

                            // Each key is handled in its own block: an absent or null key skips
                            // only that block, but a present domain_list that is not an array
                            // throws JSONException and skips the blocks after it.
                            if (response.length() > 0 &&
                                    !response.isNull("site_domain")) {
                                ClsPreferences preferences = new ClsPreferences();
                                // Saved before main.initMainStep(2) runs, so the domain is already
                                // in the appData preferences when ActMain advances.
                                preferences.setPreferences(dnApiCon, "appData", "siteDomain", response.getString("site_domain"));
                                // Only a reply carrying site_domain advances ActMain from here;
                                // without it startup does not reach step 2 through this call.
                                main.initMainStep(2);
                            }
                            if (response.length() > 0 &&
                                    !response.isNull("domain_list")) {
                                value_array = response.getJSONArray("domain_list");
                                dn.dnLog("d", value_array.toString());
                                // The array is stored as its JSON text, e.g. ["x","y"] is saved as
                                // exactly that string, so readers must parse it again.
                                setting.setPersonalDomainList(value_array.toString());
                            }
                            if (response.length() > 0 &&
                                    !response.isNull("local_move_domain_list")) {
                                value_array = response.getJSONArray("local_move_domain_list");
                                dn.dnLog("d", value_array.toString());
                                setting.setLocalMoveDomainList(value_array.toString());
                            }
                            if (response.length() > 0 &&
                                    !response.isNull("share_move_domain_list")) {
                                value_array = response.getJSONArray("share_move_domain_list");
                                dn.dnLog("d", value_array.toString());
                                setting.setShareMoveDomainList(value_array.toString());
                            }
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },

                new DoVolleyErrorListener(this) {
                    @Override
                    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
                    public void onErrorResponse(VolleyError error) {
                        // Attaches the failing URL to the error as a suppressed throwable before
                        // it is passed to the parent listener; addSuppressed needs API 19, hence
                        // the TargetApi annotation on these handlers.
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("d", error.toString());
                        ClsLang lang = new ClsLang(dnApiCon);
                        // A failed domain lookup ends the screen: after the toast the Context is
                        // cast to Activity and finished.
                        dn.showToast(dnApiCon, lang.getLang("network_error"));
                        ((Activity) dnApiCon).finish();
                    }
                }
        );

        // The call is asynchronous: the method returns at once and the listeners run later when
        // Volley delivers the reply or the error.
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest);
    }

    /**
     * Marks a push as read and returns the push's URL after dn.checkPersonalDomain. The return
     * does not wait for the server; the badge update from push_cnt happens later in onResponse.
     * pushKeyset needs alarmIdx and pushUrl entries; a missing entry yields null for that value.
     */
    public String pushRead(HashMap<String, String> pushKeyset) {
        final String url = ApiUrl + "/android/set_fcm_push_read.cm";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", setting.getUnitCode());
        params.put("device_code", setting.getDeviceCode());
        params.put("push_idx", pushKeyset.get("alarmIdx"));

        DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // put push count update.
                            dn.updateIconBadge("alarm", dnApiCon, response.getInt("push_cnt"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("d", error.toString());
                    }
                }
        );

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest);

        return dn.checkPersonalDomain(pushKeyset.get("pushUrl"));
    }

    /**
     * Sends an error report; errorData must hold type, error_log and use_commnet for those fields
     * to be sent.
     */
    public void setError(final JSONObject errorData) {
        final String url = ApiUrl + "/android/set_error.cm";
        HashMap<String, String> params = new HashMap<String, String>();
        // Keys are added in order inside one try, so the first failure, e.g. errorData without
        // type, leaves that key and every later one out, while the request below is still sent
        // with the keys added before it.
        try {
            params.put("site_code", dnApiCon.getString(R.string.site_code));
            params.put("app_name", dnApiCon.getString(R.string.app_name));
            params.put("package_name", dn.getPackageInfo().packageName);
            params.put("app_version_code", dn.getPackageInfo().versionCode + "");
            params.put("android_version", dn.getDeviceInfo().get("version"));
            params.put("phone_model", dn.getDeviceInfo().get("model"));
            params.put("manufacturer", dn.getDeviceInfo().get("manufacturer"));
            params.put("product", dn.getDeviceInfo().get("product"));
            // Time of sending, at minute precision, not the time the error happened.
            params.put("use_crash_date", dn.getDate("yyyy-MM-dd HH:mm"));
            params.put("type", errorData.getString("type"));
            params.put("error_log", errorData.getString("error_log"));
            params.put("use_commnet", errorData.getString("use_commnet"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dn.dnLog("e", response.toString());
                    }
                },
                new Response.ErrorListener() {
                    // A plain ErrorListener rather than DoVolleyErrorListener, so a failed report
                    // is only logged.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dn.dnLog("d", error.toString());
                    }
                }
        );

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest);
    }

    /**
     * Set FCM ID
     **/
    public void setFcmId(final String fcmId) {
        // Registers the push token together with the unique ID that initAppInfo stores through
        // setting.setUniqueID; the reply is only logged.
        final String url = ApiUrl + "/android/set_fcm_id.cm";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("fcm_id", fcmId);
        params.put("device_serial", setting.getUniqueID());

        DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            dn.dnLog("i", response.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("i", error.toString());
                    }
                }
        );

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest);
    }

    /**
     * Reports that a push arrived; the reply is logged only when msg is SUCCESS.
     */
    public void pushReceiveComplete(String alarmIdx) {
        final String url = ApiUrl + "/android/set_push_log.cm";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("alarm_idx", alarmIdx);
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("device_code", setting.getDeviceCode());

        DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any other msg is ignored; a reply without msg throws JSONException,
                            // which is printed.
                            if ("SUCCESS".contentEquals(response.getString("msg"))) {
                                dn.dnLog("i", response.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("i", error.toString());
                        Toast.makeText(dnApiCon, "", Toast.LENGTH_SHORT).show();
                    }
                }
        );
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest);
    }

    /**
     * Startup registration: sends device, app and language details, then on a SUCCESS reply copies
     * the server settings into ClsSetting and starts the follow-up calls.
     */
    public void initAppInfo(final String uniqueID) {
        final String url = ApiUrl + "/android/init_app_info.cm";

        String s_code = dn.createSecurityCode();
        // Fetched once and reused for three fields, whereas setError calls getDeviceInfo for each
        // field.
        HashMap<String, String> deviceInfo = dn.getDeviceInfo();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("site_code", dnApiCon.getString(R.string.site_code));
        // Sent upper-cased, the same form used when the server's language is stored below.
        params.put("language", dn.getDeviceLanguage().toUpperCase());
        params.put("device_type", "android");
        params.put("device_serial", uniqueID);
        params.put("device_manufacturer", deviceInfo.get("manufacturer"));
        params.put("device_model", deviceInfo.get("model"));
        params.put("app_version", dn.getPackageInfo().versionCode + "");
        params.put("version_string", dn.getPackageInfo().versionName);
        params.put("system_version", deviceInfo.get("version"));
        params.put("s_code", s_code);
        // The stored lang version lets the reply decide whether lang_data needs replacing.
        params.put("lang_version", setting.getLangVersion());
        params.put("device_code", setting.getDeviceCode());

        DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Each getString or getBoolean below throws if its key is missing, so
                            // one absent required key such as brand_color skips everything after
                            // it, including the three follow-up calls at the end.
                            if ("SUCCESS".contentEquals(response.getString("msg"))) {

                                dn.dnLog("i", response.toString());

                                setting.setBrandColor(response.getString("brand_color"));
                                setting.setUseBrandColorInStatusBar(response.getString("use_brand_color_in_status_bar"));
                                setting.setUnitCode(response.getString("unit_code"));
                                setting.setCopyProtection(response.getString("copy_protection"));
                                setting.setUniqueID(uniqueID);
                                // The boolean is stored as the string Y or N, the form ClsSetting
                                // takes for its flags here.
                                if (response.getBoolean("isSitelogin")) {
                                    setting.setUseLogin("Y");
                                } else {
                                    setting.setUseLogin("N");
                                }

                                // A substring test: stored EN and reply en give EN, which is
                                // already contained, so nothing is written.
                                if (!setting.getLanguage().contains(response.getString("language").toUpperCase())) {
                                    // save lang type
                                    setting.setLanguage(response.getString("language").toUpperCase());
                                }

                                // Optional keys are checked with isNull first, so their absence
                                // does not stop the handler.
                                if (!response.isNull("device_code")) {
                                    setting.setDeviceCode(response.getString("device_code"));
                                }

                                if (!response.isNull("push_cnt")) {
                                    // put push count update.
                                    dn.updateIconBadge("alarm", dnApiCon, response.getInt("push_cnt"));
                                }

                                if (!response.isNull("native_hash_key")) {
                                    String hash_code = response.getString("native_hash_key");
                                    // Stored directly; setHashKey later compares new keys against
                                    // this value.
                                    dn.setting.setNativeHashKey(hash_code);
                                }

                                // isNull is checked before getJSONObject so a missing key does not
                                // throw; an empty object builds no tab bar.
                                if (!response.isNull("tabbar_data") && response.getJSONObject("tabbar_data").length() != 0) {
                                    Include_Tabbar tabbar = new Include_Tabbar(main, response.getJSONObject("tabbar_data"));
                                    tabbar.view();
                                }

                                // Both keys must be present; lang_data is saved under the new
                                // version only when that version differs from the stored one, so
                                // an up-to-date client skips re-saving.
                                if (!response.isNull("lang_data") && !response.isNull("lang_version")) {
                                    String lang_version = response.getString("lang_version");
                                    if (!lang_version.equals(setting.getLangVersion())) {
                                        // stored lang data is outdated
                                        lang.setLang(lang_version, response.getJSONObject("lang_data"));
                                    }
                                }
                                // Order matters: these run only after the settings above are
                                // saved, and setSiteDomain reads the unit_code just stored.
                                checkPushLogSwitch();
                                main.checkFCM();
                                setSiteDomain();

                            } else if ("INSPECTION".contentEquals(response.getString("msg"))) {
                                // Maintenance reply: shows a non-cancelable dialog with end_date
                                // and content, and none of the follow-up calls run, so
                                // setSiteDomain and the step change it triggers are not reached.
                                InspectionDialog dialog = new InspectionDialog(
                                        dnApiCon,
                                        response.getString("end_date"),
                                        response.getString("content")
                                );
                                dialog.setCancelable(false);
                                dialog.getWindow().setGravity(Gravity.CENTER);
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("i", error.toString());
                    }
                }
        );

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest);
    }

    /**
     * Reads two push-log flags and stores each as Y or N; only a SUCCESS reply changes them, so
     * after an error the stored values stay as they were.
     */
    public void checkPushLogSwitch() {
        final String url = ApiUrl + "/android/check_push_log_switch.cm";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("site_code", dnApiCon.getString(R.string.site_code));

        DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if ("SUCCESS".contentEquals(response.getString("msg"))) {
                                dn.dnLog("i", response.toString());

                                if (response.getBoolean("all_push_log")) setting.setAllPushLog("Y");
                                else setting.setAllPushLog("N");

                                if (response.getBoolean("site_push_log")) setting.setSitePushLog("Y");
                                else setting.setSitePushLog("N");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("i", error.toString());
                    }
                }
        );

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest);
    }

    /**
     * Synchronous: future.get() blocks the calling thread with no timeout until the reply or the
     * error arrives, so on the UI thread it would stall the UI for the whole round trip.
     */
    public int getPushCnt(String fcmToken) {
        final String url = ApiUrl + "/android/get_fcm_push_cnt.cm";
        final String s_code = dn.createSecurityCode();
        // Stays 0 on any failure: network error, missing push_cnt or a value that does not parse
        // as an integer.
        int pushCnt = 0;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", setting.getUnitCode());
        params.put("fcm_token", fcmToken);
        params.put("s_code", s_code);

        // The future is the success listener; the error listener below forwards to it as well.
        final RequestFuture<JSONObject> future = RequestFuture.newFuture();

        DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params
                , future, new DoVolleyErrorListener(this) {
            @Override
            @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
            public void onErrorResponse(VolleyError error) {
                error.addSuppressed(new Throwable(url));
                super.onErrorResponse(error);
                dn.dnLog("d", error.toString());
                // the waiting get below ends with an ExecutionException, so the count stays 0
                future.onErrorResponse(error);
            }
        });

        // setRequest links the queued request to the future, so cancelling the future cancels the
        // request.
        future.setRequest(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest));

        try {
            JSONObject response = future.get();
            if (response.length() > 0 &&
                    !response.isNull("push_cnt")) {
                // push_cnt is read as a string and parsed, so a reply of 5 or "5" both give 5,
                // while "5a" throws NumberFormatException and leaves 0.
                pushCnt = Integer.valueOf(response.getString("push_cnt"));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dn.dnLog("d", "pushCnt : " + pushCnt);

        return pushCnt;
    }

    /**
     * Decides whether to show a launch image and whether to fetch it fresh. isReCreateLaunchImg Y
     * forces a download; actionStartImage passes Y when the cached file cannot be decoded.
     */
    @SuppressLint("SdCardPath")
    public void getLaunchImg(final NetworkImageView imgView, final String isReCreateLaunchImg) {
        final String url = ApiUrl + "/android/get_launch_img.cm";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", setting.getUnitCode());
        params.put("s_code", dn.createSecurityCode());

        DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // With these defaults a failed or non-SUCCESS reply ends in the else
                        // branch below: no image and dn.showLoading().
                        String launchImgUrl = "";
                        String isChangeImageUrl = "N";
                        String useLaunchImg = "N";

                        // Same path that launchImgDownload writes and actionStartImage reads; all
                        // three must stay identical.
                        File launchImgFile = new File(dn.getCacheFolder() + dnApiCon.getString(R.string.site_code) + "_launchImg.png");

                        try {
                            if ("SUCCESS".contentEquals(response.getString("msg"))) {
                                if (!response.isNull("launch_img_url")) {
                                    launchImgUrl = response.getString("launch_img_url");

                                    // image url compare.
                                    String cacheLaunchImgUrl = setting.getLaunchImgUrl();

                                    dn.dnLog("d", "new : " + launchImgUrl);
                                    dn.dnLog("d", "old : " + cacheLaunchImgUrl);

                                    // A new URL is stored right away, before any download has
                                    // finished, and marks the image as changed.
                                    if (!launchImgUrl.contentEquals(cacheLaunchImgUrl)) {
                                        // save launch image url to preferences DB
                                        isChangeImageUrl = "Y";
                                        setting.setLaunchImgUrl(launchImgUrl);
                                    }
                                }
                                if (!response.isNull("use_launch_img")) {
                                    // value : Y / N
                                    useLaunchImg = response.getString("use_launch_img");
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final String tempLaunchImgUrl = launchImgUrl;
                        // Worked case: URL unchanged, isReCreateLaunchImg N and the file present
                        // give isImageDown false, so the cached file is shown; any one of the
                        // three changing gives true and a fresh download.
                        if ("Y".contentEquals(useLaunchImg)) {
                            // show app_start_image
                            boolean isImageDown =
                                    "Y".contentEquals(isChangeImageUrl) ||
                                            "Y".contentEquals(isReCreateLaunchImg) ||
                                            !launchImgFile.exists();

                            // This request only probes the URL: the decoded bitmap is dropped and
                            // actionStartImage loads the image again by URL. Width and height 0
                            // ask Volley not to scale it.
                            ImageRequest imgRequest = new ImageRequest(tempLaunchImgUrl
                                    , new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    actionStartImage(imgView, tempLaunchImgUrl, isImageDown);
                                }
                            }, 0, 0, null,
                                    new DoVolleyErrorListener(ClsDnApi.this) {
                                        @Override
                                        @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
                                        public void onErrorResponse(VolleyError error) {
                                            error.addSuppressed(new Throwable(tempLaunchImgUrl));
                                            super.onErrorResponse(error);
                                            // retry with the other scheme
                                            if(tempLaunchImgUrl.contains("http://")) {
                                                actionStartImage(imgView, tempLaunchImgUrl.replace("http://", "https://"), isImageDown);
                                            }else if(tempLaunchImgUrl.contains("https://")) {
                                                actionStartImage(imgView, tempLaunchImgUrl.replace("https://", "http://"), isImageDown);
                                            }else {
                                                actionStartImage(imgView, tempLaunchImgUrl, isImageDown);
                                            }
                                        }
                                    });
                            DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(imgRequest);
                        } else {
                            // remove app_start_image
                            dn.showLoading();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("d", error.toString());
                    }
                });
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest);
    }

    /**
     * Shows the launch image either by URL through NetworkImageView, also saving it to the cache
     * file, or by decoding the cache file.
     */
    private void actionStartImage(NetworkImageView imgView, String launchImgUrl, boolean isImageDown) {
        if (isImageDown) {
            imgView.setImageUrl(launchImgUrl,
                    new ImageLoader(
                            DnVolleySingleton.getInstance(dnApiCon).getRequestQueue(),
                            new ImageLoader.ImageCache() {
                                // The support LruCache counts each entry as 1 by default, so this
                                // holds up to 10 bitmaps; a new ImageLoader and cache are built on
                                // every call, so nothing is shared between calls.
                                private final LruCache<String, Bitmap>
                                        mCache = new LruCache<String, Bitmap>(10);

                                public void putBitmap(String url, Bitmap bitmap) {
                                    mCache.put(url, bitmap);
                                }

                                public Bitmap getBitmap(String url) {
                                    return mCache.get(url);
                                }
                            }));
            imgView.setVisibility(View.VISIBLE);
            // A second fetch of the same URL, only to write the cache file for later launches; the
            // view itself is filled by the loader above.
            launchImgDownload(launchImgUrl);
        } else {
            // show the cached launch image
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) dnApiCon).runOnUiThread(new Runnable() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void run() {
                            // The decode runs inside runOnUiThread, so it happens on the UI
                            // thread; the new Thread only posts this work.
                            Bitmap bitmap = BitmapFactory.decodeFile(dn.getCacheFolder() + dnApiCon.getString(R.string.site_code) + "_launchImg.png");
                            // A null bitmap, from a missing or unreadable file, restarts
                            // getLaunchImg with Y, which makes isImageDown true on that pass.
                            if (bitmap == null) {
                                getLaunchImg(imgView, "Y");
                            } else {
                                BitmapDrawable drawable = new BitmapDrawable(dnApiCon.getResources(), bitmap);
                                // setBackground needs API 16, so older devices use
                                // setBackgroundDrawable; the cached image is set as the view's
                                // background, not loaded by URL.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    imgView.setBackgroundDrawable(drawable);
                                } else {
                                    imgView.setBackground(drawable);
                                }
                                imgView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    // download image file.
    private void launchImgDownload(String url) {
        // The error listener is null, so a failed download is dropped without notice and any older
        // cache file stays in place.
        ImageRequest imgRequest = new ImageRequest(url
                , new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                FileOutputStream fFos;
                File imgFile = new File(dn.getCacheFolder() + dnApiCon.getString(R.string.site_code) + "_launchImg.png");
                try {
                    // Opening the stream replaces any file already at this path, so each download
                    // overwrites the previous launch image.
                    fFos = new FileOutputStream(imgFile);
                    response.compress(Bitmap.CompressFormat.JPEG, 100, fFos);
                    fFos.close();
                    // Runs after the stream is closed, so the scan sees the finished file.
                    dn.mediaScan(imgFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 0, null, null);

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(imgRequest);
    }

    /**
     * Blocking image fetch limited to 20 seconds; returns null on interruption, error or timeout,
     * so callers need a null check, and the wait holds the calling thread.
     */
    public Bitmap imgDownload(String url) {
        dn.dnLog("e", url);
        Bitmap bitmap = null;
        RequestFuture<Bitmap> future = RequestFuture.newFuture();

        // The future serves as both listener and error listener, so a failed request surfaces as
        // an ExecutionException from get.
        ImageRequest imgRequest = new ImageRequest(url, future, 0, 0, null, future);
        future.setRequest(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(imgRequest));

        try {
            bitmap = future.get(20L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            dn.dnLog("e", "error1 : " + e.getMessage());
        } catch (ExecutionException e) {
            e.printStackTrace();
            dn.dnLog("e", "error2 : " + e.getMessage());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            dn.dnLog("e", "error3 : " + e.getMessage());
        } catch (TimeoutException e) {
            e.printStackTrace();
            dn.dnLog("e", "error4 : " + e.getMessage());
        }

        dn.dnLog("e", "push img - 7");

        return bitmap;
    }

    // login set
    public void setLogin(final String memberCode) {
        // Tells the server which member is logged in on this device; any successful reply marks
        // login status Y without its content being read.
        final String url = ApiUrl + "/android/set_login2.cm";
        String s_code = dn.createSecurityCode();
        String device_code = setting.getDeviceCode();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", setting.getUnitCode());
        params.put("s_code", s_code);
        params.put("member_code", memberCode);
        params.put("device_code", device_code);

        DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dn.dnLog("e", response.toString());
                        setting.setLoginStatus("Y");
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("d", error.toString());
                        // Failure shows a network-error toast but leaves the login status
                        // unchanged.
                        ClsLang lang = new ClsLang(dnApiCon);
                        dn.showToast(dnApiCon, lang.getLang("network_error"));
                    }
                }
        );

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest);
    }

    /**
     * Runs the upload on an AsyncTask; when it finishes, the album screens are closed.
     */
    public void setProfileImageUpload(String postImgPath) {
        new setProfileImageUploadTask().execute(postImgPath);
    }

    /**
     * An empty list starts no task, so in that case the album screens stay open.
     */
    public void postImageMultUpload(ArrayList<String> imgList) {
        if (imgList.size() > 0) {
            new postImageMultUploadTask().execute(imgList);
        }
    }

    // send the hash key when none is stored yet or it has changed.
    public void setHashKey(String newHashKey) {
        // Worked case: stored K1 and new K1 give neither flag and nothing is sent; stored K1 and
        // new K2 send K2. The hash_code in the reply, not newHashKey, is what gets stored.
        String oldHashKey = dn.setting.getNativeHashKey();
        Boolean isEmptyKey = "".contentEquals(oldHashKey);
        Boolean changeKey = !oldHashKey.contentEquals(newHashKey);

        if (isEmptyKey || changeKey) {
            final String url = ApiUrl + "/android/set_hash_key.cm";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("site_code", dnApiCon.getString(R.string.site_code));
            params.put("hash_key", newHashKey);

            DnVolleyRequest volleyRequest = new DnVolleyRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A reply without hash_code stores an empty key, so the next
                                // setHashKey call sends again.
                                String hashCode = (!response.isNull("hash_code")) ? response.getString("hash_code") : "";

                                dn.setting.setNativeHashKey(hashCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new DoVolleyErrorListener(this) {
                        @Override
                        @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
                        public void onErrorResponse(VolleyError error) {
                            error.addSuppressed(new Throwable(url));
                            super.onErrorResponse(error);
                            dn.dnLog("i", error.toString());
                            Toast.makeText(main, "", Toast.LENGTH_SHORT).show();
                        }
                    }
            );

            DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(volleyRequest);
        }
    }

    /**
     * Uploads images one at a time in list order, each as its own multipart POST, and hands every
     * non-empty reply to ActMain.
     */
    private class postImageMultUploadTask extends AsyncTask<ArrayList<String>, Void, String> {
        String siteCode = "", unitCode = "";
        ActMain mainAct = null;
        ActAlbumListSub albumListSub = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Resolved on the UI thread before doInBackground; mainAct is read only here, so a
            // later change of ActMain.mainAct is not seen by this task.
            siteCode = dnApiCon.getString(R.string.site_code);
            unitCode = setting.getUnitCode();
            if(mainAct == null) mainAct = (ActMain) ActMain.mainAct;
            if(albumListSub == null) albumListSub = (ActAlbumListSub) ActAlbumListSub.albumListSubAct;
        }

        @Override
        protected String doInBackground(ArrayList<String>... param) {
            String responseBody = "";
            // One security code is shared by every image in this batch.
            String s_code = dn.createSecurityCode();
            ArrayList<String> imgList = param[0];
            String targetFile = "";
            if (imgList.size() > 0) {
                for (int i = 0; i < imgList.size(); i++) {
                    String imgPath = imgList.get(i);
                    targetFile = imgPath;

                    // Case-sensitive substring test: a path containing .gif is sent as is; any
                    // other is first copied into the cache folder and the copy is uploaded.
                    if (!targetFile.contains(".gif")) {
                        targetFile = imageUtil.copyImg(targetFile, dn.getCacheFolder());
                    }
                    dn.dnLog("d", imgPath);

                    String request_url = ApiUrl + "/android/post_img_upload.cm";

                    File uploadFile = new File(targetFile);
                    // Boundary taken from the current time in milliseconds; each image gets its
                    // own builder and boundary.
                    final String BOUNDARY = "-------------" + System.currentTimeMillis();

                    // is_last marks the final image: for 3 images, i=0 and i=1 send N and i=2
                    // sends Y.
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                            .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                            .setCharset(Charset.forName("UTF-8"))
                            .setBoundary(BOUNDARY)
                            .addPart("post_images", new FileBody(uploadFile))
                            .addTextBody("is_last", (i == imgList.size() - 1) ? "Y" : "N")
                            .addTextBody("temp", "Y")
                            .addTextBody("site_code", siteCode)
                            .addTextBody("unit_code", unitCode)
                            .addTextBody("s_code", s_code)
                            .addTextBody("target", "post")
                            .addTextBody("device_code", setting.getDeviceCode());

                    try {
                        // A new client per image; execute is synchronous on the AsyncTask's
                        // background thread.
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(request_url);
                        httpPost.setEntity(builder.build());

                        HttpResponse response = httpClient.execute(httpPost);
                        HttpEntity responseEntity = response.getEntity();
                        InputStream is = responseEntity.getContent();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = br.readLine()) != null) {
                            // Lines are rejoined with a newline after each, so a non-empty body
                            // always ends in one.
                            sb.append(line + "\n");
                        }
                        is.close();
                        responseBody = sb.toString();

                        // Only non-empty replies reach ActMain, each delivered on the UI thread
                        // through runOnUiThread.
                        if (!"".contentEquals(responseBody)) {
                            dn.dnLog("d", responseBody);
                            if (mainAct != null) {
                                final String imgDataJson = responseBody;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainAct.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dn.dnLog("d", "ok");
                                                mainAct.PostImageUploadComplete(imgDataJson);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            // Returns the last body read; if a later image fails, the previous image's body is
            // kept. onPostExecute does not read it.
            return responseBody;
        }

        @Override
        protected void onPostExecute(String responseBody) {
            super.onPostExecute(responseBody);

            // Runs on the UI thread after all images; both album screens are closed whether or not
            // the uploads succeeded.
            ActAlbumList albumList = (ActAlbumList) ActAlbumList.albumListAct;
            ActAlbumListSub albumListSub = (ActAlbumListSub) ActAlbumListSub.albumListSubAct;
            if(albumList != null) albumList.finish();
            if(albumListSub != null) albumListSub.finish();
        }
    }

    /**
     * Uploads one image as the member profile picture; the file is always copied into the cache
     * folder first, with no gif exception.
     */
    private class setProfileImageUploadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... param) {
            String responseBody = "";
            String siteCode = dnApiCon.getString(R.string.site_code);
            String unitCode = setting.getUnitCode();
            String s_code = dn.createSecurityCode();
            String targetFile = param[0];
            String request_url = ApiUrl + "/android/set_profile_img_upload.cm";

            ClsImageUtil iu = new ClsImageUtil(dnApiCon);

            targetFile = iu.copyImg(targetFile, dn.getCacheFolder());
            File uploadFile = new File(targetFile);
            final String BOUNDARY = "-------------" + System.currentTimeMillis();
            // The form differs from the post upload: the file part is named files, target is
            // member, and there is no is_last field.
            MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .setCharset(Charset.forName("UTF-8"))
                    .setBoundary(BOUNDARY)
                    .addPart("files", new FileBody(uploadFile))
                    .addTextBody("temp", "Y")
                    .addTextBody("site_code", siteCode)
                    .addTextBody("unit_code", unitCode)
                    .addTextBody("s_code", s_code)
                    .addTextBody("target", "member")
                    .addTextBody("device_code", setting.getDeviceCode());

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(request_url);
                httpPost.setEntity(builder.build());

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                InputStream is = responseEntity.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                responseBody = sb.toString();

                // Runs only after the reply has been read in full; an IOException skips it.
                dn.mediaScan(uploadFile);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Returns "" when the request throws, because responseBody is only set after the response
            // is fully read.
            return responseBody;
        }

        @Override
        protected void onPostExecute(String responseBody) {
            super.onPostExecute(responseBody);

            // As in the post upload, both album screens are closed regardless of the reply.
            ActAlbumList albumList = (ActAlbumList) ActAlbumList.albumListAct;
            ActAlbumListSub albumListSub = (ActAlbumListSub) ActAlbumListSub.albumListSubAct;
            if(albumList != null) albumList.finish();
            if(albumListSub != null) albumListSub.finish();
        }
    }
}
