// Stand-in for the XHS share SDK: one image of a note.
package com.xingin.xhssharesdk.model.sharedata;

import android.net.Uri;

public class XhsImageResourceBean {
    public final Uri uri;

    public XhsImageResourceBean(Uri uri) {
        this.uri = uri;
    }
}
