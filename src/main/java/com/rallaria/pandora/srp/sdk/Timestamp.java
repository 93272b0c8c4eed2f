package com.rallaria.pandora.srp.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A span of a video in milliseconds. Native code reads and writes the fields by name.
 */
public class Timestamp {
    public long startTime;
    public long endTime;

    public Timestamp() {
    }

    public Timestamp(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Uses the keys that VideoEditInfo reads.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("start", startTime);
        json.put("end", endTime);
        return json;
    }
}
