package com.galritro.doznut;

import android.app.Activity;
import android.widget.Toast;

/**
 * Press back twice (within 2 seconds) to close the activity.
 */
public class ClsBackPressClose {
    private static final long INTERVAL = 2000;

    private Activity activity;
    private long backKeyPressedTime = 0;
    private Toast toast;

    public ClsBackPressClose(Activity act) {
        activity = act;
    }

    public void onBackPressed() {
        long now = System.currentTimeMillis();
        if (now > backKeyPressedTime + INTERVAL) {
            // 첫 번째 누름: 안내 표시
            backKeyPressedTime = now;
            toast = Toast.makeText(activity, new ClsLang(activity).getLang("back_press_close"), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        // 두 번째 누름: 종료
        if (toast != null) toast.cancel();
        activity.finish();
    }
}
