/*
 * Lazily builds one shared instance and, on the first getRequestQueue call, one Volley
 * RequestQueue, so every caller adds to the same queue.
 */
package volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the whole process, built with the application context.
 */
public class DnVolleySingleton {
    private static DnVolleySingleton instance;

    private Context appContext;
    private RequestQueue requestQueue;

    private DnVolleySingleton(Context ctx) {
        // Keeping the application context rather than the caller's activity stops the queue from
        // holding an activity.
        appContext = ctx.getApplicationContext();
    }

    /**
     * Synchronized so two first calls cannot build two instances. Contexts passed on later calls
     * are ignored.
     */
    public static synchronized DnVolleySingleton getInstance(Context ctx) {
        if (instance == null) {
            instance = new DnVolleySingleton(ctx);
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
        return requestQueue;
    }
}
