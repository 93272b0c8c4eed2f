package com.syrotro.gcloud.msdk.popup.network;

import org.json.JSONObject;

/**
 * The parts of one signed popup request: the query values, the endpoint and the body.
 */
public class MSDKPopupUrlParams {

    /** Platform code of Android in the query. */
    public static final int OS_ANDROID = 1;

    public String gameID;
    public String gameKey;
    public String installID;
    public int os = OS_ANDROID;
    public String version;
    public String urlStr;
    public String actionPath;
    public JSONObject postInfo = new JSONObject();
}
