/* Stand-in for the Tencent TAV video kit, which no registry serves: only the members that VideoUtilExt calls. */
package com.tencent.tav.core;

/**
 * The state of a failed export: its error code and cause.
 */
public class AssetExportSession {
    private final int errCode;
    private final Throwable throwable;

    public AssetExportSession(int errCode, Throwable throwable) {
        this.errCode = errCode;
        this.throwable = throwable;
    }

    public int getErrCode() {
        return errCode;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
