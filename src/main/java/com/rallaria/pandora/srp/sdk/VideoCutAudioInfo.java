package com.rallaria.pandora.srp.sdk;

/**
 * One clip job for MMCodecSdk.VideoCutMerge. Native code reads and writes the fields by name.
 */
public class VideoCutAudioInfo {
    public boolean withCover;
    public String destVideoPath;
    public String srcVideoPath;
    public String headerVideoPath;
    public String tailVideoPath;
    public String srcAudioFilePath;
    public float speed;
    /** -1 selects the default event id 3. */
    public int eventID;
    public Timestamp[] timestamps;
    public Timestamp[] actualTimestamps;

    public VideoCutAudioInfo() {
    }

    public VideoCutAudioInfo(String destVideoPath) {
        this.destVideoPath = destVideoPath;
    }
}
