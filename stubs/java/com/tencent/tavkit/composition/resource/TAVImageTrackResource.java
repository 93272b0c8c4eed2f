/* Stand-in for the Tencent TAV video kit, which no registry serves: only the members that VideoUtilExt calls. */
package com.tencent.tavkit.composition.resource;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;

/** A still image shown for a duration, decoded at a given size. */
public class TAVImageTrackResource {
    public final String path;
    public final CMTime duration;
    public CGSize decodeSize;

    public TAVImageTrackResource(String path, CMTime duration) {
        this.path = path;
        this.duration = duration;
    }

    public void setImageDecodeSize(CGSize size) {
        decodeSize = size;
    }
}
