/* Stand-in for the native library mediapipe_jni: empty, so that System.loadLibrary("mediapipe_jni") in
   JDMUnityPlayerActivity succeeds. The MediaPipe stand-in is plain Java and binds no native method. */
