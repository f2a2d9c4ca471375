/*
 * Tests MainActivity as Android launches it. start gives Robolectric a WebView package and runs
 * the activity through setup, and loaded idles the main looper and reads the URL the bridge's
 * WebView last loaded. opened sends a notification's PendingIntent and returns the activity start
 * it caused. With the push helpers from LyrMessagingServiceTest, the tests check the launcher
 * entry, the sound channels made at start, how notification intents pick the page and cancel their
 * notification, and how resume and pause change what pushes draw.
 */
package com.jalrivik.lyrchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as Android does, with the device's WebView package given. */
    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0.0";
        // Set before the build, so it is in place when setup runs the activity's onCreate.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // resumed.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String loaded(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** The intent that tapping a pending intent of the notification starts. */
    static Intent opened(android.app.PendingIntent pending) throws Exception {
        pending.send();
        // Returns null when sending started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Before
    public void offScreen() {
        MainActivity.visible = false;
    }

    @Test
    public void launcherStartsBridgeSiteAndChannels() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry must name MainActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = start(launcher).get();

        // With no URL extra, the site root is loaded.
        assertEquals("https://chat.example", loaded(activity));
        assertNotNull(activity.getBridge().getPlugin("LyrApp"));
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(13, manager.getNotificationChannels().size());
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            // Each sound is a raw resource named by swapping call_ for ring_ or msg_ for tone_ in
            // the channel id, so call_harp plays raw/ring_harp; only msg_none has no sound.
            String sound = channel.getId().replace("call_", "ring_").replace("msg_", "tone_");
            if (channel.getId().equals("msg_none")) assertNull(channel.getSound());
            else assertEquals("android.resource://com.jalrivik.lyrchat/raw/" + sound, channel.getSound().toString());
        }
    }

    @Test
    public void notificationsOpenTheirPageAndCancelTheirTag() throws Exception {
        LyrMessagingServiceTest.push("type", "call", "callId", "4", "url", "/chat/4");
        // actions[1] is Answer, whose url /chat/4 has no query and so gains ?answer=1.
        Intent answer = opened(LyrMessagingServiceTest.notification("call-4").actions[1].actionIntent);
        ActivityController<MainActivity> controller = start(answer);
        MainActivity activity = controller.get();
        // The relative url is resolved against LyrNotifications.SITE, and opening it cancels the
        // call-4 notification.
        assertEquals(LyrNotifications.SITE + "/chat/4?answer=1", loaded(activity));
        assertNull(LyrMessagingServiceTest.notification("call-4"));
        // An answered call may show over the lock screen; the later message intent turns this off
        // again.
        assertTrue(shadowOf(activity).getShowWhenLocked());

        // Already running: the intent comes through onNewIntent.
        controller.pause();
        LyrMessagingServiceTest.push("type", "message", "tag", "m1", "body", "hi");
        controller.newIntent(opened(LyrMessagingServiceTest.notification("m1").contentIntent));
        // m1 carried no url, and tapping it loads /chat/ on the site.
        assertEquals(LyrNotifications.SITE + "/chat/", loaded(activity));
        assertFalse(shadowOf(activity).getShowWhenLocked());

        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_URL, "https://elsewhere.example/"));
        // A url on another host changes nothing: the last loaded URL stays /chat/.
        assertEquals(LyrNotifications.SITE + "/chat/", loaded(activity));
    }

    @Test
    public void resumeStopsRingingCallsAndPauseLetsPushesDraw() {
        ActivityController<MainActivity> controller = start(new Intent());
        controller.pause();
        LyrMessagingServiceTest.push("type", "call", "tag", "call-1");
        // The missed call-end has its own tag, call-2, and leaves a missed-call message even
        // though no call-2 rang.
        LyrMessagingServiceTest.push("type", "call-end", "tag", "call-2", "missed", "true", "title", "Missed call");
        assertNotNull(LyrMessagingServiceTest.notification("call-1"));

        controller.resume();
        // Resuming cancels the ringing call but keeps the missed-call message.
        assertNull(LyrMessagingServiceTest.notification("call-1"));
        assertNotNull(LyrMessagingServiceTest.notification("call-2"));
    }
}
