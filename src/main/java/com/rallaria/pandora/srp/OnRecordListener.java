package com.rallaria.pandora.srp;

/**
 * The SDK's one result channel to the host: every result arrives as (eventId, code, payload).
 */
public interface OnRecordListener {
    void onRecord(int eventId, int code, String payload);
}
