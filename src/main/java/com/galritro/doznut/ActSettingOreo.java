/*
 * Shows a settings summary with the current state of the app's notification channel, the app
 * version, and a button that leads to the system notification settings page. onCreate sets up the
 * helpers, runs initSetting (setLang, then setEvent), and reads the channel when the device runs
 * Android 8.0 (API 26) or later. onResume reads the channel again, so changes made in system
 * settings appear when the user comes back. If the channel does not exist yet, ActMain's
 * createNotificationChannel is called instead, and the texts are filled on the next read.
 */
package com.galritro.doznut;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

public class ActSettingOreo extends Activity {
    private ClsBackPressClose backPressClose = null;

    private LinearLayout settingOreoTitleNavigationBar = null;
    private ImageView settingOreoTitleClose;

    private LinearLayout settingOreoAlarmDetailBtn = null;
    private TextView
            settingAlarmCurrentPopup = null,
            settingAlarmCurrentSound = null,
            settingAlarmCurrentVibration = null;

    private TextView settingOreoCurrentVersion = null;

    private Context settingOreoCon = null;
    private ClsLang lang = null;
    private DnDialog dnDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen restored from saved state is closed rather than rebuilt, so views are only
        // looked up on a fresh start.
        if (savedInstanceState != null) {
            finish();
        } else {
            setContentView(R.layout.act_setting_oreo);

            if (settingOreoCon == null) {
                settingOreoCon = this;
            }

            if (lang == null) {
                lang = new ClsLang(settingOreoCon);
            }

            if (backPressClose == null) {
                backPressClose = new ClsBackPressClose(this);
            }

            if (dnDialog == null) {
                dnDialog = new DnDialog(settingOreoCon);
            }

            initSetting();

            // NotificationChannel and its lookup exist only from Android 8.0 (API 26), so older
            // devices never fill the three status texts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getNotificationSetting();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so on a fresh start the channel is read twice;
        // the second read is the one that picks up changes made in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationSetting();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The 0 means no enter animation for the screen underneath; this screen slides out toward
        // the bottom.
        overridePendingTransition(0, R.anim.anim_slide_out_bottom);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void getNotificationSetting() {
        NotificationManager notificationManager = (NotificationManager) settingOreoCon.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from a string resource, so it must match the id used when the channel was
        // created, or the lookup returns null and the create branch below runs.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getString(R.string.notification_channel_id));

        if(notificationChannel != null) {
            // Importance is mapped to three texts. NONE shows one "not in use" message and blanks
            // sound and vibration. HIGH counts as popup on and DEFAULT as popup off; sound and
            // vibration then come from the channel. Any other level, such as LOW or MIN, shows
            // everything as off.
            switch (notificationChannel.getImportance()) {
                case NotificationManager.IMPORTANCE_NONE:
                    settingAlarmCurrentPopup.setText(lang.getLang("not_use_notification"));
                    settingAlarmCurrentSound.setText("");
                    settingAlarmCurrentVibration.setText("");
                    break;
                case NotificationManager.IMPORTANCE_DEFAULT:
                case NotificationManager.IMPORTANCE_HIGH:
                    if (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_HIGH) {
                        settingAlarmCurrentPopup.setText(getString(R.string.comma, lang.getLang("popup_on")));
                    } else {
                        settingAlarmCurrentPopup.setText(getString(R.string.comma, lang.getLang("popup_off")));
                    }

                    // A channel with no sound set returns a null sound URI, and that is shown as
                    // sound off.
                    if (notificationChannel.getSound() == null) {
                        settingAlarmCurrentSound.setText(getString(R.string.comma, lang.getLang("sound_off")));
                    } else {
                        settingAlarmCurrentSound.setText(getString(R.string.comma, lang.getLang("sound_on")));
                    }

                    if (notificationChannel.shouldVibrate()) {
                        settingAlarmCurrentVibration.setText(lang.getLang("vibration_on"));
                    } else {
                        settingAlarmCurrentVibration.setText(lang.getLang("vibration_off"));
                    }
                    break;
                default:
                    settingAlarmCurrentPopup.setText(getString(R.string.comma, lang.getLang("popup_off")));
                    settingAlarmCurrentSound.setText(getString(R.string.comma, lang.getLang("sound_off")));
                    settingAlarmCurrentVibration.setText(lang.getLang("vibration_off"));
                    break;
            }
        } else {
            ((ActMain) ActMain.mainAct).createNotificationChannel();
        }
    }

    private void initSetting() {
        // setLang runs first and puts the plain "current_version" text into the current_version
        // view; setEvent then overwrites that same view with the text plus the version name.
        setLang();
        setEvent();
    }

    /**
     * Marked for API 26 because the button opens ACTION_APP_NOTIFICATION_SETTINGS, an intent
     * action added in Android 8.0.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void setEvent() {
        if (settingOreoTitleNavigationBar == null) {
            settingOreoTitleNavigationBar = (LinearLayout) findViewById(R.id.setting_oreo_title_navigation_bar);
        }
        if (settingOreoTitleClose == null) {
            settingOreoTitleClose = (ImageView) findViewById(R.id.setting_oreo_title_close);
        }

        if (settingOreoAlarmDetailBtn == null) {
            settingOreoAlarmDetailBtn = (LinearLayout) findViewById(R.id.setting_oreo_alarm_detail_setting_btn);
        }
        if (settingAlarmCurrentPopup == null) {
            settingAlarmCurrentPopup = (TextView) findViewById(R.id.setting_alarm_current_popup);
        }
        if (settingAlarmCurrentSound == null) {
            settingAlarmCurrentSound = (TextView) findViewById(R.id.setting_alarm_current_sound);
        }
        if (settingAlarmCurrentVibration == null) {
            settingAlarmCurrentVibration = (TextView) findViewById(R.id.setting_alarm_current_vibration);
        }

        if (settingOreoCurrentVersion == null) {
            settingOreoCurrentVersion = (TextView) findViewById(R.id.current_version);
        }

        settingOreoTitleNavigationBar.setBackgroundResource(R.color.pointColor);
        settingOreoTitleClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")));

        settingOreoTitleClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks only for basic package data, which is enough for versionName.
            packageInfo = settingOreoCon.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String packageVersion = packageInfo.versionName;
        // Joined with no separator, so any space or punctuation before the version must come from
        // the language text.
        String currentDozNutInfo = lang.getLang("current_version") + packageVersion;
        settingOreoCurrentVersion.setText(currentDozNutInfo);

        // Each click sets the dialog texts again and assigns new button listeners;
        // setOnClickListener replaces the previous listener, so repeated clicks do not stack
        // handlers.
        settingOreoAlarmDetailBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dnDialog.setTitle(lang.getLang("move_notification_channel_dialog_title"));
                    dnDialog.setBody(lang.getLang("move_notification_channel_dialog_content"));
                    dnDialog.setConfirmBtn(lang.getLang("setting_now_button"));
                    dnDialog.setCancelBtn(lang.getLang("cancel"));

                    dnDialog.showDialog();

                    dnDialog.btnConfirm.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is closed before the settings page starts; when
                                    // the user comes back, onResume shows the channel's new state.
                                    dnDialog.closeDialog();

                                    Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    // EXTRA_APP_PACKAGE makes the system open this app's own
                                    // notification page rather than a general list.
                                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                                    startActivity(intent);
                                }
                            }
                    );

                    dnDialog.btnCancel.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dnDialog.closeDialog();
                                }
                            }
                    );
                }
            }
        );
    }

    private void setLang() {

        // Each key names both a TextView id in act_setting_oreo and the ClsLang key for its text,
        // so a renamed view id needs the matching key changed here.
        String[] getLangTexts = {
                "setting",
                "alarm",
                "setting_oreo_alarm_detail_setting",
                "etc",
                "version",
                "current_version"
        };

        int setLangLength = getLangTexts.length;

        TextView[] setLangTexts = new TextView[setLangLength];

        for (int i = 0; i < setLangLength; i++) {
            setLangTexts[i] = (TextView) findViewById(getResources().getIdentifier(getLangTexts[i], "id", settingOreoCon.getPackageName()));
            setLangTexts[i].setText(lang.getLang(getLangTexts[i]));
        }
    }
}
