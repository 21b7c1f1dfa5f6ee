package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;

/**
 * The start: ActIntro (the launcher) opens ActMain after 2 s, handing on its pushData, and
 * ActMain comes up with the site. The README's start command runs this class.
 */
public class ActIntroTest extends AppTest {

    @Test
    public void launcherOpensMainAfterTwoSecondsWithPushData() throws Exception {
        HashMap<String, String> pushData = new HashMap<>();
        pushData.put("alarmIdx", "1");
        pushData.put("pushUrl", "http://site.test.example/board/1");
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ActIntro.class).putExtra("pushData", pushData);
        ActIntro intro = Robolectric.buildActivity(ActIntro.class, launch).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(intro).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), next.getComponent().getClassName());
        assertEquals(pushData, next.getSerializableExtra("pushData"));
        assertTrue(intro.isFinishing());

        // ActMain starts from that intent and opens the push's page on the site.
        startMain(next);
        assertEquals("http://site.test.example/board/1", shadowOf(ActMain.mainWb).getLastLoadedUrl());
    }
}
