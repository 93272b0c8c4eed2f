package com.rallaria.pandora.srp;

/**
 * Open/closed state of the recorder or its dialog, and the recording state that the results
 * report. A start or show passes only while nothing is open, a stop or close only while something
 * is. An event-1 error closes it again, so a failed start does not block the next one.
 */
public class RecorderTypeMgr {
    private static boolean opened = false;
    private static boolean recording = false;

    public static synchronized boolean toggleVideoStart() {
        if (opened) {
            return false;
        }
        opened = true;
        return true;
    }

    public static synchronized boolean toggleVideoEnd() {
        if (!opened) {
            return false;
        }
        opened = false;
        return true;
    }

    public static synchronized void updateRecordStatus(int eventId, int code) {
        if (eventId == 1) {
            recording = code == 1002;
            if (!recording) {
                opened = false;
            }
        } else if (eventId == 2) {
            recording = false;
        }
    }

    public static synchronized boolean isRecording() {
        return recording;
    }
}
