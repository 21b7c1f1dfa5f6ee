package com.galritro.doznut;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small helper over SharedPreferences. Every value is a String kept in a private preference file.
 */
public class ClsPreferences {

    public ClsPreferences() {
    }

    public String getPreferences(Context ctx, String file, String key, String def) {
        SharedPreferences pref = ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
        return pref.getString(key, def);
    }

    public void setPreferences(Context ctx, String file, String key, String value) {
        SharedPreferences pref = ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit, so the value can be read back at once
        editor.commit();
    }
}
