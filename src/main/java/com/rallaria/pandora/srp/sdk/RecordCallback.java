package com.rallaria.pandora.srp.sdk;

/**
 * Results of MMCodecSdk.VideoCutMerge. Native code calls these methods by name.
 */
public interface RecordCallback {
    /**
     * Row k of startTime and endTime holds the spans, in ms, really written for videos[k].
     */
    void onVideoTime(long[][] startTime, long[][] endTime, VideoCutAudioInfo[] videos);

    void onStatus(int code, int speed, VideoCutAudioInfo[] videos);
}
