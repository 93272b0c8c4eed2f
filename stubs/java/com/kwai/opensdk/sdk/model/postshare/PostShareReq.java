// Stand-in for the Kwai open SDK: what every post request (SinglePicturePublish.Req and the others) holds.
package com.kwai.opensdk.sdk.model.postshare;

import android.os.Bundle;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.postshare.plc.MiniProgramPlcBindInfo;

public abstract class PostShareReq extends BaseReq {
    public PostShareMediaInfo mediaInfo;
    public MiniProgramPlcBindInfo mPlcBindInfo;

    @Override
    public boolean checkArgs() {
        if (!super.checkArgs() || mediaInfo == null || mediaInfo.mMultiMediaAssets == null
                || mediaInfo.mMultiMediaAssets.isEmpty()) {
            return false;
        }
        for (String asset : mediaInfo.mMultiMediaAssets) {
            if (asset == null || asset.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putStringArrayList("kwai_media_assets", mediaInfo.mMultiMediaAssets);
        bundle.putBoolean("kwai_disable_fallback", mediaInfo.mDisableFallback);
        if (mPlcBindInfo != null) {
            bundle.putString("kwai_plc_title", mPlcBindInfo.title);
            bundle.putString("kwai_plc_mp_appid", mPlcBindInfo.appId);
            bundle.putString("kwai_plc_mp_path", mPlcBindInfo.path);
        }
    }
}
