package com.syrotro.gcloud.msdk.popup.base;

import android.view.View;

/**
 * The contract between a popup dialog and its content view.
 */
public interface IMSDKDialogLayout {

    View getLayout();

    void onResume();

    void onPause();

    void onDestroy();

    void removeFromParent();
}
