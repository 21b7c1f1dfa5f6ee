/*
 * Tests of ActMain's WebView: the URL rules in its WebViewClient, the in-app browser fragment
 * tagged URL_FRAG, the order of back-key steps, SSL and page errors, the work done after each
 * page, and its WebChromeClient. Each test calls start first, which fills act, wb, client and lang
 * for the helpers. open asserts that the client handled a URL itself and returns the activity that
 * URL started, if any. The main looper is idled by hand where fragment transactions or dialogs
 * need to run.
 */
package com.galritro.doznut;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.Intent.ACTION_VIEW;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Each test builds a fresh ActMain through startMain and reads state through Robolectric shadows.
 */
public class WebViewRulesTest extends AppTest {
    private ActMain act;
    private WebView wb;
    private WebViewClient client;
    private ClsLang lang;

    /**
     * Fills the shared fields from a started ActMain. The helpers below depend on them.
     */
    private void start() throws Exception {
        act = startMain();
        wb = ActMain.mainWb;
        client = shadowOf(wb).getWebViewClient();
        lang = new ClsLang(act);
    }

    /**
     * Fails unless shouldOverrideUrlLoading returns true, and returns the next started intent or
     * null when nothing was started.
     */
    private Intent open(String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(wb, url));
        return shadowOf(act).getNextStartedActivity();
    }

    private static void check(Intent i, String action, String data) {
        assertEquals(action, i.getAction());
        assertEquals(data, i.getDataString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WbClient's URL rules, with the domain lists that get_site_domain stored. */
    @Test
    public void urlRules() throws Exception {
        start();
        assertEquals(ActSettingOreo.class.getName(), open("setting://").getComponent().getClassName());
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals(ActSetting.class.getName(), open("setting://").getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        check(open("tel:0101234"), Intent.ACTION_DIAL, "tel:0101234");
        check(open("sms:0101234"), Intent.ACTION_SENDTO, "sms:0101234");
        check(open("mailto:a@test.example"), Intent.ACTION_SENDTO, "mailto:a@test.example");
        // Each of these URLs is handed to an external VIEW intent carrying the same URL as its
        // data.
        for (String u : new String[]{"market://details?id=a.b", "ispmobile://pay", "https://talk.naver.com/w4",
                "http://share.test.example/f.pdf"}) {
            check(open(u), ACTION_VIEW, u);
        }
        String intent = "intent://scan/#Intent;scheme=zxing;package=com.zx;end";
        check(open(intent), ACTION_VIEW, "zxing://scan/");
        String market = "market://details?id=com.zx";
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        // A resolver is registered only for the market details URL of the intent's package.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_VIEW, Uri.parse(market)), store);
        // With checkActivities on, only intents that some activity resolves can start. The zxing
        // intent has none, so it falls back to the market page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try {
            check(open(intent), ACTION_VIEW, market);
            for (String u : new String[]{"ispmobile://pay", "tel:0101234"}) {
                // Unresolvable ispmobile and tel links start nothing and show the not_support_call
                // toast.
                assertNull(open(u));
                assertEquals(lang.getLang("not_support_call"), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }

        // The site, a personal domain and local.test.example are not overridden and load in the
        // main WebView itself.
        for (String u : new String[]{"http://site.test.example/board/1", "https://my.test.example/me",
                "http://local.test.example/a"}) {
            assertFalse(client.shouldOverrideUrlLoading(wb, u));
            assertEquals(u, shadowOf(wb).getLastLoadedUrl());
        }
        String other = "https://other.example/news";
        assertTrue(client.shouldOverrideUrlLoading(wb, other));
        // The fragment is added by a transaction, so the looper must run before it can be found.
        idle();
        // The fragment's view sits in mainLayout, and no external activity was started for the
        // URL.
        View page = act.getFragmentManager().findFragmentByTag("URL_FRAG").getView();
        assertSame(act.findViewById(R.id.mainLayout), page.getParent());
        assertEquals(other, shadowOf((WebView) page.findViewById(R.id.mywebview)).getLastLoadedUrl());
        assertNull(shadowOf(act).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(wb, "finish://"));
        assertTrue(act.isFinishing());
    }

    /** FragmentWeb's toolbar, copy popup, menu and back key, then ActMain's back key. */
    @Test
    public void inAppBrowserAndBackKey() throws Exception {
        start();
        // Longer than 37 characters, so the copy popup shows the first 37 followed by "...".
        String url = "https://other.example/articles/12345/comments?page=2";
        client.shouldOverrideUrlLoading(wb, url);
        idle();
        View v = act.getFragmentManager().findFragmentByTag("URL_FRAG").getView();
        WebView fw = v.findViewById(R.id.mywebview);
        WebViewClient fc = shadowOf(fw).getWebViewClient();
        ActionBar bar = act.getSupportActionBar();
        // Page start puts the URL in the title and clears the subtitle. Page finish sets the
        // subtitle to the URL.
        fc.onPageStarted(fw, url, null);
        assertEquals(url, bar.getTitle());
        assertNull(bar.getSubtitle());
        fc.onPageFinished(fw, url);
        assertEquals(url, bar.getSubtitle());

        Toolbar tb = v.findViewById(R.id.fragment_toolbar);
        View popup = v.findViewById(R.id.fragment_copy_popup);
        // A click on the toolbar shows the copy popup. Copy puts the full URL on the clipboard and
        // shows the copy_url toast.
        tb.performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(url.substring(0, 37) + "...", ((TextView) v.findViewById(R.id.copy_url)).getText().toString());
        v.findViewById(R.id.copy_popup_touch_copy).performClick();
        ClipboardManager clip = act.getSystemService(ClipboardManager.class);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(lang.getLang("copy_url"), ShadowToast.getTextOfLatestToast());

        idle();
        tb.getMenu().performIdentifierAction(R.id.menu_refresh_icon, 0);
        assertEquals(1, shadowOf(fw).getReloadInvocations());
        // The default-browser item only asks first. The VIEW intent for the URL starts after the
        // positive button.
        tb.getMenu().performIdentifierAction(R.id.menu_default_browser, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lang.getLang("open_default_browser"), shadowOf(ask).getMessage().toString());
        assertNull(shadowOf(act).getNextStartedActivity());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        check(shadowOf(act).getNextStartedActivity(), ACTION_VIEW, url);

        // The cookie set here is read again after the fragment closes, showing that closing it
        // keeps the main WebView's cookies.
        CookieManager.getInstance().setCookie(wb.getUrl(), "sid=s1");
        // Back steps in order: hide the popup, go back in the fragment's WebView while it can,
        // then remove the fragment.
        act.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        shadowOf(fw).setCanGoBack(true);
        act.onBackPressed();
        assertEquals(1, shadowOf(fw).getGoBackInvocations());
        shadowOf(fw).setCanGoBack(false);
        act.onBackPressed();
        idle();
        assertNull(act.getFragmentManager().findFragmentByTag("URL_FRAG"));
        assertEquals("sid=s1", CookieManager.getInstance().getCookie(wb.getUrl()));

        // Then back moves through the main WebView. Only a second press after the press-again
        // toast finishes ActMain.
        backThroughMainWebView();
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    /** With no fragment, back steps through the main WebView's history, then asks to press again. */
    private void backThroughMainWebView() {
        // The first back goes back in history while the main WebView can go back. The next one
        // shows the back_press_close toast instead of closing.
        shadowOf(wb).setCanGoBack(true);
        act.onBackPressed();
        assertEquals(1, shadowOf(wb).getGoBackInvocations());
        shadowOf(wb).setCanGoBack(false);
        act.onBackPressed();
        assertEquals(lang.getLang("back_press_close"), ShadowToast.getTextOfLatestToast());
    }

    /** After the toolbar's X closes the in-app browser, back goes on as with no fragment. */
    @Test
    public void backAfterClosingWithX() throws Exception {
        start();
        CookieManager.getInstance().setCookie(wb.getUrl(), "sid=s1");
        client.shouldOverrideUrlLoading(wb, "https://other.example/news");
        idle();
        Toolbar tb = act.getFragmentManager().findFragmentByTag("URL_FRAG").getView().findViewById(R.id.fragment_toolbar);
        // Clicks every ImageButton among the toolbar's children, which includes its close button.
        for (int i = 0; i < tb.getChildCount(); i++) {
            if (tb.getChildAt(i) instanceof ImageButton) {
                tb.getChildAt(i).performClick();
            }
        }
        idle();
        assertNull(act.getFragmentManager().findFragmentByTag("URL_FRAG"));
        backThroughMainWebView();
    }

    /** ClsDn.showKeyboard with no focused view shows nothing and does not fail. */
    @Test
    public void keyboardWithNoFocus() throws Exception {
        start();
        // Nothing has focus in the started activity, so showKeyboard has no view to target.
        new ClsDn(act).showKeyboard();
        assertFalse(shadowOf((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    /** An SSL error is told in DnDialog with the message of its kind; neither button proceeds. */
    @Test
    public void sslErrorAsks() throws Exception {
        start();
        SslCertificate cert = new SslCertificate("site", "ca", "2020-01-01", "2021-01-01");
        // SslErrorHandler has no public constructor, so one is made by reflection to record cancel
        // and proceed.
        SslErrorHandler first = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        client.onReceivedSslError(wb, first, new SslError(SslError.SSL_EXPIRED, cert, "https://site.test.example/"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The body text is checked for a fragment expected for SSL_EXPIRED. The second error below
        // expects another one for SSL_UNTRUSTED.
        assertTrue(((TextView) d.findViewById(R.id.dialog_dn_body)).getText().toString().contains("만료"));
        d.findViewById(R.id.dialog_dn_confirm).performClick();
        assertTrue(shadowOf(first).wasCancelCalled());
        assertFalse(shadowOf(first).wasProceedCalled());
        // Confirm cancels the load and closes the dialog. Cancel below does the same, so neither
        // button proceeds.
        assertFalse(d.isShowing());

        SslErrorHandler second = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        client.onReceivedSslError(wb, second, new SslError(SslError.SSL_UNTRUSTED, cert, "https://site.test.example/"));
        // The second error reuses the same dialog object d and shows it again.
        assertTrue(d.isShowing());
        assertTrue(((TextView) d.findViewById(R.id.dialog_dn_body)).getText().toString().contains("신뢰할 수 없어"));
        d.findViewById(R.id.dialog_dn_cancel).performClick();
        assertTrue(shadowOf(second).wasCancelCalled());
        assertFalse(shadowOf(second).wasProceedCalled());
        assertFalse(d.isShowing());
    }

    /** Page errors reach set_error.cm; a failed page goes back, a failed download does not. */
    @Test
    public void pageErrorsAreReported() throws Exception {
        start();
        shadowOf(wb).setCanGoBack(true);
        // A failed page goes back once while the WebView can go back. An error on a download.cm
        // URL adds no further goBack.
        client.onReceivedError(wb, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://site.test.example/a");
        assertEquals(1, shadowOf(wb).getGoBackInvocations());
        client.onReceivedError(wb, WebViewClient.ERROR_IO, "io", "http://site.test.example/download.cm");
        assertEquals(1, shadowOf(wb).getGoBackInvocations());
        // An HTTP 500 response is reported with its reason text, "Server Error".
        client.onReceivedHttpError(wb, null, new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        // The three reports arrive asynchronously. Their type and log are combined into one string
        // each for the checks below.
        waitFor(() -> server.records("error").size() >= 3);
        Set<String> logs = new HashSet<>();
        for (Map<String, String> r : server.records("error")) {
            logs.add(r.get("type") + " " + r.get("error_log"));
        }
        assertTrue(logs.toString(), logs.contains("app_WebviewReceivedError [ERROR_HOST_LOOKUP] description : no host"
                + " / failingUrl : http://site.test.example/a"));
        assertTrue(logs.toString(), logs.contains("app_WebviewHttpError Server Error"));
    }

    /** After a page, checkLogin runs in it, the unread count reaches the badge, location is asked for. */
    @Test
    public void afterEachPage() throws Exception {
        start();
        waitFor(() -> !server.records("fcm_id").isEmpty());
        sendPush("device_code=" + new ClsSetting(act).getDeviceCode() + "&title=t&body=b");
        // With both location permissions granted, the first page finish requests none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);

        client.onPageFinished(wb, "https://site.test.example/");
        String js = shadowOf(wb).getLastLoadedUrl();
        // The after-page script is loaded as a javascript: URL that calls the bridge's checkLogin.
        assertTrue(js, js.startsWith("javascript:") && js.contains("dozAndroidBridge.checkLogin(element,imagepath)"));
        assertNull(shadowOf(act).getLastRequestedPermission());
        waitFor(() -> {
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                // The unread count is broadcast as BADGE_COUNT_UPDATE with badge_count 1, for the
                // one push sent above.
                if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()) && i.getIntExtra("badge_count", 0) == 1) {
                    return true;
                }
            }
            return false;
        });

        // Once fine location is denied, the next page finish requests both permissions with
        // request code 10.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        client.onPageFinished(wb, "https://site.test.example/");
        assertEquals(10, shadowOf(act).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
                shadowOf(act).getLastRequestedPermission().requestedPermissions);
    }

    /** Full-screen video shows over the window in its holder and hides again; a page alert is confirmed. */
    @Test
    public void chromeClient() throws Exception {
        start();
        WebChromeClient cc = shadowOf(wb).getWebChromeClient();
        View video = new View(act);
        boolean[] hidden = new boolean[2];
        // The shown view is placed in a holder added to the window's decor view.
        cc.onShowCustomView(video, () -> hidden[0] = true);
        View holder = (View) video.getParent();
        assertSame(act.getWindow().getDecorView(), holder.getParent());
        // A second show while one is up calls the new view's callback at once and leaves the first
        // in place.
        cc.onShowCustomView(new View(act), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);
        // Hiding removes the holder from the decor view and calls the first view's hide callback.
        cc.onHideCustomView();
        assertNull(holder.getParent());
        assertTrue(hidden[0]);

        boolean[] confirmed = {false};
        // JsResult reports to the receiver given here. The page alert is confirmed, so it receives
        // a true result.
        cc.onJsAlert(wb, "http://site.test.example/", "hi", new JsResult(r -> confirmed[0] = r.getResult()));
        assertTrue(confirmed[0]);
    }
}
