/*
 * Persists the red-dot switch in the private SharedPreferences file qmi.srp.setting, written
 * asynchronously with apply.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.content.SharedPreferences;

public class RedDotSettings {
    public static RedDotSettings INSTANCE = new RedDotSettings();
    public SharedPreferences preferences = null;

    public RedDotSettings() {
        Context context = AppContext.getAppContext();
        // If AppContext has no context when this constructor runs, preferences stays null and
        // setRedDotOpen does nothing for this instance.
        if (context != null && preferences == null) {
            preferences = context.getSharedPreferences("qmi.srp.setting", Context.MODE_PRIVATE);
        }
    }

    public void setRedDotOpen(boolean isEnableRedDot) {
        if (preferences == null) {
            return;
        }
        preferences.edit().putBoolean("is_open_red_dot", isEnableRedDot).apply();
    }

}
