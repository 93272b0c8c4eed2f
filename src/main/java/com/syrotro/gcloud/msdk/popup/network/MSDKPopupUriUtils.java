/*
 * Builds signed request descriptors for the popup service. Each public factory starts from the
 * defaults in getDefaultUrlParams (game ID, key, install ID and version from the login-state
 * singleton) and sets the target URL, with an action path where one applies. POST factories also
 * fill postInfo with login and dialog fields. generateUri then takes the MD5 of path, query, body
 * and game key and appends it as the sig parameter. The result is wrapped with its method and body
 * in an MSDKRequest.
 */
package com.syrotro.gcloud.msdk.popup.network;

import android.net.Uri;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.popup.base.MSDKPopupLoginState;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfig;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;
import com.syrotro.gcloud.msdk.popup.utils.Md5;

import org.json.JSONException;

import java.util.Locale;

public class MSDKPopupUriUtils {
    

    /**
     * Parameter names used both in the query string and in the signed string.
     */
    private static String REQUEST_KEY_GAME_ID = "game_id";
    private static String REQUEST_KEY_INSTALL_ID = "install_id";
    private static String REQUEST_KEY_OS = "os";
    private static String REQUEST_KEY_VERSION = "version";
    private static String REQUEST_KEY_SIG = "sig";

    private static String REQUEST_KEY_JWT_TOKEN = "jwt_token";
    private static String REQUEST_KEY_EXTRA = "extra";
    private static String REQUEST_KEY_POP_ID = "pop_id";
    private static String REQUEST_KEY_CHANNEL_ID = "channel_id";
    private static String REQUEST_KEY_TOKEN = "token";
    private static String REQUEST_KEY_GOPEN_ID = "gopenid";

    private static String REQUEST_KEY_SCENE = "scene";

    private static String REQUEST_KEY_DATA = "data";

    /**
     * 请求方式
     * 
     */
    public enum RequestType {
        GET, POST;
    }

    /**
     * 请求数据结构，包括请求类型、请求uri和post数据
     * 
     */
    public static class MSDKRequest {

        public RequestType requestType;

        public Uri uri;

        /**
         * JSON body sent with POST requests; the empty string for GET.
         */
        public String postData;

        public MSDKRequest(RequestType requestType, Uri uri, String data) {
            this.requestType = requestType;
            this.uri = uri;
            this.postData = data;
        }
    }

    /**
     * 生成签名请求uri
     * 
     * @param params
     * @return
     */
    private static Uri generateUri(MSDKPopupUrlParams params) {
        // The key order here is part of the signed string, so it must not change. %d requires
        // params.os to be an integral value, or String.format throws. Locale.US keeps the digits
        // ASCII whatever the device's locale.
        String queryStr = String.format(Locale.US, "%s=%s&%s=%s&%s=%d&%s=%s", REQUEST_KEY_GAME_ID, params.gameID,
                REQUEST_KEY_INSTALL_ID, params.installID, REQUEST_KEY_OS, params.os, REQUEST_KEY_VERSION,
                params.version);
        // The body is signed in its serialised form, so the body actually sent must serialise
        // identically.
        String postData = params.postInfo.toString();
        // An empty object is signed as nothing, so a request without a body signs only path, query
        // and key.
        postData = TextUtils.equals("{}", postData) ? "" : postData;
        // Signed string is path?query + body + gameKey, e.g.
        // "/popup/get_info?game_id=..&install_id=..&os=..&version=1.0.0" + "" + key. Without an
        // action path, the path comes from urlStr and excludes any query that URL already carries.
        String rawData = String.format("%s?%s%s%s",
                !TextUtils.isEmpty(params.actionPath) ? params.actionPath : Uri.parse(params.urlStr).getPath(),
                queryStr, postData, params.gameKey);
        String sigData = Md5.md5(rawData);
        String urlStr = params.urlStr;
        // Three URL shapes: with an action path it is urlStr+actionPath?query&sig. Otherwise the
        // query is joined to urlStr with "&" if it already contains "?", or with "?" if not.
        Uri uri = Uri.parse(
                TextUtils.isEmpty(params.actionPath)
                        ? (urlStr.contains("?")
                                ? String.format("%s&%s&%s=%s", urlStr, queryStr, REQUEST_KEY_SIG, sigData)
                                : String.format("%s?%s&%s=%s", urlStr, queryStr, REQUEST_KEY_SIG, sigData))
                        : String.format("%s%s?%s&%s=%s", params.urlStr, params.actionPath, queryStr, REQUEST_KEY_SIG,
                                sigData));
        return uri;
    }

    /**
     * 获取默认的URL参数
     * 
     * @return
     */
    private static MSDKPopupUrlParams getDefaultUrlParams() {
        MSDKPopupUrlParams params = new MSDKPopupUrlParams();
        MSDKPopupLoginState loginState = MSDKPopupLoginState.getInstance();
        // for signature
        params.gameID = loginState.gameID;
        params.gameKey = loginState.sdkKey;
        params.installID = loginState.getInstallId();
        // Fixed value that is part of the signed query.
        params.version = "1.0.0";
        return params;
    }

    /**
     * 获取info请求配置
     * 
     * @return
     */
    public static MSDKRequest getInfo() {
        MSDKPopupUrlParams params = getDefaultUrlParams();
        params.urlStr = MSDKPopupUriConstants.HOST;
        params.actionPath = "/popup/get_info";

        Uri uri = generateUri(params);
        // No body is set, so generateUri signs only path, query and key.
        return new MSDKRequest(RequestType.GET, uri, "");
    }

    /**
     * 获取查询条件请求配置
     * 
     * @return
     */
    public static MSDKRequest queryCondition(MSDKPopupConfig dialogConfig) {
        MSDKPopupUrlParams params = getDefaultUrlParams();
        MSDKPopupLoginState loginState = MSDKPopupLoginState.getInstance();
        // Stays empty if any put throws; the request is still built and returned.
        String postData = "";
        // No action path is set, so the signed path is taken from checkUrl itself.
        params.urlStr = dialogConfig.checkUrl;
        try {
            // params for post body
            params.postInfo.put(REQUEST_KEY_CHANNEL_ID, loginState.channelID);
            params.postInfo.put(REQUEST_KEY_GOPEN_ID, loginState.gOpenID);
            params.postInfo.put(REQUEST_KEY_TOKEN, loginState.token);
            params.postInfo.put(REQUEST_KEY_POP_ID, dialogConfig.popID);
            params.postInfo.put(REQUEST_KEY_SCENE, dialogConfig.scene);
            params.postInfo.put(REQUEST_KEY_JWT_TOKEN, loginState.jwtToken);
            // Read from the same postInfo that generateUri serialises for the signature.
            postData = params.postInfo.toString();
        } catch (JSONException e) {
            MSDKPopupLog.e(e.toString());
        }

        Uri uri = generateUri(params);
        return new MSDKRequest(RequestType.POST, uri, postData);
    }

    /**
     * 获取上报数据请求配置
     * 
     * @param dialogConfig
     *            弹窗配置
     * @param data
     *            上报数据
     * @return
     */
    public static MSDKRequest reportData(MSDKPopupConfig dialogConfig, String data) {
        MSDKPopupUrlParams params = getDefaultUrlParams();
        MSDKPopupLoginState loginState = MSDKPopupLoginState.getInstance();
        String postData = "";
        // Same construction as queryCondition, with the caller's data added as one more body
        // field.
        params.urlStr = dialogConfig.reportUrl;
        try {
            // params for post body
            params.postInfo.put(REQUEST_KEY_CHANNEL_ID, loginState.channelID);
            params.postInfo.put(REQUEST_KEY_GOPEN_ID, loginState.gOpenID);
            params.postInfo.put(REQUEST_KEY_TOKEN, loginState.token);
            params.postInfo.put(REQUEST_KEY_POP_ID, dialogConfig.popID);
            params.postInfo.put(REQUEST_KEY_SCENE, dialogConfig.scene);
            params.postInfo.put(REQUEST_KEY_JWT_TOKEN, loginState.jwtToken);
            params.postInfo.put(REQUEST_KEY_DATA, data);
            postData = params.postInfo.toString();
        } catch (JSONException e) {
            MSDKPopupLog.e(e.toString());
        }

        Uri uri = generateUri(params);
        return new MSDKRequest(RequestType.POST, uri, postData);
    }

}
