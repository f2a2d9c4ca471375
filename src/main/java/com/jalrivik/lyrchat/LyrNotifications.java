/*
 * Builds the app's native notifications and removes them. It creates one channel per sound,
 * ringing call notifications with Decline and Answer actions, and message notifications. Every
 * notification is posted under its tag with the shared ID, so a later one with the same tag
 * replaces it and cancel by tag removes it. Sound choices saved by LyrAppPlugin are read at build
 * time and turned into a channel id such as call_harp or msg_pop, which must match a channel made
 * by createChannels.
 */
package com.jalrivik.lyrchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

/**
 * Renders Lyr Chat pushes as Android-native notifications.
 *
 * Channels carry the ringing style (sound, vibration, lockscreen). The member's
 * chosen tone maps to a bundled sound.
 */
public final class LyrNotifications {

    /**
     * Base address for page loads and for the decline request. The lyrchat.site system property
     * overrides the default.
     */
    static final String SITE = System.getProperty("lyrchat.site", "https://chat.example");
    /**
     * One id shared by all notifications; the tag alone tells them apart.
     */
    static final int ID = 1;
    /**
     * Ring duration of 50 seconds, passed to setTimeoutAfter so that an unanswered call
     * notification removes itself.
     */
    private static final long RING_MS = 50_000;

    /**
     * Index 0 of each list is the fallback for pick. Each name needs a raw resource named
     * ring_<name> or tone_<name>, except none.
     */
    static final String[] RINGTONES = {"marimba", "classic", "bells", "harp", "pulse", "sunrise"};
    static final String[] TONES = {"pop", "ding", "bubble", "glass", "chord", "marimba", "none"};

    private LyrNotifications() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lyrchat", Context.MODE_PRIVATE);
    }

    /**
     * Returns the matching entry, or allowed[0] for null or unknown input. For example,
     * pick("harp", RINGTONES) gives harp and pick("x", TONES) gives pop.
     */
    static String pick(String value, String[] allowed) {
        for (String option : allowed) if (option.equals(value)) return option;
        return allowed[0];
    }

    /** (Re)creates one channel per sound. The channel is chosen when a notification is built. */
    static void createChannels(Context context) {
        // Channels exist only from Android O onward. On older versions the sound and vibration set
        // on each builder apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        AudioAttributes ring = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // A channel's sound cannot be changed after the channel is created, so each ringtone gets
        // its own channel id, call_<name>. The choice is made by id when a notification is built.
        for (String name : RINGTONES) {
            NotificationChannel channel = new NotificationChannel("call_" + name, "Calls · " + title(name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Incoming voice and video calls");
            channel.setSound(sound(context, "ring_" + name), ring);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setGroup(null);
            manager.createNotificationChannel(channel);
        }

        AudioAttributes tone = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        for (String name : TONES) {
            NotificationChannel channel = new NotificationChannel("msg_" + name, "Messages · " + title(name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("New messages and missed calls");
            // The none tone gets a channel with no sound and no vibration.
            if ("none".equals(name)) {
                channel.setSound(null, null);
                channel.enableVibration(false);
            } else {
                channel.setSound(sound(context, "tone_" + name), tone);
                channel.enableVibration(true);
            }
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Channel label: none becomes Silent and other names are capitalised, so bells gives Bells.
     */
    private static String title(String name) {
        if ("none".equals(name)) return "Silent";
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static Uri sound(Context context, String resource) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + resource);
    }

    /** Tapping a notification opens the chat and lands it where the push said. */
    static PendingIntent open(Context context, String url, String cancelTag, int requestCode) {
        // The request code and the per-code action together keep each PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT only refreshes the extras of the one with the same code. A null or
        // empty url becomes /chat/.
        Intent activity = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_URL, url == null || url.isEmpty() ? "/chat/" : url)
                .putExtra(MainActivity.EXTRA_CANCEL_TAG, cancelTag)
                .setAction("lyrchat.open." + requestCode);
        return PendingIntent.getActivity(context, requestCode, activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void call(Context context, Map<String, String> payload) {
        // Without a tag, one is made from the call id, for example call-42. cancelCalls and
        // MainActivity recognise calls by the call- prefix.
        String tag = or(payload.get("tag"), "call-" + payload.get("callId"));
        String url = or(payload.get("url"), "/chat/");
        String ringtone = pick(prefs(context).getString("ring", null), RINGTONES);

        // Request codes come from the tag's hash plus an offset: decline uses the hash itself,
        // full-screen +1, answer +2 and message +3, so one tag's intents do not overwrite each
        // other.
        PendingIntent fullScreen = open(context, url, tag, tag.hashCode() + 1);

        PendingIntent decline = PendingIntent.getBroadcast(context, tag.hashCode(),
                new Intent(context, CallActionReceiver.class)
                        .setAction("lyrchat.decline." + tag.hashCode())
                        .putExtra("callId", payload.get("callId"))
                        .putExtra("email", payload.get("email"))
                        .putExtra("token", payload.get("token"))
                        .putExtra("tag", tag),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Appends answer=1 with the right separator: /chat/ becomes /chat/?answer=1, and
        // /chat/?c=5 becomes /chat/?c=5&answer=1.
        PendingIntent answer = open(context, url + (url.contains("?") ? "&" : "?") + "answer=1", tag, tag.hashCode() + 2);

        boolean video = "true".equals(payload.get("video"));
        Notification notification = new NotificationCompat.Builder(context, "call_" + ringtone)
                .setSmallIcon(R.drawable.ic_stat_lyrchat)
                .setContentTitle(or(payload.get("title"), video ? "Incoming video call" : "Incoming voice call"))
                .setContentText(or(payload.get("body"), "Lyr Chat"))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setTimeoutAfter(RING_MS)
                .setSound(sound(context, "ring_" + ringtone))
                .setVibrate(new long[]{0, 800, 600, 800, 600})
                .setContentIntent(answer)
                .setFullScreenIntent(fullScreen, true)
                .addAction(0, "Decline", decline)
                .addAction(0, "Answer", answer)
                .build();
        // FLAG_INSISTENT repeats the sound until the notification goes away. cancelCalls also uses
        // this flag to find ringing calls.
        notification.flags |= Notification.FLAG_INSISTENT;
        notify(context, tag, notification);
    }

    /** Removes the notification with the given tag. */
    static void cancel(Context context, String tag) {
        // A null tag is ignored. The id must be ID for the tagged notification to match.
        if (tag != null) NotificationManagerCompat.from(context).cancel(tag, ID);
    }

    /** Removes every ringing call notification. */
    static void cancelCalls(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Matches on the call- tag prefix plus the insistent flag, and cancels with each
        // notification's own id.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            String tag = active.getTag();
            if (tag != null && tag.startsWith("call-") && (active.getNotification().flags & Notification.FLAG_INSISTENT) != 0) {
                manager.cancel(tag, active.getId());
            }
        }
    }

    static void message(Context context, Map<String, String> payload) {
        // Messages without a tag share the tag lyrchat, so each one replaces the previous untagged
        // message.
        String tag = or(payload.get("tag"), "lyrchat");
        String tone = pick(prefs(context).getString("tone", null), TONES);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "msg_" + tone)
                .setSmallIcon(R.drawable.ic_stat_lyrchat)
                .setContentTitle(or(payload.get("title"), "Lyr Chat"))
                .setContentText(payload.get("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(payload.get("body")))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(open(context, payload.get("url"), null, tag.hashCode() + 3));
        // setSilent keeps the none choice quiet. Otherwise the builder's sound matches the
        // channel's sound for versions without channels.
        if ("none".equals(tone)) builder.setSilent(true);
        else builder.setSound(sound(context, "tone_" + tone));
        notify(context, tag, builder.build());
    }

    /**
     * Posting without notification permission throws SecurityException. It is caught, so the
     * notification is dropped instead of crashing the caller.
     */
    private static void notify(Context context, String tag, Notification notification) {
        try {
            NotificationManagerCompat.from(context).notify(tag, ID, notification);
        } catch (SecurityException ignored) {
            // Notification permission is missing.
        }
    }

    private static String or(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
