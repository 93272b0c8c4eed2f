package com.syrotro.gcloud.msdk.popup.config;

/**
 * One popup's configuration: its id, its scene and the endpoints that check its condition and take
 * its reports.
 */
public class MSDKPopupConfig {

    public String popID;
    public String scene;
    public String checkUrl;
    public String reportUrl;
}
