// Stand-in for the XHS share SDK: the video of a note.
package com.xingin.xhssharesdk.model.sharedata;

import android.net.Uri;

public class XhsVideoResourceBean {
    public final Uri uri;

    public XhsVideoResourceBean(Uri uri) {
        this.uri = uri;
    }
}
