/*
 * Handles the Decline action on a ringing-call notification. It removes that notification, then
 * posts a decline for the call to the server's /public/call endpoint on a background thread. The
 * extras it reads are set by LyrNotifications.call.
 */
package com.jalrivik.lyrchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** "Decline" was pressed on an incoming-call notification — tell the server. */
public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String tag = intent.getStringExtra("tag");
        // Cancelling comes first, so the ringing stops even when the extras below are missing and
        // nothing is sent.
        LyrNotifications.cancel(context, tag);

        String id = intent.getStringExtra("callId");
        String email = intent.getStringExtra("email");
        String token = intent.getStringExtra("token");
        // Without a call id or token no request is made. A null email is simply left out of the
        // JSON, because put with a null value removes the key.
        if (id == null || token == null) return;

        // goAsync keeps the broadcast alive after onReceive returns. finish in the finally block
        // releases it whether the request succeeds or throws.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject().put("id", id).put("email", email).put("t", token).put("action", "decline");
                connection = (HttpURLConnection) new URL(LyrNotifications.SITE + "/public/call").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setDoOutput(true);
                connection.setRequestProperty("content-type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes the request complete; the code itself is not
                // used.
                connection.getResponseCode();
            } catch (Exception ignored) {
                // Failures are ignored.
            } finally {
                if (connection != null) connection.disconnect();
                pending.finish();
            }
        }).start();
    }
}
