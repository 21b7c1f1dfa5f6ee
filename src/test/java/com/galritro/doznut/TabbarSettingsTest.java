/*
 * Tests for the tab bar and option menu built from the site's tabbar_data, the settings screen
 * that the menu opens for each SDK level, the notification channel summary and the Do Not Disturb
 * screen. The bar and menu fields are filled by startWithBar, or by the same lookups in
 * tabBarOfFourTabs, and are then read by icon and row. Those helpers therefore fail with a null
 * field if they are called before that. openSettings sets Build.VERSION.SDK_INT only for the two
 * clicks and restores it in a finally block, so later code sees the real value. pick confirms
 * whichever TimePickerDialog was shown last.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.util.ReflectionHelpers;


/** The tab bar and option menu, the settings screens and Do Not Disturb. */
public class TabbarSettingsTest extends AppTest {
    /**
     * The tab container and the option menu's row container, set per test before any icon or row
     * call.
     */
    private LinearLayout bar, menu;

    private ActMain startWithBar() throws Exception {
        ActMain act = startMain();
        bar = ActMain.include_scroll.findViewById(R.id.scroll_addView);
        menu = ActMain.tabbar_option_menu.findViewById(R.id.tabbar_option_menu_linear);
        // Startup is done for these tests only once all five tabs and both menu rows exist.
        waitFor(() -> bar.getChildCount() == 5 && menu.getChildCount() == 2);
        return act;
    }

    /**
     * Tab i's round icon view. Index 4 is the tab that opens the option menu.
     */
    private ImageView icon(int i) {
        return bar.getChildAt(i).findViewById(R.id.tab_round_icon);
    }

    /**
     * The clickable part of menu row i: row 0 opens the settings, row 1 closes the app.
     */
    private View row(int i) {
        return menu.getChildAt(i).findViewById(R.id.tabbar_option_menu_item);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String lastUrl() {
        return shadowOf(ActMain.mainWb).getLastLoadedUrl();
    }

    /** Opens the settings screen from the option menu, with SDK_INT as given. */
    private Intent openSettings(ActMain act, int sdk) {
        // The activity picks its settings screen by reading SDK_INT when row 0 is clicked, so the
        // value must be set across both clicks.
        int was = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            icon(4).performClick();
            row(0).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", was);
        }
        // Takes the intent the row click started off the activity's queue, or null if none was
        // started.
        return shadowOf(act).getNextStartedActivity();
    }

    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sets the time on the latest TimePickerDialog and presses its positive button, which runs the
     * listener as a user's OK would.
     */
    private static void pick(int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.onClick(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** The bar from tabbar_data: icons, tab URLs, the option menu, its items, the badge. */
    @Test
    public void tabBarFromSiteData() throws Exception {
        ActMain act = startWithBar();
        assertEquals(View.VISIBLE, ActMain.include_scroll.getVisibility());
        // Each of the five tabs has an image loaded from its item.
        for (int i = 0; i < 5; i++) {
            assertNotNull(icon(i).getDrawable());
        }
        icon(0).performClick();
        assertEquals("http://site.test.example/", lastUrl());
        // Without site login, tab 2 is disabled and drawn at 0.4 alpha. The test with isSitelogin
        // set finds it enabled.
        assertFalse(icon(2).isEnabled());
        assertEquals(0.4f, icon(2).getAlpha(), 0.001f);

        icon(4).performClick();
        assertEquals(View.VISIBLE, ActMain.tabbar_option_menu.getVisibility());
        assertEquals("App settings", ((TextView) menu.getChildAt(0).findViewById(R.id.option_text)).getText().toString());
        assertNotNull(((ImageView) menu.getChildAt(1).findViewById(R.id.option_image)).getDrawable());
        // A tap on the space outside hides both the menu and that space.
        ActMain.option_menu_click_another_space.performClick();
        assertEquals(View.GONE, ActMain.tabbar_option_menu.getVisibility());
        assertEquals(View.GONE, ActMain.option_menu_click_another_space.getVisibility());

        // A push addressed to this device's code. The wait makes sure the FCM id is registered
        // before the page-finished step below.
        sendPush("device_code=" + new ClsSetting(act).getDeviceCode());
        waitFor(() -> !server.records("fcm_id").isEmpty());
        // Calling onPageFinished directly starts the after-page work, which fetches the unread
        // count onto tab 1's badge.
        shadowOf(ActMain.mainWb).getWebViewClient().onPageFinished(ActMain.mainWb, "http://site.test.example/");
        final View badge = bar.getChildAt(1).findViewById(R.id.badge_view);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) badge.findViewById(R.id.badge_cnt)).getText().toString());

        // SDK 35 selects ActSettingOreo, and choosing the row also closes the menu.
        Intent settings = openSettings(act, 35);
        assertEquals(ActSettingOreo.class.getName(), settings.getComponent().getClassName());
        assertEquals(View.GONE, ActMain.tabbar_option_menu.getVisibility());
        icon(4).performClick();
        // Row 1 finishes ActMain.
        row(1).performClick();
        assertTrue(act.isFinishing());
    }

    /** Rules: the menu tab toggles, a tab closes the menu, login fills openAppAction, badge 99+ and 0. */
    @Test
    public void tabRulesMenuLoginAndBadge() throws Exception {
        server.site().put("isSitelogin", true);
        ActMain act = startWithBar();
        // Two clicks on the menu tab open and then close the menu.
        icon(4).performClick();
        icon(4).performClick();
        assertEquals(View.GONE, ActMain.tabbar_option_menu.getVisibility());
        // With the menu open, tapping tab 3 closes it and loads that tab's URL.
        icon(4).performClick();
        icon(3).performClick();
        assertEquals(View.GONE, ActMain.tabbar_option_menu.getVisibility());
        assertEquals("http://site.test.example/search", lastUrl());

        assertTrue(icon(2).isEnabled());
        icon(2).performClick();
        // Before login, the member tab sends login=N. After checkLogin with "M7" it sends login=Y.
        assertEquals("http://site.test.example/openAppAction?login=N", lastUrl());
        ActMain.DozAndroidBridge bridge = (ActMain.DozAndroidBridge) shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge");
        bridge.checkLogin("M7", "");
        waitFor(() -> "Y".equals(new ClsSetting(act).getLoginStatus()));
        icon(2).performClick();
        assertEquals("http://site.test.example/openAppAction?login=Y", lastUrl());

        View badge = bar.getChildAt(1).findViewById(R.id.badge_view);
        // A count of 150 is shown as "99+", and a count of 0 hides the badge.
        new ClsDn(act).updateIconBadge("alarm", act, 150);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("99+", ((TextView) badge.findViewById(R.id.badge_cnt)).getText().toString());
        new ClsDn(act).updateIconBadge("alarm", act, 0);
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    /** Rules: four tabs, two of them with one icon; option rows leave the last tab as built; a count goes to its own tab. */
    @Test
    public void tabBarOfFourTabs() throws Exception {
        // Dropping item 3 leaves four tabs. Item 2 gets a photo and a badge flag, and the new item
        // 3, the former last item, becomes round.
        JSONArray items = server.site().getJSONObject("tabbar_data").getJSONArray("items");
        items.remove(3);
        items.getJSONObject(2).put("photo", "/img/alarm.png").put("is_badge", true);
        items.getJSONObject(3).put("is_icon_round", true);
        ActMain act = startMain();
        bar = ActMain.include_scroll.findViewById(R.id.scroll_addView);
        menu = ActMain.tabbar_option_menu.findViewById(R.id.tabbar_option_menu_linear);
        // The option menu still has two rows, although the bar now has only four tabs.
        waitFor(() -> bar.getChildCount() == 4 && menu.getChildCount() == 2);
        icon(2).performClick();
        assertEquals("http://site.test.example/openAppAction?login=N", lastUrl());
        // is_icon_round makes the tab's RoundedImageView oval.
        assertTrue(((RoundedImageView) icon(3)).isOval());
        // The alarm count 5 shows as "5" on tab 1's badge, not on the item that was given
        // is_badge.
        new ClsDn(act).updateIconBadge("alarm", act, 5);
        View badge = bar.getChildAt(1).findViewById(R.id.badge_view);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("5", ((TextView) badge.findViewById(R.id.badge_cnt)).getText().toString());
    }

    /** ActSettingOreo from the menu: channel made when missing, summary, version, detail dialog. */
    @Test
    public void oreoSettingsFromMenu() throws Exception {
        ActMain act = startWithBar();
        String id = act.getString(R.string.notification_channel_id);
        // The channel is deleted first, so the settings screen must create it. It is created with
        // IMPORTANCE_HIGH.
        nm().deleteNotificationChannel(id);
        Intent intent = openSettings(act, 35);
        ActSettingOreo oreo = Robolectric.buildActivity(ActSettingOreo.class, intent).setup().get();
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm().getNotificationChannel(id).getImportance());
        // Each summary part keeps a trailing ", " except the last, so the three texts read as one
        // line.
        assertEquals("Pop-up on, ", text(oreo, R.id.setting_alarm_current_popup));
        assertEquals("Sound on, ", text(oreo, R.id.setting_alarm_current_sound));
        assertEquals("Vibration off", text(oreo, R.id.setting_alarm_current_vibration));
        assertEquals("Current version 1.0", text(oreo, R.id.current_version));

        oreo.findViewById(R.id.setting_oreo_alarm_detail_setting_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Confirming the detail dialog closes it and opens the system notification settings for
        // this app's package.
        d.findViewById(R.id.dialog_dn_confirm).performClick();
        assertFalse(d.isShowing());
        Intent sys = shadowOf(oreo).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, sys.getAction());
        assertEquals(oreo.getPackageName(), sys.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** Rules: the summary of DEFAULT (no sound, vibration), LOW and NONE, refreshed on resume. */
    @Test
    public void oreoSummaryByImportance() {
        // A DEFAULT channel with no sound and vibration on.
        NotificationChannel ch = new NotificationChannel(RuntimeEnvironment.getApplication().getString(R.string.notification_channel_id), "Doznut", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setSound(null, null);
        ch.enableVibration(true);
        ActivityController<ActSettingOreo> c = Robolectric.buildActivity(ActSettingOreo.class);
        int[] importance = {NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_NONE};
        // Expected popup, sound and vibration texts, joined with "|". At NONE only the first text
        // is set and the other two are empty.
        String[] expected = {"Pop-up off, |Sound off, |Vibration on", "Pop-up off, |Sound off, |Vibration off", "Notifications are off||"};
        for (int i = 0; i < 3; i++) {
            ch.setImportance(importance[i]);
            nm().createNotificationChannel(ch);
            // The first round builds the activity. Later rounds pause and resume it, showing that
            // the summary is read again in onResume after the channel changes.
            if (i == 0) c.setup(); else c.pause().resume();
            ActSettingOreo a = c.get();
            assertEquals(expected[i], text(a, R.id.setting_alarm_current_popup) + "|"
                    + text(a, R.id.setting_alarm_current_sound) + "|" + text(a, R.id.setting_alarm_current_vibration));
        }
    }

    /** Before Android 8 the menu opens ActSetting; its row opens Do Not Disturb, whose changes it shows. */
    @Test
    public void settingBeforeOreoShowsDoNotDisturb() throws Exception {
        ActMain act = startWithBar();
        // SDK 25 is below Android 8, so the menu opens ActSetting.
        Intent intent = openSettings(act, 25);
        assertEquals(ActSetting.class.getName(), intent.getComponent().getClassName());
        ActSetting setting = Robolectric.buildActivity(ActSetting.class, intent).setup().get();
        assertEquals("Off", text(setting, R.id.setting_do_not_disturb_state));
        assertEquals("Current version 1.0", text(setting, R.id.current_version));

        setting.findViewById(R.id.setting_do_not_disturb_btn).performClick();
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(ActSettingDoNotDisturb.class.getName(), next.getComponent().getClassName());
        ActSettingDoNotDisturb dnd = Robolectric.buildActivity(ActSettingDoNotDisturb.class, next).setup().get();
        // Switching Do Not Disturb on updates ActSetting's state text while it stays open
        // underneath, using the default times 22:00 to 07:00.
        dnd.findViewById(R.id.setting_alarm_do_not_disturb_set_on_switch).performClick();
        assertEquals("On PM 10:00 ~ AM 07:00", text(setting, R.id.setting_do_not_disturb_state));
        dnd.findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_btn).performClick();
        // Changing the end time to 06:30 is also shown on ActSetting at once.
        pick(6, 30);
        assertEquals("On PM 10:00 ~ AM 06:30", text(setting, R.id.setting_do_not_disturb_state));
    }

    /** The switch shows the time rows and stores Y/N; picked times are shown, stored and reopened. */
    @Test
    public void doNotDisturbSwitchAndTimes() {
        // ActSetting is built first, as it stands under this screen in the app.
        Robolectric.buildActivity(ActSetting.class).setup();
        ActSettingDoNotDisturb dnd = Robolectric.buildActivity(ActSettingDoNotDisturb.class).setup().get();
        ClsSetting setting = new ClsSetting(dnd);
        View rows = dnd.findViewById(R.id.setting_alarm_do_not_disturb_setting_time);
        View sw = dnd.findViewById(R.id.setting_alarm_do_not_disturb_set_on_switch);
        assertEquals(View.GONE, rows.getVisibility());
        sw.performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertTrue(setting.getDoNotDisturb());

        View start = dnd.findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_btn);
        start.performClick();
        ShadowTimePickerDialog shown = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        // The start picker opens at the default 22:00, and the end picker at 07.
        assertEquals(22, shown.getHourOfDay());
        assertEquals(0, shown.getMinute());
        // 15:05 is stored and shown in 12-hour form as PM and "03:05", with a zero-padded hour.
        pick(15, 5);
        assertEquals("PM", text(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_am_pm_text));
        assertEquals("03:05", text(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_text));
        assertEquals("PM 03:05", setting.getDoNotDisturbStartTimeAmPm() + " " + setting.getDoNotDisturbStartTime());
        start.performClick();
        // Reopening the start picker starts at the stored hour 15.
        assertEquals(15, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());

        dnd.findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_btn).performClick();
        assertEquals(7, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
        pick(9, 7);
        assertEquals("AM 09:07", setting.getDoNotDisturbEndTimeAmPm() + " " + setting.getDoNotDisturbEndTime());
        // Confirming the same dialog again at 12:30 gives PM, so the hour 12 counts as PM.
        pick(12, 30);
        assertEquals("PM 12:30", setting.getDoNotDisturbEndTimeAmPm() + " " + setting.getDoNotDisturbEndTime());

        // A new screen reads the stored switch and times back, and switching it off again stores
        // false.
        ActSettingDoNotDisturb again = Robolectric.buildActivity(ActSettingDoNotDisturb.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.setting_alarm_do_not_disturb_setting_time).getVisibility());
        assertEquals("03:05", text(again, R.id.setting_alarm_do_not_disturb_set_start_time_text));
        again.findViewById(R.id.setting_alarm_do_not_disturb_set_on_switch).performClick();
        assertEquals(View.GONE, again.findViewById(R.id.setting_alarm_do_not_disturb_setting_time).getVisibility());
        assertFalse(setting.getDoNotDisturb());
    }
}
