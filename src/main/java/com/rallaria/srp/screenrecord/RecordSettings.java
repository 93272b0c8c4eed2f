/*
 * Reads recording settings from the properties asset record_config.cfg, loaded once on the first
 * lookup through the shared INSTANCE. The typed getters go through getStringSetting, which yields
 * the empty string for missing keys, and then through ValueParser, so absent or malformed values
 * fall back to the caller's default.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class RecordSettings {
    public static final RecordSettings INSTANCE = new RecordSettings();
    public Properties properties;
    public Context context;

    /**
     * Volatile so the unlocked first check in loadConfig sees a load finished by another thread;
     * the second check under the lock stops two threads from loading at once.
     */
    public volatile boolean loaded;

    private void loadConfig() {
        if(loaded){
            return;
        }
        if (context == null) {
            context = AppContext.getAppContext();
        }
        synchronized (this) {
            if(loaded){
                return;
            }
            loadAssetConfig(context.getApplicationContext());
            loaded = true;
        }
    }

    public final void loadAssetConfig(Context context) {
        // Created before the asset is opened, so a failed open or parse still leaves a non-null,
        // possibly partly filled Properties, and loaded is set anyway with no retry.
        properties = new Properties();
        InputStream is = null;
        try {
            is = context.getAssets().open("record_config.cfg");
            properties.load(new InputStreamReader(is, "UTF-8"));
        } catch (Exception e) {
            // a missing or unreadable config leaves the defaults in place
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                LogUtil.e("PSR DefaultSettings", "load asset properties close failed: " + e);
            }
        }
    }

    public boolean getBooleanSetting(String key, boolean defaultVal) {
        String value = getStringSetting(key);
        // Text other than "true" in any letter case, such as "yes" or "1", gives false rather than
        // defaultVal.
        return value == null || value.isEmpty() ? defaultVal : ValueParser.parseOrDefault(value, defaultVal);
    }

    /**
     * A missing value, non-numeric text, zero or a negative
     * value all give defaultVal.
     */
    public int getFreeRecordMinDuration(int defaultVal) {
        int value = ValueParser.parseOrDefault(getStringSetting("FreeRecordMinDuration"), defaultVal);
        return value > 0 ? value : defaultVal;
    }

    public String getStringSetting(String key) {
        loadConfig();
        if (properties == null) {
            return null;
        }

        String value = properties.getProperty(key);
        if (value == null) {
            value = properties.getProperty(key);
            LogUtil.i("PSR DefaultSettings", "try read from assets debug config: [" + key + "=" + value + "]");
        }

        // Missing keys come back as "", which the parsing getters turn into their default.
        return value != null ? value : "";
    }

    public boolean isWaterMaskEnabled(){
        return getBooleanSetting("EnableWaterMask", true);
    }
    public boolean isPauseAndRestartSupported() {
        return getBooleanSetting("IsSupportRecordPauseAndRestart", false);
    }
    public boolean isGameInnerMusicSupported() {
        return getBooleanSetting("IsSupportGameInnerMusic", false);
    }
}
