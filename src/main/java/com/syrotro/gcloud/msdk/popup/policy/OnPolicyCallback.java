package com.syrotro.gcloud.msdk.popup.policy;

/**
 * Told which button of the policy dialog the player clicked.
 */
public interface OnPolicyCallback {

    void onConfirm();

    void onCancel();
}
