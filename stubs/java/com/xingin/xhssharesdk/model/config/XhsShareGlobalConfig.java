// Stand-in for the XHS share SDK: the settings given at registration.
package com.xingin.xhssharesdk.model.config;

import com.xingin.xhssharesdk.log.IShareLogger;

public class XhsShareGlobalConfig {
    public boolean enableLog;
    public boolean clearCacheWhenShareComplete;
    public String cacheDirPath;
    public String fileProviderAuthority;
    public IShareLogger shareLogger;

    public XhsShareGlobalConfig setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }

    public XhsShareGlobalConfig setClearCacheWhenShareComplete(boolean clear) {
        this.clearCacheWhenShareComplete = clear;
        return this;
    }

    public XhsShareGlobalConfig setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
        return this;
    }

    public XhsShareGlobalConfig setFileProviderAuthority(String authority) {
        this.fileProviderAuthority = authority;
        return this;
    }

    public void setShareLogger(IShareLogger shareLogger) {
        this.shareLogger = shareLogger;
    }
}
