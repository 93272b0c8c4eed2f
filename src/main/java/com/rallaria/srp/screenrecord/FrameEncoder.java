package com.rallaria.srp.screenrecord;

import java.nio.ByteBuffer;

/**
 * Frame Encoder.
 */
public interface FrameEncoder {
    /**
     * Start encoder
     */
    void start();

    /**
     * Stop encoder
     */
    void stop();

    /**
     * Returns whether the encoder has reached end of stream.
     */
    boolean isEndOfStream();

    /**
     * Flush encoder
     */
    void flush();

    /**
     * Returns the index of an input buffer.
     */
    int getInputBufferIndex();

    /**
     * Get output Buffer Index
     *
     * @return int
     */
    int dequeueOutput();

    /**
     * Queue input Buffer
     *
     * @param inputBuffer input Buffer
     * @param pts   Presentation Time Stamp
     * @return int
     */
    int queueInput(ByteBuffer inputBuffer , int pts);

    /**
     * Get output NO. 0 Index
     *
     * @return int
     */
    int getFormatIndex();

    /**
     * Get output Flags
     *
     * @return int
     */
    int getOutputFlags();

    /**
     * Get output Count
     *
     * @return int
     */
    int getOutputCount();

    /**
     * Get Output Size
     *
     * @return int
     */
    int getOutputSize();
}
