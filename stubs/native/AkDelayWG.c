/* Stand-in for the native library AkDelayWG: empty, so that System.loadLibrary("AkDelayWG") in
   JDMUnityPlayerActivity succeeds. No Java code binds a native method to it. */
