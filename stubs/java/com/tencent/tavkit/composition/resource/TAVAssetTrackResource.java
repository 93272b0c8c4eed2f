/* Stand-in for the Tencent TAV video kit, which no registry serves: only the members that VideoUtilExt calls. */
package com.tencent.tavkit.composition.resource;

/** A media file whose tracks a clip uses. */
public class TAVAssetTrackResource {
    public final String path;

    public TAVAssetTrackResource(String path) {
        this.path = path;
    }
}
