package com.google.mediapipe.framework;

/** Stand-in for MediaPipe's error type: raised by the stand-in graph when a call cannot be done. */
public class MediaPipeException extends RuntimeException {
    public MediaPipeException(String message) {
        super(message);
    }
}
