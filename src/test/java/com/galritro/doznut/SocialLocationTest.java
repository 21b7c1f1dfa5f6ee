/*
 * Drives ActMain's dozAndroidBridge as the loaded page would. It checks the outcome through the
 * web view's last loaded URL, started activities, dialogs and toasts. For login, login() calls
 * socialLogin and waits until the serial AsyncTask executor and the main looper are idle. Each
 * provider's result then ends in a load of the site's /oauth?code= address, with a state made of
 * back URL, type, button and, when isMerge is 'Y', merge. For location, getLocation answers with a
 * javascript:locationResult load, after the test has set the provider switches and granted
 * permissions.
 */
package com.galritro.doznut;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.belvatix.doznut.R;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.kakao.auth.Session;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import volley.DnVolleySingleton;

/** Social login and location, started by the page through dozAndroidBridge. */
public class SocialLocationTest extends AppTest {
    /**
     * Page options in org.json's lenient form, with single quotes and bare keys; isMerge 'Y' adds
     * "|merge" to the state.
     */
    private static final String PAGE = "{isMerge:'Y',back_url:'http://site.test.example/back',used_login_btn:'btn'}";

    private static ActMain.DozAndroidBridge bridge() {
        // The object ActMain registered under the name the page uses; tests call it directly.
        return (ActMain.DozAndroidBridge) shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge");
    }

    private static String url() {
        return shadowOf(ActMain.mainWb).getLastLoadedUrl();
    }

    private static String oauth(ActMain act) {
        return new ClsDn(act).getSiteDomain() + "/oauth?code=";
    }

    /** The page's socialLogin, run until its task is done and the main looper is idle. */
    private static void login(String type, String json) throws Exception {
        bridge().socialLogin(type, json);
        CountDownLatch done = new CountDownLatch(1);
        // A marker on the serial executor runs only after the task socialLogin queued has ended.
        // The idle then runs what that task posted to the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Naver login. */
    @Test
    public void naverLoginLoadsOauthWithEncodedToken() throws Exception {
        ActMain act = startMain();
        login("naver", PAGE);
        // The access token is URL-encoded in the address, while the state is appended as is.
        String token = URLEncoder.encode(OAuthLogin.getInstance().getAccessToken(act), "UTF-8");
        assertEquals(oauth(act) + token + "&state=http://site.test.example/back|naver|btn|merge", url());
    }

    /** Facebook login: the login's result goes through ActMain to callbackManager. */
    @Test
    public void facebookLoginResultLoadsOauth() throws Exception {
        ActMain act = startMain();
        login("facebook", "{isMerge:'N',back_url:'b',used_login_btn:'fb'}");
        // The login starts with LoginManager's own request code. Feeding the result back through
        // ActMain reaches the callback manager, and the expected code is 64 hex digits.
        IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, started.requestCode);
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // \Q...\E keeps the dots, slashes and ? of the prefix literal, and the pipes are escaped,
        // so only the code may vary.
        assertTrue(url(), url().matches("\\Q" + oauth(act) + "\\E[0-9a-f]{64}&state=b\\|facebook\\|fb"));
    }

    /** Kakao login, on a fresh install: the token request with the app's REST key and the session's refresh token fails here and social_login_error shows; a login is handled once. */
    @Test
    public void kakaoLoginSendsTokenRequestThenShowsError() throws Exception {
        ActMain act = startMain();
        final List<Request<?>> sent = new CopyOnWriteArrayList<>();
        // Records every queued request whose URL mentions kakao, so the token request can be
        // inspected and counted.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("kakao")) {
                sent.add(request);
            }
        };
        RequestQueue queue = DnVolleySingleton.getInstance(act).getRequestQueue();
        queue.addRequestEventListener(listener);
        try {
            login("kakao", PAGE);
            waitFor(() -> ShadowToast.shownToastCount() == 1);
            assertEquals(new ClsLang(act).getLang("social_login_error"), ShadowToast.getTextOfLatestToast());
            assertEquals("https://kauth.kakao.com/oauth/token", sent.get(0).getUrl());
            // Wrapping the body in '&' lets each check match a whole parameter:
            // "&grant_type=refresh_token&" cannot match inside a longer key or value.
            String body = "&" + new String(sent.get(0).getBody(), "UTF-8") + "&";
            assertTrue(body, body.contains("&grant_type=refresh_token&") && body.contains("&client_id=" + act.getString(R.string.kakao_rest_api) + "&")
                    && body.contains("&refresh_token=" + Session.getCurrentSession().getRefreshToken() + "&"));

            // The earlier login's callback, still added, does not send again.
            login("kakao", PAGE);
            // Two logins give two requests, one per login, so the callback left from the first
            // login does not send a second time.
            waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertEquals(2, sent.size());
        } finally {
            // The queue comes from a shared singleton, so the listener must come off even when an
            // assert fails.
            queue.removeRequestEventListener(listener);
        }
    }

    /** Google login, on a fresh install: the sign-in intent is started for 999; ActMain loads /oauth with the server auth code, on success only. */
    @Test
    public void googleLoginResultLoadsOauthWithServerAuthCode() throws Exception {
        ActMain act = startMain();
        login("google", PAGE);
        IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(999, started.requestCode);

        String before = url();
        // A cancelled result with a failure status must leave the page where it was.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(before, url());

        // The account's serverAuthCode '4/code' must appear in the URL unencoded.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(
                "{expirationTime:'0',grantedScopes:[],obfuscatedIdentifier:'x',serverAuthCode:'4/code'}");
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertEquals(oauth(act) + "4/code&state=http://site.test.example/back|google|btn|merge", url());
    }

    /** socialLogin rules: an unknown type does nothing; without back_url the state takes the page's back_url. */
    @Test
    public void unknownTypeDoesNothingAndStateFallsBackToPageBackUrl() throws Exception {
        ActMain act = startMain();
        String page = "http://site.test.example/login?back_url=%2Fmy";
        ActMain.mainWb.loadUrl(page);
        // 'line' is no handled type: the page stays and no activity starts.
        login("line", PAGE);
        assertEquals(page, url());
        assertNull(shadowOf(act).getNextStartedActivity());

        // With no back_url in the options, the state takes the page's own back_url parameter,
        // decoded from %2Fmy to /my.
        login("naver", "{isMerge:'N'}");
        assertTrue(url(), url().startsWith(oauth(act)) && url().contains("&state=/my|naver|"));
    }

    private static ShadowLocationManager locationManager(ActMain act, boolean on) {
        // Turns the GPS and network providers on or off together and returns the shadow used for
        // setting last known fixes.
        ShadowLocationManager lm = shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(GPS_PROVIDER, on);
        lm.setProviderEnabled(NETWORK_PROVIDER, on);
        return lm;
    }

    private static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** Location: services off shows the settings dialog, whose button opens the location settings. */
    @Test
    public void locationOffShowsSettingsDialog() throws Exception {
        ActMain act = startMain();
        locationManager(act, false);
        bridge().getLocation();
        // With the providers off, the page gets no answer yet; the dialog's positive button leads
        // to the system location settings.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(url().startsWith("javascript:"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
    }

    /** Location: services on, no Play services: GPS answers the page. */
    @Test
    public void locationFromGpsGoesToPage() throws Exception {
        ActMain act = startMain();
        // Permissions are granted before asking, so no request is made and the GPS fix goes
        // straight to the page.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager(act, true).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 37.5, 127.25));
        bridge().getLocation();
        assertEquals("javascript:locationResult(37.5, 127.25)", url());
        assertNull(shadowOf(act).getLastRequestedPermission());
    }

    /** Location rules: no permission asks for it (10) and reads nothing; no GPS fix takes the network's; none gives -1.0, -1.0. */
    @Test
    public void locationAsksPermissionAndFallsBack() throws Exception {
        ActMain act = startMain();
        ShadowLocationManager lm = locationManager(act, true);
        lm.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 35.1, 129.0));
        bridge().getLocation();
        // Without permission, the request uses code 10 and nothing is sent to the page.
        assertEquals(10, shadowOf(act).getLastRequestedPermission().requestCode);
        assertFalse(url().startsWith("javascript:"));
        // Once permission is granted, GPS has no fix here, so the network fix is used; the doubles
        // print in Java's form, 129.0 rather than 129.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        bridge().getLocation();
        assertEquals("javascript:locationResult(35.1, 129.0)", url());

        // With neither provider holding a fix, the page gets -1.0, -1.0.
        lm.setLastKnownLocation(NETWORK_PROVIDER, null);
        bridge().getLocation();
        assertEquals("javascript:locationResult(-1.0, -1.0)", url());
    }
}
