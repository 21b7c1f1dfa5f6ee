package com.galritro.doznut;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import stub.MediaStoreProvider;
import stub.StubServer;

/**
 * Base of the app's tests: the stand-in server (api.test.example, through stubs/hosts) with its
 * state cleared, the media store stand-in and mounted external storage, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startHost() {
        server = StubServer.start();
        server.reset();
        // each test is a new app process: no tab icon counts as downloaded before
        ClsDn.NetworkImageBitmapReturn.old_image = "";
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Lets background tasks end: one still waiting for a Volley answer (getPushCnt) would hold
     * AsyncTask's serial executor, and so every later task, after this test's looper is gone. A
     * marker queued behind them runs only once every task queued before it has ended.
     */
    @After
    public void finishBackgroundTasks() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                done.set(true);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done.get();
            }
        });
    }

    /** Runs the main looper (Volley answers arrive there) until the condition holds, 15 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** ActMain started as ActIntro starts it, run until the site's first page is loaded. */
    protected ActMain startMain(Intent intent) throws Exception {
        ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class, intent).setup();
        final ActMain act = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(ActMain.mainWb).getLastLoadedUrl() != null;
            }
        });
        return act;
    }

    protected ActMain startMain() throws Exception {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), ActMain.class));
    }

    /** Asks the stand-in server to send a push (form params); answers the data the transport delivers. */
    protected static JSONObject sendPush(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.test.example/stub/send_push.cm").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }
}
