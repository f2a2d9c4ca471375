package com.jalrivik.lyrchat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Lyr Chat pushes while the app is not on screen and renders them
 * natively.
 */
public class LyrMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");

        // While the app is visible, or the push has no type, nothing is drawn here.
        if (MainActivity.visible || type == null) {
            // In the foreground only a call-end is handled here, to clear a ringing call.
            if ("call-end".equals(type)) LyrNotifications.cancel(this, data.get("tag"));
        } else {
            switch (type) {
                case "call":
                    LyrNotifications.call(this, data);
                    break;
                case "call-end":
                    LyrNotifications.cancel(this, data.get("tag"));
                    // A missed call also appears as a message notification, but only when the push
                    // carries a title.
                    if ("true".equals(data.get("missed")) && data.get("title") != null) {
                        LyrNotifications.message(this, data);
                    }
                    break;
                case "message":
                    LyrNotifications.message(this, data);
                    break;
                // Unknown types draw nothing, but they still reach the superclass call below.
                default:
            }
        }

        // Hand the push on to the Capacitor push plugin as well.
        super.onMessageReceived(remoteMessage);
    }
}
