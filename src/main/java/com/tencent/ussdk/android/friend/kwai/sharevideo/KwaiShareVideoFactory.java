/*
 * Maps a share mode name to a new handler bound to the given context and API. The caller then
 * calls sendRequest on that handler to build and submit the matching Kwai request.
 */
package com.tencent.ussdk.android.friend.kwai.sharevideo;

import android.content.Context;

import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.tencent.ussdk.android.tools.T;

public class KwaiShareVideoFactory
{

    public KwaiShareVideoFactory()
    {

    }


    public KwaiShareVideoMode getKwaiShareVideoMode(Context ctx,
                                                    IKwaiOpenAPI kwaiOpenAPI,
                                                    String mode)
    {
        // A null, empty or missing mode name (KwaiHelper.getShareStrategy gives "unknown") defaults to single
        // video publish.
        if(T.ckIsEmpty(mode) || mode.equals("unknown"))
        {
            return new SingleVideoPublishHandler(ctx, kwaiOpenAPI);
        }

        // Matching is exact and case-sensitive, and "SingleVideoPublish" returns the same handler
        // type as the default branch above.
        if(mode.equals("SingleVideoPublish"))
        {
            return new SingleVideoPublishHandler(ctx, kwaiOpenAPI);
        }
        else  if(mode.equals("SingleVideoEdit"))
        {
            return new SingleVideoEditHandler(ctx, kwaiOpenAPI);
        }
        else if(mode.equals("SingleVideoClip"))
        {
            return new SingleVideoClipHandler(ctx, kwaiOpenAPI);
        }
        else if(mode.equals("MultiMediaClip"))
        {
            return new MultiMediaClipHandler(ctx, kwaiOpenAPI);
        }
        else if(mode.equals("AICutMedias"))
        {
            return new AICutMediasHandler(ctx, kwaiOpenAPI);
        }

        // Any other name, such as "multimediaclip" in lower case, returns null, so callers must
        // check the result before calling sendRequest.
        return null;
    }


}
