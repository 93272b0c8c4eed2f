/*
 * Holds a recorded video's metadata and serializes it to a JSONObject, including two parallel
 * arrays of time stamps.
 */
package com.rallaria.srp.screenrecord;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.util.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * video info.
 */
public class VideoInfo {
    public int type;
    public String localVideoPath;
    public String md5;
    public String cover;
    public double duration;
    public long size;
    public int videoWidth;
    public int videoHeight;
    public Timestamp trueTimestamps[];
    public Timestamp originalTimestamps[];

    /**
     * ConstructVideoInfo -> JSON
     * @return JSON
     */
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("type", type);
            jObj.put("albumVideoPath", null);
            jObj.put("localVideoPath", localVideoPath);
            jObj.put("md5", md5);
            jObj.put("cover", cover);
            jObj.put("duration", duration);
            jObj.put("size", size);
            jObj.put("videoWidth", videoWidth);
            jObj.put("videoHeight", videoHeight);

            JSONArray trueTimeStamp = new JSONArray();
            JSONArray originalTimeStamp = new JSONArray();
            // A pair is written only when both arrays hold a non-null entry at that index, so the
            // two JSON arrays always have equal length. originalTimestamps must be at least as
            // long as trueTimestamps. When trueTimestamps is null, neither key is written.
            if (trueTimestamps != null) {
                for (int n = 0; n < trueTimestamps.length; n++) {
                    if (trueTimestamps[n] != null && originalTimestamps[n] != null) {
                        trueTimeStamp.put(trueTimestamps[n].toJsonObject());
                        originalTimeStamp.put(originalTimestamps[n].toJsonObject());
                    }
                }
                jObj.put("trueTimeStamp", trueTimeStamp);
                jObj.put("originalTimeStamp", originalTimeStamp);
            }
        } catch (Exception e) {
            // The error is logged and the partly filled object is still returned.
            LogUtil.e("VideoInfo", e.getMessage());
        }

        return jObj;
    }
}
