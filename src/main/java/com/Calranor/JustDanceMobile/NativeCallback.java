/*
 * Holds one static listener for bone frames; DoBoneDataCallback forwards to it and silently drops
 * frames while none is set, and each SetNativeCallBack call replaces the previous listener.
 */
package com.Calranor.JustDanceMobile;

public class NativeCallback {

    public static INativeCallBack _callBack;

    public static void SetNativeCallBack( INativeCallBack cb ) {
        _callBack = cb;
    }

    public static void DoBoneDataCallback(int[] bone, long frameStamp, String result) {
        if (_callBack != null) {
            _callBack.BoneDataCallback(bone, frameStamp, result);
        }
    }

    interface INativeCallBack {
        void BoneDataCallback(int[] bone, long frameStamp,String result);
    }

}
