/* Stand-in for the Tencent TAV video kit, which no registry serves: only the members that VideoUtilExt calls. */
package com.tencent.tavkit.composition;

import com.tencent.tavkit.composition.resource.TAVAssetTrackResource;
import com.tencent.tavkit.composition.resource.TAVImageTrackResource;

/** One clip of a composition: a media file or a still image. */
public class TAVClip {
    public final TAVAssetTrackResource asset;
    public final TAVImageTrackResource image;

    public TAVClip(TAVAssetTrackResource asset) {
        this.asset = asset;
        this.image = null;
    }

    public TAVClip(TAVImageTrackResource image) {
        this.asset = null;
        this.image = image;
    }
}
