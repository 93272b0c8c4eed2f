package com.rallaria.pandora.srp.sdk;

/**
 * Stand-in for the screen-record SDK's licence gate. No licence key and no verifier for one
 * exist here, so it refuses: setSecretKey rejects every key and keeps none, and verifyAuth
 * answers false.
 */
public class PXAuthSdk {
    private static final PXAuthSdk INSTANCE = new PXAuthSdk();
    /** Answer of setSecretKey when a key cannot be verified. */
    public static final int KEY_NOT_VERIFIED = -1;

    public static PXAuthSdk getInstance() {
        return INSTANCE;
    }

    public boolean verifyAuth() {
        return false;
    }

    public int setSecretKey(String key) {
        return KEY_NOT_VERIFIED;
    }

    public String getSDKVersion() {
        return "stand-in 1.0";
    }

    /** Nothing verified is held, so there is nothing to clear. */
    public void verifyDestroy() {
    }
}
