// Stand-in for the XHS share SDK: where the SDK writes its log when logging is on.
package com.xingin.xhssharesdk.log;

public interface IShareLogger {
    void d(String tag, String message);

    void i(String tag, String message);

    void v(String tag, String message);

    void w(String tag, String message, Throwable tr);

    void e(String tag, String message, Throwable tr);
}
