/* Stand-in for the Tencent TAV video kit, which no registry serves: only the members that VideoUtilExt calls. */
package com.tencent.tav.coremedia;

public class CGSize {
    public final int width;
    public final int height;

    public CGSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
