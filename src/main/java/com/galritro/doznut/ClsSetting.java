/*
 * Keeps the app's settings as String values in the preference file "setting" through
 * ClsPreferences. Each getter reads through get with its own default, and each setter writes one
 * key through set. Because every instance works on the same file, a ClsSetting created in any
 * screen sees the values another screen wrote. A getter and its setter must use the same key
 * literal, or the value written will never be read back.
 */
package com.galritro.doznut;

import android.content.Context;

/**
 * App settings, all kept as Strings in the preference file "setting".
 * Switches are stored as "Y"/"N".
 */
public class ClsSetting {
    /**
     * Any other code that opens the "setting" preference file directly shares these same keys.
     */
    private static final String FILE = "setting";

    private Context settingCon;
    private ClsPreferences preferences;

    public ClsSetting(Context ctx) {
        settingCon = ctx;
        preferences = new ClsPreferences();
    }

    /**
     * def is returned only when the key has never been stored. Most getters pass "", so callers
     * test for "" to mean unset.
     */
    private String get(String key, String def) {
        return preferences.getPreferences(settingCon, FILE, key, def);
    }

    /**
     * Each call opens its own editor and commits a single key, so setting several values means
     * several separate writes.
     */
    private void set(String key, String value) {
        preferences.setPreferences(settingCon, FILE, key, value);
    }

    // 기기 / 사이트 정보
    public String getDeviceCode() { return get("deviceCode", ""); }
    public void setDeviceCode(String value) { set("deviceCode", value); }

    public String getUnitCode() { return get("unitCode", ""); }
    public void setUnitCode(String value) { set("unitCode", value); }

    /**
     * "" means no id is stored yet. ActMain then generates a random UUID for the request.
     */
    public String getUniqueID() { return get("uniqueID", ""); }
    public void setUniqueID(String value) { set("uniqueID", value); }

    public String getNativeHashKey() { return get("nativeHashKey", ""); }
    public void setNativeHashKey(String value) { set("nativeHashKey", value); }

    public String getLanguage() { return get("language", ""); }
    public void setLanguage(String value) { set("language", value); }

    public String getLangVersion() { return get("langVersion", ""); }
    public void setLangVersion(String value) { set("langVersion", value); }

    public String getLaunchImgUrl() { return get("launchImgUrl", ""); }
    public void setLaunchImgUrl(String value) { set("launchImgUrl", value); }

    public String getAlbumType() { return get("albumType", ""); }
    public void setAlbumType(String value) { set("albumType", value); }

    // 디자인
    public String getBrandColor() { return get("brandColor", ""); }
    public void setBrandColor(String value) { set("brandColor", value); }

    public String getUseBrandColorInStatusBar() { return get("useBrandColorInStatusBar", ""); }
    public void setUseBrandColorInStatusBar(String value) { set("useBrandColorInStatusBar", value); }

    public String getCopyProtection() { return get("copyProtection", ""); }
    public void setCopyProtection(String value) { set("copyProtection", value); }

    // 로그인
    public String getUseLogin() { return get("useLogin", ""); }
    public void setUseLogin(String value) { set("useLogin", value); }

    /**
     * Only an exact "Y" counts as on. "y", "N" and an unset "" all return false.
     */
    public boolean isUseLogin() {
        return "Y".equals(getUseLogin());
    }

    /**
     * The default is "N" rather than "", so an unset login status reads the same as logged out.
     */
    public String getLoginStatus() { return get("loginStatus", "N"); }
    public void setLoginStatus(String value) { set("loginStatus", value); }

    public String getUsedLoginBtn() { return get("usedLoginBtn", ""); }
    public void setUsedLoginBtn(String value) { set("usedLoginBtn", value); }

    // 푸시 로그
    public String getAllPushLog() { return get("allPushLog", ""); }
    public void setAllPushLog(String value) { set("allPushLog", value); }

    public String getSitePushLog() { return get("sitePushLog", ""); }
    public void setSitePushLog(String value) { set("sitePushLog", value); }

    // 도메인 목록 (JSON array text)
    public String getPersonalDomainList() { return get("personalDomainList", ""); }
    public void setPersonalDomainList(String value) { set("personalDomainList", value); }

    public String getLocalMoveDomainList() { return get("localMoveDomainList", ""); }
    public void setLocalMoveDomainList(String value) { set("localMoveDomainList", value); }

    public String getShareMoveDomainList() { return get("shareMoveDomainList", ""); }
    public void setShareMoveDomainList(String value) { set("shareMoveDomainList", value); }

    // 방해 금지 (times are "hh:mm" with "AM"/"PM")
    public boolean getDoNotDisturb() {
        // The getter returns a boolean but the setter takes a String. Only a stored "Y" turns the
        // mode on, and a missing key falls back to "N", which is off.
        return "Y".equals(get("doNotDisturb", "N"));
    }
    public void setDoNotDisturb(String value) { set("doNotDisturb", value); }

    /**
     * Together, the four time defaults give a 10:00 PM to 07:00 AM window when nothing is stored.
     */
    public String getDoNotDisturbStartTimeAmPm() { return get("doNotDisturbStartTimeAmPm", "PM"); }
    public void setDoNotDisturbStartTimeAmPm(String value) { set("doNotDisturbStartTimeAmPm", value); }

    public String getDoNotDisturbStartTime() { return get("doNotDisturbStartTime", "10:00"); }
    public void setDoNotDisturbStartTime(String value) { set("doNotDisturbStartTime", value); }

    public String getDoNotDisturbEndTimeAmPm() { return get("doNotDisturbEndTimeAmPm", "AM"); }
    public void setDoNotDisturbEndTimeAmPm(String value) { set("doNotDisturbEndTimeAmPm", value); }

    public String getDoNotDisturbEndTime() { return get("doNotDisturbEndTime", "07:00"); }
    public void setDoNotDisturbEndTime(String value) { set("doNotDisturbEndTime", value); }
}
