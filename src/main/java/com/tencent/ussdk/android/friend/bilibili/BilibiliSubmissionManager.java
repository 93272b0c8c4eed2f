/*
 * Fetches a submission link from the server for a video share. requestSubmissionLink parses the
 * caller's extra JSON and builds the request body on the calling thread. sendApiRequest then posts
 * the body on a new thread for each call and reads data.data.link_url from the reply. Results
 * reach the SubmissionCallback as onSuccess with the link, onError with a code, or onFailure with
 * text. Errors from parsing extra are reported on the calling thread, and everything else from the
 * worker thread.
 */
package com.tencent.ussdk.android.friend.bilibili;

import com.tencent.ussdk.android.api.config.USSDKConfig;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;
import com.tencent.ussdk.android.tools.net.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BilibiliSubmissionManager {

    private static final String BILI_GET_SUBMISSION_LINK = "/api/v1/sdk/bilibili/getSubmissionLink";
    private static final String BILI_SCENE_CODE = "ARC_APP_SHARE";
    private static final String BILI_SOURCE = "bilibili_android";

    private static BilibiliSubmissionManager instance;

    private BilibiliSubmissionManager() {}

    /**
     * synchronized stops two first calls on different threads from creating separate instances.
     */
    public static synchronized BilibiliSubmissionManager getInstance() {
        if (instance == null) {
            instance = new BilibiliSubmissionManager();
        }
        return instance;
    }

    public void requestSubmissionLink(String openId, String videos, String title, String cover, String extra, final SubmissionCallback callback) {
        try {
            // Missing keys fall back to "" or 0 through the opt calls. Text that is not a JSON
            // object, the empty string included, throws JSONException and ends in onError(-1).
            JSONObject obj = new JSONObject(extra);
            String bizCode = obj.optString("biz_code","");
            int typeId = obj.optInt("type_id",0);
            int topicId = obj.optInt("topic_id",0);
            int deliveryMode = obj.optInt("delivery_mode",0);

            List<String> splitedList = new ArrayList<String>();
            // Every piece between commas is kept, including empty ones in the middle:
            // "a.mp4,,b.mp4" becomes three entries, and the second is empty.
            for(String path : videos.split(",")){
                splitedList.add(path);
            }
            // 1. 构建请求参数
            JSONObject requestBody = buildRequestBody(openId, bizCode, typeId, topicId,splitedList, title,cover,deliveryMode);
            IMLogger.d("Request Body: " + requestBody.toString());
            // 2. 通过网络请求获取提交链接
            sendApiRequest(requestBody.toString(), callback);

        } catch (JSONException e) {
            IMLogger.e("JSON parsing or construction failed: " + e.getMessage());
            if (callback != null) callback.onError(-1, "Invalid JSON format: " + e.getMessage());
        } catch (Exception e) {
            IMLogger.e("Request processing failed: " + e.getMessage());
            if (callback != null) callback.onFailure("Request processing exception: " + e.getMessage());
        }
    }

    /**
     * 构建请求体（JSONObject）
     */
    private JSONObject buildRequestBody(String openId, String bizCode, int typeId, int topicId,List<String> videoMaterialUrl, String title,String cover,int deliveryMode)
            throws JSONException {
        JSONObject root = new JSONObject();
        root.put("openid", openId);
        // getGameId returns an int, and appending "" sends it as a JSON string, so 1234 goes out
        // as "1234".
        root.put("gameid", getGameId() + "");
        root.put("biz_code", bizCode);
        root.put("scene_code", BILI_SCENE_CODE);
        root.put("source", BILI_SOURCE);
        // Null cover and title are sent as empty strings so the keys are always present;
        // JSONObject.put with a null value would remove the key instead.
        root.put("cover", cover == null ? "" : cover);
        root.put("title", title == null ? "" : title);
        root.put("type_id", typeId);
        root.put("topic_id", topicId);
        root.put("delivery_mode", deliveryMode);
        //视频列表
        JSONArray videoMaterialUrlArray = new JSONArray();
        for (String url : videoMaterialUrl) {
            videoMaterialUrlArray.put(url);
        }
        root.put("video_material_url", videoMaterialUrlArray);
        return root;
    }

    /**
     * 发送API请求到服务器
     */
    private void sendApiRequest(final String requestBody, final SubmissionCallback callback) {
        // Each request starts its own thread, so the HTTP call never blocks the caller and the
        // callback is invoked on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IMLogger.d( "Sending API request");

                    String response = HttpClient.post(BILI_GET_SUBMISSION_LINK, requestBody);
                    IMLogger.d("Submission API response: " + response);

                    JSONObject jsonResponse = new JSONObject(response);
                    // A missing code reads as -1 and is treated like any other non-zero code.
                    int code = jsonResponse.optInt("code", -1);

                    if (code != 0) {
                        String message = jsonResponse.optString("message", "Unknown error");
                        IMLogger.e("Submission API error: code=" + code + ", message=" + message);
                        // Every response-content error is reported as code 5, which replaces the
                        // server's code; only the server's message is kept.
                        notifyError(callback, 5, message);
                        return;
                    }

                    // The link sits two levels down, so a successful reply looks like
                    // {"code":0,"data":{"data":{"link_url":"..."}}}. Any missing level ends in
                    // onError(5).
                    JSONObject data = jsonResponse.optJSONObject("data");
                    if (data == null) {
                        IMLogger.e("Data object is null!");
                        notifyError(callback, 5, "Invalid response structure: missing data");
                        return;
                    }

                    JSONObject innerData = data.optJSONObject("data");
                    if (innerData == null) {
                        IMLogger.e("Inner data object is null!");
                        notifyError(callback, 5, "Invalid response structure: missing inner data");
                        return;
                    }

                    // optString gives "" when link_url is absent.
                    String submissionLink = innerData.optString("link_url");
                    if (T.ckIsEmpty(submissionLink)) {
                        IMLogger.e("Submission link is empty!");
                        notifyError(callback, 5, "Invalid response structure: empty link_url");
                        return;
                    }

                    IMLogger.d("Successfully obtained submission link:" + submissionLink);
                    notifySuccess(callback, submissionLink);

                } catch (IOException e) {
                    // An IOException from HttpClient.post goes to onFailure, which BilibiliShare
                    // turns into code 4.
                    IMLogger.e("Submission link request failed: " + e.getMessage());
                    notifyFailure(callback, "Network request failed: " + e.getMessage());
                } catch (JSONException e) {
                    // A body that is not a JSON object, such as an HTML error page, lands here as
                    // onError(5).
                    IMLogger.e("Response JSON parsing failed: " + e.getMessage());
                    notifyError(callback, 5, "Response parsing failed");
                } catch (Exception e) {
                    IMLogger.e("Unexpected exception when requesting submission link: " + e.getMessage());
                    notifyFailure(callback, "Unexpected exception: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The notify helpers catch exceptions thrown by the callback. Without them, an exception
     * thrown in onSuccess would fall into the worker's catch blocks and send a second notification
     * through notifyFailure.
     */
    private void notifySuccess(SubmissionCallback callback, String submissionLink) {
        if (callback == null) return;
        try {
            callback.onSuccess(submissionLink);
        } catch (Exception e) {
            IMLogger.e("Submission callback onSuccess failed: " + e.getMessage());
        }
    }

    private void notifyError(SubmissionCallback callback, int code, String error) {
        if (callback == null) return;
        try {
            callback.onError(code, error);
        } catch (Exception e) {
            IMLogger.e("Submission callback onError failed: " + e.getMessage());
        }
    }

    private void notifyFailure(SubmissionCallback callback, String error) {
        if (callback == null) return;
        try {
            callback.onFailure(error);
        } catch (Exception e) {
            IMLogger.e("Submission callback onFailure failed: " + e.getMessage());
        }
    }

    private int getGameId() {
        // The value read here is sent as the gameid field of every request body.
        return USSDKConfig.getOrMetaData("USSDK_GAME_ID", "USSDK_GAME_ID", 11);
    }

    /**
     * Methods may be called on the calling thread or on the request's worker thread, so
     * implementations must not assume the main thread.
     */
    public interface SubmissionCallback {
        void onSuccess(String submissionLink);
        void onError(int code, String error);
        void onFailure(String error);
    }
}
