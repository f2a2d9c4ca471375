/*
 * Drives the LyrApp plugin the way the web page would. page builds a Capacitor bridge message and
 * posts it to the WebView's androidBridge interface, and reply drains every looper and reads the
 * last script evaluated in the WebView. The tests check the info reply and that setSounds decides
 * the channel of notifications pushed afterwards. The other test classes reuse page and reply.
 */
package com.jalrivik.lyrchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LyrAppPluginTest {

    /** Calls a plugin method as the page's JavaScript does, through the bridge's androidBridge. */
    static void page(MainActivity activity, String plugin, String method, String options) {
        // Fetches the object the bridge registered on the WebView under androidBridge and casts it
        // to Capacitor's MessageHandler.
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // The JSON is joined by hand, so options must already be JSON object text such as {}.
        // callbackId is always 1, so a reply can be read only as the last evaluated script.
        bridge.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** What the page was last sent, once the plugin thread and the main thread are idle. */
    static String reply(MainActivity activity) {
        // Idles every looper first, so work queued on the plugin's own thread runs, then the main
        // looper, so the answer posted back to the WebView is evaluated.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Before
    public void offScreen() {
        MainActivity.visible = false;
    }

    @Test
    public void infoTellsThePageAboutThePlatform() {
        MainActivity activity = MainActivityTest.start(new Intent()).get();
        page(activity, "LyrApp", "info", "{}");
        String reply = reply(activity);
        // Passing reply as the message prints the whole evaluated script when a check fails.
        assertTrue(reply, reply.contains("\"firebase\":true"));
        assertTrue(reply, reply.contains("\"version\":\"1.2.0\""));
        assertTrue(reply, reply.contains("\"sounds\":true"));
    }

    @Test
    public void setSoundsPicksTheChannelsOfLaterNotifications() {
        MainActivity activity = MainActivityTest.start(new Intent()).get();
        page(activity, "LyrApp", "setSounds", "{\"ring\":\"harp\",\"tone\":\"none\"}");
        reply(activity);
        // The activity started above is resumed, so visible is cleared again before the pushes
        // that should draw notifications.
        MainActivity.visible = false;
        LyrMessagingServiceTest.push("type", "call", "tag", "call-3");
        LyrMessagingServiceTest.push("type", "message", "tag", "m5", "body", "quiet");
        assertEquals("call_harp", LyrMessagingServiceTest.notification("call-3").getChannelId());
        Notification message = LyrMessagingServiceTest.notification("m5");
        assertEquals("msg_none", message.getChannelId());
        // The none tone gives a channel without sound, and the notification itself carries no
        // sound either.
        assertEquals(null, message.sound);

        // banjo is not among the ring names, and tone is left out.
        page(activity, "LyrApp", "setSounds", "{\"ring\":\"banjo\"}");
        reply(activity);
        LyrMessagingServiceTest.push("type", "call", "tag", "call-4");
        LyrMessagingServiceTest.push("type", "message", "tag", "m6", "body", "loud");
        // Both fall back: the unknown ring to marimba and the omitted tone to pop, instead of
        // keeping none from the earlier call.
        assertEquals("call_marimba", LyrMessagingServiceTest.notification("call-4").getChannelId());
        assertEquals("msg_pop", LyrMessagingServiceTest.notification("m6").getChannelId());
    }
}
