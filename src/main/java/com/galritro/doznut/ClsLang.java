package com.galritro.doznut;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Texts of the app. The server's texts (preference file "lang") come first, then the bundled
 * string resource with the same name.
 */
public class ClsLang {
    private static final String FILE = "lang";

    private Context langCon;

    public ClsLang(Context ctx) {
        langCon = ctx;
    }

    public String getLang(String key) {
        String value = new ClsPreferences().getPreferences(langCon, FILE, key, null);
        if (value != null) {
            return value;
        }
        // 서버 문구가 없으면 앱 리소스 사용
        int id = langCon.getResources().getIdentifier(key, "string", langCon.getPackageName());
        if (id != 0) {
            return langCon.getString(id);
        }
        return "";
    }

    public void setLang(String version, JSONObject langData) {
        // one editor for all keys, written at once
        SharedPreferences.Editor editor = langCon.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        Iterator<String> keys = langData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, langData.optString(key));
        }
        editor.commit();

        new ClsSetting(langCon).setLangVersion(version);
    }
}
