/* Stand-in for the Tencent TAV video kit, which no registry serves: only the members that VideoUtilExt calls. */
package com.tencent.tav.coremedia;

public class CMTime {
    public final long timeUs;

    private CMTime(long timeUs) {
        this.timeUs = timeUs;
    }

    public static CMTime fromSeconds(float seconds) {
        return new CMTime(Math.round(seconds * 1000000.0));
    }
}
