/* Stand-in for the Tencent TAV video kit, which no registry serves: only the members that VideoUtilExt calls. */
package com.tencent.tav.core;

/**
 * The output size. The encoder settings are kept but not applied by this stand-in.
 */
public class ExportConfig {
    public final int width;
    public final int height;
    public int audioChannelCount;
    public int videoIFrameInterval;
    public boolean fixOutputSize;
    public boolean fixOutputAlignment;
    public boolean highProfile;

    public ExportConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setAudioChannelCount(int count) {
        audioChannelCount = count;
    }

    public void setVideoIFrameInterval(int interval) {
        videoIFrameInterval = interval;
    }

    public void setFixOutputSize(boolean fix) {
        fixOutputSize = fix;
    }

    public void setFixOutputAlignment(boolean fix) {
        fixOutputAlignment = fix;
    }

    public void setHighProfile(boolean high) {
        highProfile = high;
    }
}
