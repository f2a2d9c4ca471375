package com.jalrivik.lyrchat;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    static final String EXTRA_URL = "lyrUrl";
    static final String EXTRA_CANCEL_TAG = "lyrCancelTag";

    /** Read by the messaging service to know whether the app is on screen. */
    static volatile boolean visible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(LyrAppPlugin.class);
        super.onCreate(savedInstanceState);
        LyrNotifications.createChannels(this);
        openFromNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFromNotification(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is true from onResume until onPause. The messaging service reads it from
        // another thread, hence volatile.
        visible = true;
        // Coming to the foreground stops any ringing call.
        LyrNotifications.cancelCalls(this);
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }

    /** A tapped notification carries the page it points at — take the member there. */
    private void openFromNotification(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra(EXTRA_URL);
        // Only site-relative paths are accepted; they are always loaded under SITE.
        if (url == null || !url.startsWith("/")) return;

        String tag = intent.getStringExtra(EXTRA_CANCEL_TAG);
        LyrNotifications.cancel(this, tag);

        // A call may be opened over the lock screen; any other page turns that off again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            boolean call = tag != null && tag.startsWith("call-");
            setShowWhenLocked(call);
            setTurnScreenOn(call);
        }

        // Consume the extra so it is handled only once.
        intent.removeExtra(EXTRA_URL);

        // If the bridge or WebView is not ready, nothing is loaded.
        if (getBridge() != null && getBridge().getWebView() != null) {
            // post runs the load on the WebView's thread after work already queued there.
            getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(LyrNotifications.SITE + url));
        }
    }
}
