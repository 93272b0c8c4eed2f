// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

/** What every request carries besides its content: the caller's state, handed back in the answer, and extras. */
public class BaseReq {
    public String mState;
    public Bundle extras;
}
