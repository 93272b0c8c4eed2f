/*
 * Constants for the TapTap channel: its id and display name, a version string, a callback scheme,
 * three share-target codes, and result codes for success and failure.
 */
package com.tencent.ussdk.android.friend.taptap.common;

public class TapTapConst {
    public static final String CHANNEL_ID = "taptap";
    public static final String CHANNEL_NAME = "TapTap";
    public static final String SDK_VERSION = "4.10.0";

    public static class Config {
        public static final String CALLBACK_SCHEME = "td";
    }

    public static class ShareType {
        /**
         * Share targets are numbered from 1, so 0 matches none of them.
         */
        public static final int SHARE_TO_FEED = 1;
        public static final int SHARE_TO_MESSAGE = 2;
        public static final int SHARE_TO_GAME_CIRCLE = 3;
    }

    /**
     * 错误码定义
     * 说明：0为成功，负数为失败
     */
    public static class ErrorCode {
        /** 0 成功 */
        public static final int SUCCESS = 0;

        /** -1 用户取消 */
        public static final int USER_CANCEL = -1;

        /** -2 网络异常 */
        public static final int NETWORK_ERROR = -2;

        /** -3 参数错误 */
        public static final int PARAM_ERROR = -3;

        /** -4 SDK未初始化 */
        public static final int SDK_NOT_INIT = -4;

        /** -999 其他错误 */
        public static final int UNKNOWN_ERROR = -999;
    }
}
