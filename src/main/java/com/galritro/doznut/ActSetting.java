/*
 * Builds the settings screen. onCreate first keeps this instance in settingAct and creates the
 * text, settings and helper objects from its context. setLang then fills the static labels, and
 * setEvent wires the close button and the Do Not Disturb row, shows the version, and finishes by
 * calling setDoNotDisturb. setDoNotDisturb depends on setEvent having already assigned
 * settingDoNotDisturbState.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

/**
 * Settings screen before Android 8.0: the Do Not Disturb row, which opens ActSettingDoNotDisturb
 * and shows its state and times, and the version name.
 */
public class ActSetting extends Activity {

    // ActSettingDoNotDisturb reports its changes through this instance.
    static Activity settingAct;

    private ClsLang lang = null;
    private ClsSetting setting = null;
    private ClsDn dn = null;
    private Context settingCon = null;

    private TextView settingDoNotDisturbState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance closes instead of being rebuilt, the same as the other settings
        // screens.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.act_setting);

        // Both references must be set before the helpers below are built, because ClsLang,
        // ClsSetting and ClsDn each take this context.
        settingCon = this;
        settingAct = this;
        lang = new ClsLang(settingCon);
        setting = new ClsSetting(settingCon);
        dn = new ClsDn(settingCon);

        // setEvent must run before any outside call to setDoNotDisturb, because setEvent looks up
        // the state TextView that setDoNotDisturb writes to.
        setLang();
        setEvent();
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish, so closing this screen slides it out downward, and the 0
        // gives the screen underneath no enter animation.
        overridePendingTransition(0, R.anim.anim_slide_out_bottom);
    }

    private void setEvent() {
        LinearLayout settingTitleNavigationBar = (LinearLayout) findViewById(R.id.setting_title_navigation_bar);
        ImageView settingTitleClose = (ImageView) findViewById(R.id.setting_title_close);
        settingDoNotDisturbState = (TextView) findViewById(R.id.setting_do_not_disturb_state);

        settingTitleNavigationBar.setBackgroundResource(R.color.pointColor);
        // The filter works out each channel as c*255/255 + 255, which clamps to 255, so the close
        // icon's background turns white whatever its colour, and alpha is kept.
        settingTitleClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")));

        settingTitleClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.setting_do_not_disturb_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dn.moveActivity(ActSetting.this, ActSettingDoNotDisturb.class);
            }
        });

        TextView settingCurrentVersion = (TextView) findViewById(R.id.current_version);
        // The label is joined to versionName with no separator, so any space between them has to
        // come from the "current_version" text itself.
        settingCurrentVersion.setText(lang.getLang("current_version") + dn.getPackageInfo().versionName);

        setDoNotDisturb();
    }

    // 방해금지 상태와 시간 표시
    public void setDoNotDisturb() {
        // If no times are stored, the ClsSetting defaults produce "<on text> PM 10:00 ~ AM 07:00".
        if (setting.getDoNotDisturb()) {
            settingDoNotDisturbState.setText(lang.getLang("setting_do_not_disturb_on") + " "
                    + setting.getDoNotDisturbStartTimeAmPm() + " " + setting.getDoNotDisturbStartTime() + " ~ "
                    + setting.getDoNotDisturbEndTimeAmPm() + " " + setting.getDoNotDisturbEndTime());
        } else {
            settingDoNotDisturbState.setText(lang.getLang("setting_do_not_disturb_off"));
        }
    }

    private void setLang() {

        // As on the other settings screens, each name is both a layout view id and a ClsLang key.
        String[] getLangTexts = {
                "setting",
                "alarm",
                "setting_alarm_do_not_disturb",
                "etc",
                "version"
        };

        for (String getLangText : getLangTexts) {
            // Each name must match a view id in act_setting. If one does not, getIdentifier
            // returns 0, findViewById returns null and setText throws.
            TextView textView = (TextView) findViewById(getResources().getIdentifier(getLangText, "id", settingCon.getPackageName()));
            textView.setText(lang.getLang(getLangText));
        }
    }
}
