/*
 * Capacitor plugin named LyrApp. The web page uses it to read platform facts and to save sound
 * choices into the preferences that LyrNotifications reads when building notifications.
 */
package com.jalrivik.lyrchat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LyrApp")
public class LyrAppPlugin extends Plugin {

    /** Platform facts for the page. */
    @PluginMethod
    public void info(PluginCall call) {
        // getIdentifier returns 0 when no google_app_id string is bundled, so firebase is true
        // only if that resource exists.
        int id = getContext().getResources().getIdentifier("google_app_id", "string", getContext().getPackageName());
        JSObject info = new JSObject();
        info.put("firebase", id != 0);
        info.put("version", BuildConfig.VERSION_NAME);
        info.put("sounds", true);
        call.resolve(info);
    }

    /** Stores the chosen ringtone and message tone; notifications pick their channel from these. */
    @PluginMethod
    public void setSounds(PluginCall call) {
        // Missing or unknown values fall back to the first entry of each list through pick.
        LyrNotifications.prefs(getContext()).edit()
                .putString("ring", LyrNotifications.pick(call.getString("ring"), LyrNotifications.RINGTONES))
                .putString("tone", LyrNotifications.pick(call.getString("tone"), LyrNotifications.TONES))
                .apply();
        call.resolve();
    }
}
