/*
 * Tests how LyrMessagingService turns Firebase data pushes into notifications. push builds a
 * RemoteMessage from key/value pairs and hands it to a newly set-up service. notification finds
 * what the NotificationManager shows under a tag with LyrNotifications.ID, and url reads the
 * EXTRA_URL of the intent a PendingIntent holds. The tests cover calls with their actions and
 * defaults, and messages. They also cover call-end cancelling a call or leaving a missed-call
 * message, and the on-screen case where pushes reach the page's listener without drawing.
 */
package com.jalrivik.lyrchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyrMessagingServiceTest {

    /** Hands a push with the given data (key, value, ...) to the service, as Firebase does. */
    static void push(String... data) {
        Map<String, String> map = new HashMap<>();
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a repeated key keeps its last value.
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        // Robolectric creates a new service instance for each push and runs its onCreate before
        // the message is delivered.
        Robolectric.setupService(LyrMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(map).build());
    }

    static Notification notification(String tag) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notifications are keyed by tag plus the single ID, so a later one with the same tag
        // replaces an earlier one; null means nothing is shown under that tag.
        return shadowOf(manager).getNotification(tag, LyrNotifications.ID);
    }

    static String url(android.app.PendingIntent pending) {
        // Only reads the intent saved inside the PendingIntent; nothing is sent.
        return shadowOf(pending).getSavedIntent().getStringExtra(MainActivity.EXTRA_URL);
    }

    @Before
    public void offScreen() {
        MainActivity.visible = false;
    }

    @Test
    public void callRingsWithDeclineAndAnswer() {
        // No tag is given, so the tag call-5 comes from callId 5, and video true selects the
        // video-call title.
        push("type", "call", "callId", "5", "video", "true", "url", "/chat/5?v=1");
        Notification call = notification("call-5");
        assertEquals("call_marimba", call.getChannelId());
        assertEquals("Incoming video call", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Decline", call.actions[0].title);
        assertEquals("Answer", call.actions[1].title);
        // Answer and a tap on the notification both add answer=1, here with & because /chat/5?v=1
        // already has a query. The full-screen intent keeps the plain url.
        assertEquals("/chat/5?v=1&answer=1", url(call.actions[1].actionIntent));
        assertEquals("/chat/5?v=1&answer=1", url(call.contentIntent));
        assertEquals("/chat/5?v=1", url(call.fullScreenIntent));
        // FLAG_INSISTENT repeats the sound until the notification is handled, and the call times
        // out after 50 seconds.
        assertTrue((call.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(50_000, call.getTimeoutAfter());

        push("type", "call", "tag", "call-6", "title", "Ana calls");
        // A title from the push replaces the default one.
        assertEquals("Ana calls", notification("call-6").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void messageShowsBigTextAndOpensItsUrl() {
        push("type", "message", "tag", "m2", "title", "Ana", "body", "See you at noon", "url", "/chat/2");
        Notification message = notification("m2");
        assertEquals("msg_pop", message.getChannelId());
        assertEquals("See you at noon", message.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("/chat/2", url(message.contentIntent));
    }

    @Test
    public void callEndRemovesTheCallAndMissedCallsLeaveAMessage() {
        push("type", "call", "tag", "call-7");
        push("type", "call-end", "tag", "call-7");
        // A call-end without missed simply cancels the call under the same tag.
        assertNull(notification("call-7"));

        push("type", "call", "tag", "call-8");
        push("type", "call-end", "tag", "call-8", "missed", "true", "title", "Missed call from Ana");
        // With missed set, the call under that tag is replaced by a notification on the message
        // channel whose sound does not repeat.
        assertEquals("msg_pop", notification("call-8").getChannelId());
        assertEquals(0, notification("call-8").flags & Notification.FLAG_INSISTENT);
    }

    @Test
    public void onScreenOnlyCallEndActsAndEveryPushReachesThePage() {
        push("type", "call", "tag", "call-9");
        // Starting the activity puts it on screen, and the page then registers for
        // pushNotificationReceived so that pushes are forwarded to it.
        MainActivity activity = MainActivityTest.start(new Intent()).get();
        LyrAppPluginTest.page(activity, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        LyrAppPluginTest.reply(activity);

        push("type", "message", "tag", "m3", "body", "hidden");
        // On screen a message draws nothing but is still delivered to the page's listener.
        assertNull(notification("m3"));
        assertTrue(LyrAppPluginTest.reply(activity).contains("\"body\":\"hidden\""));
        push("type", "call-end", "tag", "call-9");
        // call-end still cancels the call that began ringing before the activity started.
        assertNull(notification("call-9"));

        MainActivity.visible = false;
        push("tag", "m4", "body", "no type");
        // A push without a type draws nothing even off screen, yet it still reaches the page.
        assertNull(notification("m4"));
        assertTrue(LyrAppPluginTest.reply(activity).contains("\"body\":\"no type\""));
    }
}
