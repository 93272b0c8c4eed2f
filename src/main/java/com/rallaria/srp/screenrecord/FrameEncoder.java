package com.rallaria.srp.screenrecord;

import java.nio.ByteBuffer;

/**
 * A PCM audio source, read by MediaAudioEncoder.
 */
public interface FrameEncoder {
    /**
     * Start the source
     */
    void start();

    /**
     * Stop the source
     */
    void stop();

    /**
     * Returns whether the source is ready to be read.
     */
    boolean isReady();

    /**
     * Release the source
     */
    void release();

    /**
     * Returns the bits of one PCM sample.
     */
    int getBitsPerSample();

    /**
     * Get channel count
     *
     * @return int
     */
    int getChannelCount();

    /**
     * Read PCM
     *
     * @param inputBuffer input Buffer
     * @param size   most bytes to read
     * @return int
     */
    int read(ByteBuffer inputBuffer , int size);

    /**
     * Get sample rate
     *
     * @return int
     */
    int getSampleRate();

    /**
     * Get buffer size
     *
     * @return int
     */
    int getBufferSize();

    /**
     * Get bit rate
     *
     * @return int
     */
    int getBitRate();

    /**
     * Get channel mask
     *
     * @return int
     */
    int getChannelMask();
}
