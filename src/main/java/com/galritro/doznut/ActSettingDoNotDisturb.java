/*
 * Shows an on/off switch plus a start time and an end time, keeps them in ClsSetting, and calls
 * ActSetting's setDoNotDisturb() after every change. onCreate builds the helpers and runs
 * initSetting, which fills the labels (setLang) and then binds views and listeners (setEvent).
 * Tapping a time row turns the shown "hh:mm" text and its AM/PM label into a 24-hour value and
 * opens a TimePickerDialog. The isStartOrEnd field is the state shared between the row that opened
 * the dialog and timeListener, which turns the chosen time back into 12-hour text and saves it.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvatix.doznut.R;

public class ActSettingDoNotDisturb extends Activity {
    private ClsBackPressClose backPressClose = null;

    private LinearLayout settingAlarmDoNotDisturbNavigationBar = null;
    private ImageView settingAlarmDoNotDisturbClose = null;
    private SwitchCompat settingAlarmDoNotDisturbSetOnSwitch = null;

    private LinearLayout settingAlarmDoNotDisturbSettingTime = null;
    private TextView
            settingAlarmDoNotDisturbSetStartAmPmTimeText = null,
            settingAlarmDoNotDisturbSetStartTimeText = null,
            settingAlarmDoNotDisturbSetEndAmPmTimeText = null,
            settingAlarmDoNotDisturbSetEndTimeText = null;

    /**
     * Holds "start" or "end". showTimePickerDialog sets it just before the dialog opens, and
     * timeListener reads it to pick the row to update; with the initial empty string neither
     * branch matches.
     */
    private String isStartOrEnd = "";

    private ClsLang lang = null;
    private Context settingCon = null;
    private ClsDn dn = null;
    /**
     * Taken from ActSetting's static field in onCreate; the switch listener and timeListener both
     * call it, so it must be set while this screen is open.
     */
    private ActSetting settingAct = null;
    private ClsSetting setting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen restored from saved state is closed instead of rebuilt, so the views and
        // listeners are only ever set up on a fresh start.
        if (savedInstanceState != null) {
            finish();
        } else {
            setContentView(R.layout.act_setting_do_not_disturb);

            if (settingCon == null) {
                settingCon = this;
            }

            if (lang == null) {
                lang = new ClsLang(settingCon);
            }

            if (dn == null) {
                dn = new ClsDn(settingCon);
            }

            if (backPressClose == null) {
                backPressClose = new ClsBackPressClose(this);
            }

            // ClsSetting is the store that every listener reads and writes; it is created anew on
            // each fresh start, while settingAct is shared with the screen that opened this one.
            settingAct = (ActSetting) ActSetting.settingAct;
            setting = new ClsSetting(settingCon);

            // Must run after setContentView, because both setLang and setEvent look up views in
            // that layout.
            initSetting();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish() so that every way of closing, including the restore path in
        // onCreate, holds the old screen and slides this one out to the left.
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_left);
    }

    private void initSetting() {
        setLang();
        setEvent();
    }

    private void setEvent() {
        if (settingAlarmDoNotDisturbNavigationBar == null) {
            settingAlarmDoNotDisturbNavigationBar = (LinearLayout) findViewById(R.id.setting_alarm_do_not_disturb_navigation_bar);
        }
        if (settingAlarmDoNotDisturbClose == null) {
            settingAlarmDoNotDisturbClose = (ImageView) findViewById(R.id.setting_alarm_do_not_disturb_close);
        }
        if (settingAlarmDoNotDisturbSetStartAmPmTimeText == null) {
            settingAlarmDoNotDisturbSetStartAmPmTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_am_pm_text);
        }
        if (settingAlarmDoNotDisturbSetStartTimeText == null) {
            settingAlarmDoNotDisturbSetStartTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_text);
        }
        if (settingAlarmDoNotDisturbSetEndAmPmTimeText == null) {
            settingAlarmDoNotDisturbSetEndAmPmTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_am_pm_text);
        }
        if (settingAlarmDoNotDisturbSetEndTimeText == null) {
            settingAlarmDoNotDisturbSetEndTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_text);
        }

        if (settingAlarmDoNotDisturbSettingTime == null) {
            settingAlarmDoNotDisturbSettingTime = (LinearLayout) findViewById(R.id.setting_alarm_do_not_disturb_setting_time);
        }
        if (settingAlarmDoNotDisturbSetOnSwitch == null) {
            settingAlarmDoNotDisturbSetOnSwitch = (SwitchCompat) findViewById(R.id.setting_alarm_do_not_disturb_set_on_switch);
        }

        settingAlarmDoNotDisturbNavigationBar.setBackgroundResource(R.color.pointColor);
        // A lighting filter multiplies each colour channel by the first value and then adds the
        // second, clamping at 255; adding white sets every channel to 255, so the close icon's
        // background draws pure white.
        settingAlarmDoNotDisturbClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")));

        settingAlarmDoNotDisturbClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        // The listener is attached before setChecked below. If the stored flag differs from the
        // switch's layout state, it fires once at start-up, fills the time texts and writes the
        // flag back. If they match, it does not fire and the time section keeps its layout
        // visibility.
        settingAlarmDoNotDisturbSetOnSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        settingAlarmDoNotDisturbSettingTime.setVisibility(View.VISIBLE);
                        // The time texts are refreshed only when the switch turns on; turning it
                        // off just hides the section and leaves the stored times as they are.
                        settingAlarmDoNotDisturbSetStartAmPmTimeText.setText(setting.getDoNotDisturbStartTimeAmPm());
                        settingAlarmDoNotDisturbSetStartTimeText.setText(setting.getDoNotDisturbStartTime());
                        settingAlarmDoNotDisturbSetEndAmPmTimeText.setText(setting.getDoNotDisturbEndTimeAmPm());
                        settingAlarmDoNotDisturbSetEndTimeText.setText(setting.getDoNotDisturbEndTime());
                    } else {
                        settingAlarmDoNotDisturbSettingTime.setVisibility(View.GONE);
                    }
                    // The flag is written as the string "Y" or "N", while getDoNotDisturb() is
                    // read back as the boolean passed to setChecked.
                    setting.setDoNotDisturb(isChecked ? "Y" : "N");
                    settingAct.setDoNotDisturb();
                    }
                }
        );

        settingAlarmDoNotDisturbSetOnSwitch.setChecked(setting.getDoNotDisturb());

        RelativeLayout settingAlarmDoNotDisturbSetStartTime = (RelativeLayout) findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_btn);
        settingAlarmDoNotDisturbSetStartTime.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    String time = settingAlarmDoNotDisturbSetStartTimeText.getText().toString();
                    String[] times = time.split(":");
                    // Relies on the "hh:mm" shape that timeListener writes; for example "03:05"
                    // with "PM" gives hourOfDay 15 and minute 5, while "12:30" with "PM" stays 12.
                    int hourOfDay = Integer.valueOf(times[0]);
                    int minute = Integer.valueOf(times[1]);
                    // the shown hour is in 12-hour form; the picker expects 24-hour
                    if("PM".contentEquals(settingAlarmDoNotDisturbSetStartAmPmTimeText.getText()) && hourOfDay < 12) {
                        hourOfDay += 12;
                    }
                    showTimePickerDialog("start", hourOfDay, minute);
                    }
                }
        );

        // Does the same as the start row, but reads the end texts and passes "end" so that
        // timeListener updates the end row.
        RelativeLayout settingAlarmDoNotDisturbSetEndTime = (RelativeLayout) findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_btn);
        settingAlarmDoNotDisturbSetEndTime.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    String time = settingAlarmDoNotDisturbSetEndTimeText.getText().toString();
                    String[] times = time.split(":");
                    int hourOfDay = Integer.valueOf(times[0]);
                    int minute = Integer.valueOf(times[1]);
                    // the shown hour is in 12-hour form; the picker expects 24-hour
                    if("PM".contentEquals(settingAlarmDoNotDisturbSetEndAmPmTimeText.getText()) && hourOfDay < 12) {
                        hourOfDay += 12;
                    }
                    showTimePickerDialog("end", hourOfDay, minute);
                    }
                }
        );
    }

    private void showTimePickerDialog(String isStartOrEnd, int hrs, int mins) {
        this.isStartOrEnd = isStartOrEnd;
        // The last argument false opens the picker in 12-hour mode, but hrs must still be given as
        // 0 to 23.
        TimePickerDialog timePickerDialog = new TimePickerDialog (ActSettingDoNotDisturb.this, timeListener, hrs, mins, false);
        timePickerDialog.show();
    }

    /**
     * Called once per confirmed pick. A 0 hour stays 0, so midnight is saved as "AM" with "00:00".
     */
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet (TimePicker view, int hour, int minute) {
        String amPm = "AM";
        // The picker reports hours 0 to 23, which are turned back into 12-hour form. For example,
        // 15:05 becomes "PM" and "03:05", 12:30 becomes "PM" and "12:30", and 9:07 stays "AM" and
        // "09:07".
        if(hour >= 12) {
            amPm = "PM";
            if(hour > 12) {
                hour -= 12;
            }
        }
        String hr = String.valueOf(hour);
        String min = String.valueOf(minute);
        // Pads each part to two digits, so 9:07 is written as "09:07"; the row listeners split on
        // the colon to read it back.
        String time = (hour < 10 ? "0" + hr : hr) + ":" + (minute < 10 ? "0" + min : min);

        if("start".contentEquals(isStartOrEnd)) {
            settingAlarmDoNotDisturbSetStartAmPmTimeText.setText(amPm);
            settingAlarmDoNotDisturbSetStartTimeText.setText(time);
            setting.setDoNotDisturbStartTimeAmPm(amPm);
            setting.setDoNotDisturbStartTime(time);
        } else if("end".contentEquals(isStartOrEnd)) {
            settingAlarmDoNotDisturbSetEndAmPmTimeText.setText(amPm);
            settingAlarmDoNotDisturbSetEndTimeText.setText(time);
            setting.setDoNotDisturbEndTimeAmPm(amPm);
            setting.setDoNotDisturbEndTime(time);
        }

        // ActSetting is notified after every pick, whichever row was changed.
        settingAct.setDoNotDisturb();
        }
    };

    private void setLang() {

        // Each key is used twice: as the name of a TextView id in this layout and as the ClsLang
        // key for its text. Every entry must therefore match an id in act_setting_do_not_disturb.
        String[] getLangTexts = {
                "setting_alarm_do_not_disturb",
                "setting_alarm_do_not_disturb_set_on",
                "setting_alarm_do_not_disturb_set_on_explain",
                "setting_alarm_do_not_disturb_time_setting_title",
                "setting_alarm_do_not_disturb_set_start_time",
                "finish"
        };

        int setLangLength = getLangTexts.length;

        TextView[] setLangTexts = new TextView[setLangLength];

        for(int i = 0; i < setLangLength; i++) {
            // getIdentifier looks the id up by name at run time, so renaming a view id in the
            // layout means changing the matching key here too.
            setLangTexts[i] = (TextView) findViewById(getResources().getIdentifier(getLangTexts[i], "id", settingCon.getPackageName()));
            setLangTexts[i].setText(lang.getLang(getLangTexts[i]));
        }
    }
}
