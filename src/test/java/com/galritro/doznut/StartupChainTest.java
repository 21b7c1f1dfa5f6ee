/*
 * Robolectric tests that run ActIntro and ActMain through their start-up requests against the test
 * server that AppTest holds in `server`. They check what the chain stores in ClsSetting and
 * ClsLang, what the server records and what the screens show. Each test edits server.site() before
 * building its activity, because setup() already starts the requests. Answers that should arrive
 * are awaited with waitFor conditions. Requests that must not happen are checked after settle,
 * which gives them time to arrive first.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

/** The start-up chain from ActIntro and ActMain against the stand-in server. */
public class StartupChainTest extends AppTest {

    /**
     * A new ClsSetting on the application context for each call, so every assertion reads the
     * values through ClsSetting at that moment.
     */
    private static ClsSetting setting() {
        return new ClsSetting(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper for a while, so answers that should not come have had their time. */
    private static void settle() throws Exception {
        // 25 rounds of idling the main looper with a 20 ms sleep each, about half a second in all.
        // The sleep lets network threads post their answers before the next idle runs them.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Launch image shown and cached when on; the loading view when off. */
    @Test
    public void launchImageShownAndCachedOrLoadingShown() throws Exception {
        // setup() takes the activity through create, start and resume, so the launch request is
        // already under way when the views are looked up.
        ActIntro intro = Robolectric.buildActivity(ActIntro.class).setup().get();
        final NetworkImageView image = intro.findViewById(R.id.introImage);
        // The expected cache file is the ClsDn cache folder joined with the site_code string and
        // "_launchImg.png", with no separator added here. A missing file reports length 0, so the
        // wait below also covers "not written yet".
        final File cached = new File(new ClsDn(intro).getCacheFolder() + intro.getString(R.string.site_code) + "_launchImg.png");
        // Both conditions must hold together: the image is visible and the file already has bytes.
        waitFor(() -> image.getVisibility() == View.VISIBLE && cached.length() > 0);
        // mUrl is a private field of NetworkImageView holding the URL it was given, so it is read
        // by reflection.
        assertEquals("http://api.test.example/img/launch.png", ReflectionHelpers.getField(image, "mUrl"));
        assertEquals(View.GONE, intro.findViewById(R.id.introLoading).getVisibility());

        // Only the activity built after this change sees the launch image turned off. The first
        // activity keeps its state.
        server.site().put("use_launch_img", "N");
        final ActIntro plain = Robolectric.buildActivity(ActIntro.class).setup().get();
        waitFor(() -> plain.findViewById(R.id.introLoading).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, plain.findViewById(R.id.introImage).getVisibility());
    }

    /** initAppInfo stores the reply, then push-log switch, FCM id and site domain; the site loads. */
    @Test
    public void startupChainStoresReplyAndLoadsSite() throws Exception {
        // Read before the chain runs, to show the built-in text that the server's language data
        // later replaces.
        ClsLang lang = new ClsLang(RuntimeEnvironment.getApplication());
        assertEquals("Network error. Please try again.", lang.getLang("network_error"));

        ActMain act = startMain();
        ClsSetting setting = setting();
        // The site is loaded as the site domain plus an app_device_code query carrying the stored
        // device code, here D1.
        assertEquals("http://site.test.example/?app_device_code=" + setting.getDeviceCode(),
                shadowOf(ActMain.mainWb).getLastLoadedUrl());
        assertEquals("D1", setting.getDeviceCode());
        assertEquals("u_test_0001", setting.getUnitCode());
        // Same key as above, now holding the text from the server, with the language version
        // stored as "1".
        assertEquals("The server could not be reached. Please try again.", lang.getLang("network_error"));
        assertEquals("1", setting.getLangVersion());
        // The personal domain list is kept as the JSON array text, exactly as the server sent it.
        assertEquals("[\"site.test.example\",\"my.test.example\"]", setting.getPersonalDomainList());

        // The push-log switch and the FCM registration arrive later than the first reply, so the
        // test waits for both before reading them.
        waitFor(() -> "Y".equals(setting.getAllPushLog()) && server.records("fcm_id").size() == 1);
        assertEquals("N", setting.getSitePushLog());
        Map<String, String> fcm = server.records("fcm_id").get(0);
        // The fcm_id sent to the server must equal the token FirebaseInstanceId returns in this
        // environment.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), fcm.get("fcm_id"));
        assertEquals(setting.getUniqueID(), fcm.get("device_serial"));

        final ViewGroup tabs = act.findViewById(R.id.scroll_addView);
        // The tab bar is filled from the site's tabbar_data, which has five items here, and is
        // built after the site loads.
        waitFor(() -> tabs.getChildCount() == 5);
        assertEquals(View.VISIBLE, ActMain.include_scroll.getVisibility());

        assertEquals(Color.parseColor("#3f51b5"), act.getWindow().getStatusBarColor());
        // The main WebView's long-click listener returns true, so long presses are consumed.
        assertTrue(shadowOf(ActMain.mainWb).getOnLongClickListener().onLongClick(ActMain.mainWb));
    }

    /** Inspection shows its dialog, which stays, and the chain stops. */
    @Test
    public void inspectionShowsDialogAndStopsChain() throws Exception {
        // With inspection set to Y, the reply to the first call makes ActMain show
        // InspectionDialog.
        server.site().put("inspection", "Y");
        Robolectric.buildActivity(ActMain.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InspectionDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("End date 2026-12-31 06:00",
                ((TextView) dialog.findViewById(R.id.inspection_end_date)).getText().toString());
        assertEquals("The service is being inspected. Please come back later.",
                ((TextView) dialog.findViewById(R.id.inspection_content)).getText().toString());
        // The back key does not dismiss the dialog, so it cannot be closed that way.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // After settling, nothing has been loaded, no unit code is stored and no FCM id was sent.
        // This shows the chain stopped at the inspection reply.
        settle();
        assertNull(shadowOf(ActMain.mainWb).getLastLoadedUrl());
        assertEquals("", setting().getUnitCode());
        assertTrue(server.records("fcm_id").isEmpty());
    }

    /** A failed get_site_domain shows the network_error toast and closes ActMain. */
    @Test
    public void failedSiteDomainShowsToastAndCloses() throws Exception {
        // fail_calls lists the call names that the server answers with a failure.
        server.site().put("fail_calls", new JSONArray().put("get_site_domain"));
        final Activity act = Robolectric.buildActivity(ActMain.class).setup().get();
        waitFor(act::isFinishing);
        // The toast uses a custom view, so its text is read from toast_text instead of the plain
        // toast message.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("The server could not be reached. Please try again.", toast.getText().toString());
        assertNull(shadowOf(ActMain.mainWb).getLastLoadedUrl());
    }

    /** The page's checkLogin with a member code sends set_login2; login status becomes Y. */
    @Test
    public void pageLoginIsSentAndStatusBecomesY() throws Exception {
        startMain();
        // The object the page reaches as window.dozAndroidBridge, cast to ActMain's bridge type so
        // the test can call it directly.
        ActMain.DozAndroidBridge bridge = (ActMain.DozAndroidBridge) shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge");
        // An empty member code changes nothing: the status stays N and no login request is
        // recorded.
        bridge.checkLogin("", "");
        settle();
        assertEquals("N", setting().getLoginStatus());
        assertTrue(server.records("login").isEmpty());

        // A member code starts set_login2 with the device and unit codes. The status turns to Y
        // once that request is answered.
        bridge.checkLogin("M100", "/img/my.png");
        waitFor(() -> "Y".equals(setting().getLoginStatus()));
        Map<String, String> login = server.records("login").get(0);
        assertEquals("M100", login.get("member_code"));
        assertEquals(setting().getDeviceCode(), login.get("device_code"));
        assertEquals("u_test_0001", login.get("unit_code"));
    }

    /** The page's member image shows on the "my" tab; an empty member code sets the status to N. */
    @Test
    public void memberImageOnMyTabAndLogout() throws Exception {
        // Both keys must be in place before startMain, because ActMain reads them during the
        // chain.
        server.site().put("site_domain", "http://api.test.example");
        server.site().put("isSitelogin", true);
        startMain();
        final ViewGroup bar = ActMain.include_scroll.findViewById(R.id.scroll_addView);
        waitFor(() -> bar.getChildCount() == 5);
        // Child 2 of the bar is the tab that shows the member image.
        final RoundedImageView my = bar.getChildAt(2).findViewById(R.id.tab_round_icon);
        ActMain.DozAndroidBridge bridge = (ActMain.DozAndroidBridge) shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge");
        // The bitmap before login is kept, so a later change can be detected by reference.
        Bitmap icon = bitmap(my);
        bridge.checkLogin("M100", "http://api.test.example/img/home.png");
        // A different Bitmap object means a newly fetched image was put on the tab. The same holds
        // below for the path-only form "/img/search.png".
        waitFor(() -> bitmap(my) != icon && bitmap(my) != null);
        Bitmap full = bitmap(my);
        bridge.checkLogin("M100", "/img/search.png");
        waitFor(() -> bitmap(my) != full && bitmap(my) != null);
        Bitmap path = bitmap(my);
        // An empty image path with a member code keeps the last image. After settling, the tab
        // still holds the very same Bitmap.
        bridge.checkLogin("M100", "");
        waitFor(() -> "Y".equals(setting().getLoginStatus()));
        settle();
        assertSame(path, bitmap(my));

        // Logout is applied at once, so no wait is needed before reading the status.
        bridge.checkLogin("", "");
        assertEquals("N", setting().getLoginStatus());
        // Clicking the tab after logout opens openAppAction with login=N.
        my.performClick();
        assertEquals("http://site.test.example/openAppAction?login=N", shadowOf(ActMain.mainWb).getLastLoadedUrl());
    }

    /**
     * Returns the source bitmap behind the tab's RoundedDrawable, or null when there is no
     * drawable. The cast holds only for a RoundedImageView's drawable.
     */
    private static Bitmap bitmap(ImageView v) {
        return v.getDrawable() == null ? null : ((RoundedDrawable) v.getDrawable()).getSourceBitmap();
    }

    /** The signing-key hash is sent once and the server's hash_code kept. */
    @Test
    public void hashKeySentOnceAndKept() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The app's only signature becomes the two bytes given in hex as "0a0b".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).signatures = new Signature[]{new Signature("0a0b")};
        // The expected key is the Base64 text of the "SHA" digest of the same two bytes, 10 and
        // 11.
        final String key = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(new byte[]{10, 11}));

        startMain();
        waitFor(() -> key.equals(setting().getNativeHashKey()) && server.records("hash_key").size() == 1);
        assertEquals(key, server.records("hash_key").get(0).get("hash_key"));

        // The second start finds the stored hash, so no second hash_key request is recorded and
        // the stored value stays the same.
        startMain();
        settle();
        assertEquals(1, server.records("hash_key").size());
        assertEquals(key, setting().getNativeHashKey());
    }

    /** A failed request is reported to set_error with type app_volley and its URL. */
    @Test
    public void failedRequestIsReported() throws Exception {
        // A failing init_app_info is enough to trigger the error report.
        server.site().put("fail_calls", new JSONArray().put("init_app_info"));
        Robolectric.buildActivity(ActMain.class).setup();
        waitFor(() -> !server.records("error").isEmpty());
        Map<String, String> error = server.records("error").get(0);
        assertEquals("app_volley", error.get("type"));
        // The log is passed as the assertion message, so a failure shows what was actually sent.
        assertTrue(error.get("error_log"), error.get("error_log").contains("http://api.test.example/android/init_app_info.cm"));
        assertEquals("S2020doznut", error.get("site_code"));
        assertFalse(error.get("package_name").isEmpty());
    }
}
