// Stand-in for the Kwai open SDK: the API that hands requests to the Kwai apps.
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.MultiPictureEdit;

public interface IKwaiOpenAPI {
    String getOpenAPISessionId();

    void setOpenSdkConfig(OpenSdkConfig config);

    void addKwaiAPIEventListerer(IKwaiAPIEventListener listener);

    void sendReq(BaseReq req, Activity activity);

    boolean isAppSupportEditMultiPicture(Activity activity, MultiPictureEdit.Req req);
}
