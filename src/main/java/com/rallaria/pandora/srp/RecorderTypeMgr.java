package com.rallaria.pandora.srp;

/**
 * Open/closed state of the recorder or its dialog, and the recording state that the results
 * report. A start or show passes only while nothing is open, a stop or close only while something
 * is. A start that failed (an event-1 error) does not block the next start.
 */
public class RecorderTypeMgr {
    private static boolean opened = false;
    private static boolean startFailed = false;
    private static boolean recording = false;

    public static synchronized boolean toggleVideoStart() {
        if (opened && !startFailed) {
            return false;
        }
        opened = true;
        startFailed = false;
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
            startFailed = !recording;
        } else if (eventId == 2) {
            recording = false;
        }
    }

    public static synchronized boolean isRecording() {
        return recording;
    }
}
