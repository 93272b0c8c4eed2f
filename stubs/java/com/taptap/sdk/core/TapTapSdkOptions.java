// Stand-in for the TapTap SDK, which no registry serves: only the members the share SDK calls.
package com.taptap.sdk.core;

/** The game's client id and token on TapTap, and the region (0 is mainland China). */
public class TapTapSdkOptions {
    public final String clientId;
    public final String clientToken;
    public final int region;
    public boolean enableLog;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }
}
