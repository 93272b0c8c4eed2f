package com.google.mediapipe.components;

import com.google.mediapipe.framework.TextureFrame;

/** Stand-in: takes the camera frames that an ExternalTextureConverter hands on. */
public interface TextureFrameConsumer {
    void onNewFrame(TextureFrame frame);
}
