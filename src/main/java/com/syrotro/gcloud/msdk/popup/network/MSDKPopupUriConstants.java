package com.syrotro.gcloud.msdk.popup.network;

/**
 * The popup service's base URL. It is a setting: the system property "msdkpopup.host", or the
 * app sets HOST before the first request. Without either it points at this machine.
 */
public class MSDKPopupUriConstants {

    public static String HOST = System.getProperty("msdkpopup.host", "http://localhost:8080");
}
