// Stand-in for the Facebook SDK (com.facebook.FacebookActivity, the SDK's login screen). The
// Facebook sign-in service is not rebuilt; this only lets the app's code run: it answers
// RESULT_OK and finishes at once.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
