package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Calendar;
import java.util.Iterator;

/** Push notifications: token, delivery, Do Not Disturb, receipt log, tap, read and badge. */
public class PushTest extends AppTest {
    private static final String IMG = "http://api.test.example/img/alarm.png";

    /** A push with an image is shown, its tap opens its page, marks it read and lowers the badge. */
    @Test
    public void pushIsShownAndItsTapOpensItsPageAndMarksItRead() throws Exception {
        startMain();
        String code = new ClsSetting(app()).getDeviceCode();
        // The first push only raises this device's unread count on the server. The second, the
        // only one delivered, gets index 2. Reading it later leaves one unread, so the badge goes
        // from 2 to 1.
        push(code, null);
        Intent data = push(code, IMG);

        Notification n = deliver(data);
        String channel = app().getString(R.string.notification_channel_id);
        assertEquals(channel, n.getChannelId());
        assertNotNull(nm().getNotificationChannel(channel));
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(n.getLargeIcon());
        waitFor(() -> server.records("push_log").size() == 1);
        assertEquals("2", server.records("push_log").get(0).get("alarm_idx"));
        assertEquals(code, server.records("push_log").get(0).get("device_code"));

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        ActIntro intro = Robolectric.buildActivity(ActIntro.class, tap).setup().get();
        // Advancing the main looper two seconds lets ActIntro start its next activity, which the
        // test then runs as ActMain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        startMain(shadowOf(intro).getNextStartedActivity());
        assertEquals("http://site.test.example/Board/7?tab=New", shadowOf(ActMain.mainWb).getLastLoadedUrl());
        // Reading the push records push_read and lowers both the broadcast badge and the count
        // shown on the second tab to 1.
        waitFor(() -> server.records("push_read").size() == 1 && badge() == 1 && "1".equals(badgeText()));
        assertEquals("2", server.records("push_read").get(0).get("push_idx"));
        assertEquals(code, server.records("push_read").get(0).get("device_code"));
    }

    /** checkFCM gives the one kept token to the server and to WbClient, whose page end asks its unread count; a failed ask gives 0. */
    @Test
    public void checkFcmHandsTheTokenToServerAndPageClient() throws Exception {
        ActMain act = startMain();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Start-up has already registered the token once; checkFCM must send a second record with
        // the same token.
        waitFor(() -> server.records("fcm_id").size() == 1);
        assertEquals(token, server.records("fcm_id").get(0).get("fcm_id"));
        assertEquals(new ClsSetting(app()).getUniqueID(), server.records("fcm_id").get(0).get("device_serial"));
        act.checkFCM();
        waitFor(() -> server.records("fcm_id").size() == 2);
        assertEquals(token, server.records("fcm_id").get(1).get("fcm_id"));

        push(new ClsSetting(app()).getDeviceCode(), null);
        push(new ClsSetting(app()).getDeviceCode(), null);
        WebViewClient wb = shadowOf(ActMain.mainWb).getWebViewClient();
        // Calling the page client directly stands in for a page load; its unread-count request
        // finds the two pushes above and broadcasts 2.
        wb.onPageFinished(ActMain.mainWb, "http://site.test.example/");
        waitFor(() -> badge() == 2);
        // Making get_fcm_push_cnt fail at the server turns the next count into 0 rather than
        // leaving the earlier 2.
        server.site().put("fail_calls", new JSONArray().put("get_fcm_push_cnt"));
        wb.onPageFinished(ActMain.mainWb, "http://site.test.example/");
        waitFor(() -> badge() == 0);
    }

    /** Inside the Do Not Disturb window (plain or over midnight) the push has no sound or vibration. */
    @Test
    public void doNotDisturbWindowSilencesPush() throws Exception {
        ClsSetting s = new ClsSetting(app());
        s.setDoNotDisturb("Y");
        // From an hour ago to an hour ahead, now is inside. Starting two hours ahead and ending
        // one hour ahead wraps over midnight and still holds now. One to two hours ahead leaves
        // now outside.
        assertTrue(silent(dnd(s, -60, 60)));
        assertTrue(silent(dnd(s, 120, 60)));
        assertTrue(!silent(dnd(s, 60, 120)));
        // At SDK level 25 the silence shows in defaults instead: 0 inside the window, DEFAULT_ALL
        // outside. The finally puts the level back so that a failed assert does not leave it
        // lowered.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals(0, dnd(s, -60, 60).defaults);
            assertEquals(Notification.DEFAULT_ALL, dnd(s, 60, 120).defaults);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        s.setDoNotDisturb("N");
        assertTrue(!silent(dnd(s, -60, 60)));
    }

    /** The receipt is logged only when a push-log switch is "Y"; an image that fails leaves the text push. */
    @Test
    public void receiptLogFollowsSwitchesAndFailedImageIsLeftOut() throws Exception {
        ClsSetting s = new ClsSetting(app());
        s.setAllPushLog("N");
        s.setSitePushLog("N");
        // Both log switches are off. none.png fails to load, yet the notification still shows its
        // text, with no large icon.
        Notification n = deliver(push("D9", "http://api.test.example/img/none.png"));
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.getLargeIcon());
        s.setSitePushLog("Y");
        deliver(push("D9", null));
        waitFor(() -> server.records("push_log").size() > 0);
        // The extra wait gives any late receipt from the first push time to arrive. The count of 1
        // then shows that the push sent with both switches off was not logged, and index 2 marks
        // the logged one as the second push.
        Thread.sleep(300);
        assertEquals(1, server.records("push_log").size());
        assertEquals("2", server.records("push_log").get(0).get("alarm_idx"));
    }

    /** With no main screen in the process, a refused receipt log is reported and the push still shows. */
    @Test
    public void refusedReceiptLogWithNoMainScreen() throws Exception {
        // With no ActMain in the process, the refused set_push_log call must still end up as an
        // error record on the server.
        ActMain.mainAct = null;
        new ClsSetting(app()).setSitePushLog("Y");
        server.site().put("fail_calls", new JSONArray().put("set_push_log"));
        assertEquals("Sale", deliver(push("D9", null)).extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> !server.records("error").isEmpty());
        assertTrue(server.records("error").get(0).get("error_log").contains("set_push_log"));
    }

    /**
     * Stores the window as the settings screen does, with times given as minute offsets from now,
     * then delivers a plain push.
     */
    private Notification dnd(ClsSetting s, int startMin, int endMin) throws Exception {
        s.setDoNotDisturbStartTimeAmPm(amPm(startMin));
        s.setDoNotDisturbStartTime(time(startMin));
        s.setDoNotDisturbEndTimeAmPm(amPm(endMin));
        s.setDoNotDisturbEndTime(time(endMin));
        return deliver(push("D9", null));
    }

    private static boolean silent(Notification n) {
        // A grouped notification that alerts only for its summary makes no sound or vibration of
        // its own.
        return n.getGroupAlertBehavior() == Notification.GROUP_ALERT_SUMMARY && n.getGroup() != null;
    }

    // as ActSettingDoNotDisturb stores a picked time
    private static String amPm(int offset) {
        return at(offset).get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM";
    }

    /**
     * Hour in 12-hour form, with AM/PM stored apart: 14:05 gives "02:05" and PM, 12:30 stays
     * "12:30" PM, 00:30 stays "00:30" AM.
     */
    private static String time(int offset) {
        Calendar c = at(offset);
        int h = c.get(Calendar.HOUR_OF_DAY);
        return String.format("%02d:%02d", h > 12 ? h - 12 : h, c.get(Calendar.MINUTE));
    }

    /**
     * Crossing midnight changes the date, which the stored hour and minute ignore.
     */
    private static Calendar at(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, offset);
        return c;
    }

    /** Asks the stand-in to send a push; the transport's data as the service's intent. */
    private Intent push(String code, String image) throws Exception {
        // Form-encoded: '+' is a space in the body, both URLs are percent-encoded, and the image
        // parameter is sent only when one is given.
        JSONObject data = sendPush("device_code=" + code + "&title=Sale&body=Today+only&push_url="
                + URLEncoder.encode("http://site.test.example/Board/7?tab=New", "UTF-8")
                + (image == null ? "" : "&image=" + URLEncoder.encode(image, "UTF-8")));
        Intent intent = new Intent(app(), DnFirebaseMessagingService.class);
        // Every key of the server's answer becomes a string extra, as the message data handed to
        // the service.
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String k = it.next();
            intent.putExtra(k, data.getString(k));
        }
        return intent;
    }

    private Notification deliver(Intent data) throws Exception {
        // Clearing first means the wait below sees only this delivery's notification, since tests
        // deliver several pushes in a row.
        nm().cancelAll();
        Robolectric.buildService(DnFirebaseMessagingService.class, data).create().startCommand(0, 1);
        waitFor(() -> shadowOf(nm()).getAllNotifications().size() == 1);
        return shadowOf(nm()).getAllNotifications().get(0);
    }

    private static int badge() {
        int cnt = -1;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            // Later broadcasts overwrite earlier ones, so the last count sent wins; -1 means none
            // was sent.
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) cnt = i.getIntExtra("badge_count", -1);
        }
        return cnt;
    }

    private static String badgeText() {
        // The second tab holds the badge. Null when that tab is missing or its badge is hidden.
        ViewGroup bar = ActMain.include_scroll.findViewById(R.id.scroll_addView);
        View tab = bar.getChildAt(1);
        if (tab == null || tab.findViewById(R.id.badge_view).getVisibility() != View.VISIBLE) return null;
        return ((TextView) tab.findViewById(R.id.badge_cnt)).getText().toString();
    }

    private static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
