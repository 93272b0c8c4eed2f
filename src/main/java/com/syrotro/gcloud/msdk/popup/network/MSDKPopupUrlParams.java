package com.syrotro.gcloud.msdk.popup.network;

import org.json.JSONObject;

/**
 * The parts of one signed popup request: the query values, the endpoint and the body.
 */
public class MSDKPopupUrlParams {

    public String gameID;
    public String gameKey;
    public String installID;
    /** The platform code: 1 is Android. */
    public int os = 1;
    public String version;
    public String urlStr;
    public String actionPath;
    public JSONObject postInfo = new JSONObject();
}
