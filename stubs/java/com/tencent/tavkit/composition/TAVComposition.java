/* Stand-in for the Tencent TAV video kit, which no registry serves: only the members that VideoUtilExt calls. */
package com.tencent.tavkit.composition;

import java.util.ArrayList;
import java.util.List;

/** The clips whose video and whose audio go into the exported file. */
public class TAVComposition {
    public final List<TAVClip> videoClips = new ArrayList<>();
    public final List<TAVClip> audioClips = new ArrayList<>();

    public void addVideoChannel(List<TAVClip> clips) {
        videoClips.addAll(clips);
    }

    public void addAudioChannel(List<TAVClip> clips) {
        audioClips.addAll(clips);
    }
}
