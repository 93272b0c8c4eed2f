// Stand-in for the XHS share SDK: the answer of XhsShareSdkTools.isSupportShareNote.
package com.xingin.xhssharesdk.model.other;

public class VersionCheckResult {
    public int checkResultCode;

    public VersionCheckResult(int checkResultCode) {
        this.checkResultCode = checkResultCode;
    }
}
