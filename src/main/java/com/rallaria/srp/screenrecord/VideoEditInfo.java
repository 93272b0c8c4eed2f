/*
 * Holds the parameters of a video edit and fills them from a JSON object. Missing keys keep their
 * current values, except cover, which becomes true when absent, and timestamps, which must be
 * present.
 */
package com.rallaria.srp.screenrecord;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Video Edit Info.
 */
public class VideoEditInfo {
    public boolean cover;
    public float speed;
    public String destVideo;
    public int type;
    public String srcVideo;
    public Timestamp timestamps[];
    public String bgmFilePath;

    public VideoEditInfo(int type, String srcVideo) {
        this.srcVideo = srcVideo;
        this.type = type;
        // destVideo starts empty, while speed and bgmFilePath keep Java defaults until parseJson
        // sets them.
        destVideo = "";
    }

    /**
     * Json -> video Info
     * @param json
     */
    public void parseJson(JSONObject json) {
        try {
            if (!json.has("cover")) {
                cover = true;
            } else {
                // Any value other than 1 gives false.
                cover = json.getLong("cover") == 1;
            }

            if (json.has("speed")) {
                speed = (float) json.getDouble("speed");
            }

            if (json.has("bgmFilePath")) {
                bgmFilePath = json.getString("bgmFilePath");
            }

            if (json.has("header")) {
                json.getString("header");
            }

            if (json.has("tail")) {
                json.getString("tail");
            }

            // When type is -1 both path keys are ignored, so the constructor's srcVideo and the
            // empty destVideo remain.
            if (type != -1 && json.has("srcVideo")) {
                srcVideo = json.getString("srcVideo");
            }

            if (type != -1 && json.has("destVideo")) {
                destVideo = json.getString("destVideo");
                if (destVideo != null && !destVideo.isEmpty()) {
                    try {
                        // Creates any missing parent directories and an empty file at destVideo; a
                        // path with no parent directory creates nothing. Failures are logged and
                        // parsing continues.
                        File file = new File(destVideo);
                        if (!file.exists()) {
                            File parent = file.getParentFile();
                            if (parent != null) {
                                if (!parent.exists()) {
                                    parent.mkdirs();
                                }
                                file.createNewFile();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e("PSR VideoEditInfo", e.getMessage());
                    }
                }
            }

            // getJSONArray throws when the key is missing, and the outer catch then leaves
            // timestamps unchanged, though the fields above are already set. A malformed entry
            // stops the loop and leaves the later slots null.
            JSONArray timeStamps = json.getJSONArray("timestamps");
            this.timestamps = new Timestamp[timeStamps.length()];
            for (int n = 0; n < timeStamps.length(); n++) {
                this.timestamps[n] = new Timestamp();
                this.timestamps[n].startTime = timeStamps.getJSONObject(n).getLong("start");
                this.timestamps[n].endTime = timeStamps.getJSONObject(n).getLong("end");
            }
        } catch (Exception e) {
            LogUtil.e("PSR VideoEditInfo", e.getMessage());
        }
    }
}
