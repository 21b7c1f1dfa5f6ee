/*
 * Turns a failed Volley request into a JSON error report and passes it to the ClsDnApi object's
 * setError. The report has a fixed type tag and a text log of the error, its stack frames, and
 * each suppressed throwable with its frames.
 */
package volley;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galritro.doznut.ClsDnApi;

import org.json.JSONException;
import org.json.JSONObject;

public class DoVolleyErrorListener implements Response.ErrorListener {
    private ClsDnApi dnApi;

    /**
     * Every report goes to this object, so a null here makes onErrorResponse throw a
     * NullPointerException at its last step.
     */
    public DoVolleyErrorListener(ClsDnApi dnApi) {
        this.dnApi = dnApi;
    }

    @Override // Response.ErrorListener
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onErrorResponse(VolleyError volleyError) {
        JSONObject errorObject = new JSONObject();
        try {
            errorObject.put("type", "app_volley");
            String errorLog = volleyError.toString() + "\n";
            for (StackTraceElement stackTraceElement : volleyError.getStackTrace()) {
                errorLog = errorLog + stackTraceElement.toString() + "\n";
            }
            // getSuppressed needs API 19, which is why the method carries the KITKAT annotation.
            for (Throwable suppressed : volleyError.getSuppressed()) {
                errorLog = errorLog + suppressed.toString() + "\n";
                for (StackTraceElement suppressedElement : suppressed.getStackTrace()) {
                    errorLog = errorLog + suppressedElement.toString() + "\n";
                }
            }
            errorObject.put("error_log", errorLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs even when a put has failed, so setError can receive an object without
        // error_log.
        this.dnApi.setError(errorObject);
    }
}
