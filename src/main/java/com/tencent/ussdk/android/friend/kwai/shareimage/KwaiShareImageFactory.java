/*
 * Picks the image-share handler for a share-strategy name. The three picture names map to the
 * single-edit, multi-edit and single-publish handlers, each built with the given context and API.
 * Any other name, including null or "unknown", returns null, so callers must check before using
 * the result.
 */
package com.tencent.ussdk.android.friend.kwai.shareimage;

import android.content.Context;

import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.tencent.ussdk.android.friend.kwai.common.KwaiHelper;

public class KwaiShareImageFactory
{

    public KwaiShareImageMode getKwaiShareImageMode(Context ctx, IKwaiOpenAPI kwaiOpenAPI, String mode)
    {
        if (KwaiHelper.SINGLE_PICTURE_EDIT.equals(mode))
        {
            return new SinglePictureEditHandler(ctx, kwaiOpenAPI);
        } 
        else if (KwaiHelper.MULTI_PICTURE_EDIT.equals(mode))
        {
            return new MultiPictureEditHandler(ctx, kwaiOpenAPI);
        }
        else if (KwaiHelper.SINGLE_PICTURE_PUSHLISH.equals(mode))
        {
            return new SinglePicturePublishHandler(ctx, kwaiOpenAPI);
        }

        return null;
    }
}
