/*
 * Checks that sending the first action of a ringing call notification cancels that notification.
 * When the push carried a token, it also posts the call's id, email, token and a decline action as
 * JSON to the chat site. A local ChatSite server collects each posted body in a queue and is
 * stopped in finally, even when an assertion fails.
 */
package com.jalrivik.lyrchat;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ChatSite;

@RunWith(RobolectricTestRunner.class)
public class CallActionReceiverTest {

    @Test
    public void declineRemovesTheCallAndTellsTheSite() throws Exception {
        MainActivity.visible = false;
        // Listens on the port parsed from LyrNotifications.SITE, so the decline request the app
        // sends lands in site.calls.
        ChatSite site = new ChatSite(URI.create(LyrNotifications.SITE).getPort());
        try {
            LyrMessagingServiceTest.push("type", "call", "tag", "call-1", "callId", "1", "email", "ana@example.com", "token", "t1");
            LyrMessagingServiceTest.notification("call-1").actions[0].actionIntent.send();
            // Runs the main-looper work the action queued before the notification and the site are
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(LyrMessagingServiceTest.notification("call-1"));
            // Waits up to ten seconds, because the body arrives on the server's own thread.
            JSONObject body = new JSONObject(site.calls.poll(10, SECONDS));
            assertEquals("1", body.getString("id"));
            assertEquals("ana@example.com", body.getString("email"));
            assertEquals("t1", body.getString("t"));
            assertEquals("decline", body.getString("action"));

            // Without a token the notification goes, and the site hears nothing.
            LyrMessagingServiceTest.push("type", "call", "tag", "call-2", "callId", "2");
            LyrMessagingServiceTest.notification("call-2").actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(LyrMessagingServiceTest.notification("call-2"));
            // A one-second wait that returns null means nothing was posted.
            assertNull(site.calls.poll(1, SECONDS));
        } finally {
            site.stop();
        }
    }
}
