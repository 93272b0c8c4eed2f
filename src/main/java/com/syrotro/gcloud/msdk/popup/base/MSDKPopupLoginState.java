package com.syrotro.gcloud.msdk.popup.base;

import java.util.UUID;

/**
 * The game's login state that every popup request carries: game id and SDK key for the signature,
 * channel, openid and tokens for the body. The login code fills it.
 */
public class MSDKPopupLoginState {

    private static final MSDKPopupLoginState instance = new MSDKPopupLoginState();

    public String gameID;
    public String sdkKey;
    public String channelID;
    public String gOpenID;
    public String token;
    public String jwtToken;

    private String installId;

    public static MSDKPopupLoginState getInstance() {
        return instance;
    }

    /**
     * One id for this install of the game, made on first use and kept while the process lives.
     */
    public synchronized String getInstallId() {
        if (installId == null) {
            installId = UUID.randomUUID().toString();
        }
        return installId;
    }
}
