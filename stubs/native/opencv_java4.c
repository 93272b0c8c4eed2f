/* Stand-in for the native library opencv_java4: empty, so that System.loadLibrary("opencv_java4") in
   JDMUnityPlayerActivity succeeds. The MediaPipe stand-in is plain Java and binds no native method. */
