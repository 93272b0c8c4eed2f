/*
 * Fetches a share template for a user, channel and template number from the SDK backend.
 * requestSDKTemplate builds the JSON body on the caller's thread, then sendApiRequest posts it on
 * a new thread, parses the reply and reports through TemplateCallback. The singleton holds no
 * per-request state, so concurrent calls run independently. Callbacks arrive on the worker thread,
 * not on the caller's thread.
 */
package com.tencent.ussdk.android.api.relation;

import com.tencent.ussdk.android.api.config.USSDKConfig;
import com.tencent.ussdk.android.tools.log.IMLogger;
import com.tencent.ussdk.android.tools.net.HttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK模板管理器
 * 负责获取SDK分享模板
 */
public class SDKTemplateManager {
    /**
     * Relative path, passed as-is to HttpClient.post; no host is added in this class.
     */
    private static final String SDK_GET_TEMPLATE_LINK = "/api/v1/sdk/getShareTemplateSDK";
    /**
     * Created lazily on the first getInstance call.
     */
    private static SDKTemplateManager instance;

    private SDKTemplateManager() {
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each create their own
     * instance.
     */
    public static synchronized SDKTemplateManager getInstance() {
        if (instance == null) {
            instance = new SDKTemplateManager();
        }
        return instance;
    }

    /**
     * 获取SDK模板
     * @param openid 用户openid
     * @param channelId 渠道Id值
     * @param modeId 模板编号
     * @param callback 回调
     */
    public void requestSDKTemplate(String openid, String channelId, String modeId, final TemplateCallback callback) {
        // Body-building errors are reported synchronously, before any thread starts. A
        // JSONException becomes onError(-1, ...); anything else, such as a NullPointerException
        // from a null channelId, becomes onFailure.
        try {
            JSONObject jsonRequest = buildRequestBody(openid, channelId, modeId);
            IMLogger.d("SDK template request body: " + jsonRequest.toString());
            sendApiRequest(jsonRequest.toString(), callback);
        } catch (JSONException e) {
            IMLogger.e("JSON build failed: " + e.getMessage());
            // The callback may be null, in which case failures are only logged.
            if (callback != null) {
                callback.onError(-1, "Request parameter format error");
            }
        } catch (Exception e) {
            IMLogger.e("Request creation failed: " + e.getMessage());
            if (callback != null) {
                callback.onFailure("Request creation exception: " + e.getMessage());
            }
        }
    }

    /**
     * 构建请求体
     *
     * @param openid 用户openid
     * @param channelId 渠道Id值
     * @param modeId 模板编号
     * @return 请求体JSON
     * @throws JSONException 构建JSON失败
     */
    private JSONObject buildRequestBody(String openid, String channelId, String modeId) throws JSONException {
        JSONObject requestBody = new JSONObject();
        requestBody.put("openid", openid);
        // The concatenation sends the game id as a JSON string rather than a number, e.g. 11
        // becomes "11".
        requestBody.put("gameid", getGameId()+"");
        // The channel id is lowercased, so "QQ" and "qq" produce the same request; a null
        // channelId throws here and ends in onFailure.
        requestBody.put("channelid", channelId.toLowerCase());
        requestBody.put("modeid", modeId);
        return requestBody;
    }


    private int getGameId(){
        return USSDKConfig.getOrMetaData("USSDK_GAME_ID", "USSDK_GAME_ID", 11);
    }

    /**
     * 发送API请求
     */
    private void sendApiRequest(final String requestBody, final TemplateCallback callback) {
        // A fresh thread is started per request with no pool or cancellation, and
        // requestSDKTemplate returns before the response arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IMLogger.d("Send SDK template request");

                    // Blocking network call, which is why it runs off the caller's thread; an
                    // IOException thrown here goes to onFailure.
                    String responseStr = HttpClient.post(SDK_GET_TEMPLATE_LINK, requestBody);
                    IMLogger.d("SDK template API response: " + responseStr);

                    // 解析响应
                    JSONObject responseJson = new JSONObject(responseStr);
                    // A missing code defaults to -1, so such a reply takes the error branch
                    // instead of being read as success.
                    int code = responseJson.optInt("code", -1);

                    if (code == 0) {
                        // Even with code 0, a reply without a data object is still reported as an
                        // error.
                        JSONObject dataObj = responseJson.optJSONObject("data");

                        if (dataObj != null) {
                            // optString returns an empty string for absent keys, so these four
                            // values are never null.
                            String title = dataObj.optString("title");              //分享标题
                            String content = dataObj.optString("content");          //分享内容
                            String thumbPath = dataObj.optString("thumb_path");       //分享图片缩略图
                            String extraJson = dataObj.optString("extra_json");        //自定义扩展json

                            // The has() checks make an absent image or video path arrive as null
                            // instead of an empty string.
                            String imagePath = dataObj.has("image_path") ? dataObj.optString("image_path") : null;       //分享图片
                            String videoPath = dataObj.has("video_path") ? dataObj.optString("video_path") : null;       //分享视频

                            IMLogger.d("Successfully obtained SDK template");
                            if (callback != null) {
                                callback.onSuccess(title, content, thumbPath, extraJson, imagePath, videoPath);
                            }
                        } else {
                            IMLogger.e("Data object is null!");
                            if (callback != null) {
                                callback.onError(-1, "Invalid response structure: missing data");
                            }
                        }

                    } else {
                        // Server error codes are forwarded unchanged to onError, with "Unknown
                        // error" used when no message is present.
                        String msg = responseJson.optString("message", "Unknown error");
                        IMLogger.e("SDK template API error: code=" + code + ", message=" + msg);
                        if (callback != null) {
                            callback.onError(code, msg);
                        }
                    }

                } catch (IOException e) {
                    IMLogger.e("SDK template request failed: " + e.getMessage());
                    if (callback != null) {
                        callback.onFailure("Network request failed: " + e.getMessage());
                    }
                } catch (JSONException e) {
                    IMLogger.e("Response JSON parsing failed: " + e.getMessage());
                    if (callback != null) {
                        callback.onError(-1, "Response parsing failed");
                    }
                }
            }
        }).start();
    }

    /**
     * 模板请求的回调
     */
    public interface TemplateCallback {
        /**
         * 请求成功
         */
        void onSuccess(String title, String content, String thumbPath, String extraJson, String imagePath, String videoPath);

        /**
         * 请求出错
         */
        void onError(int code, String message);

        /**
         * 请求失败
         */
        void onFailure(String error);
    }
}
