/*
 * Collects the tracks of one mp4 file and writes encoded samples into it with paused time cut out.
 * Encoders register with addEncoder and prepare opens the MediaMuxer on path. Each encoder's
 * addTrack and the startRecording call both go through startIfReady, which starts the muxer once
 * the formats cover every registered encoder. writeSampleData then shifts each sample by the total
 * paused time. pause and resume change that total under the lock and pass the call to the encoders
 * outside it. stop stops and releases the encoders before closing the muxer, then reports whether
 * anything was written.
 */
package com.rallaria.srp.screenrecord;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The mp4 muxer of one recording. Encoders register on construction; the muxer starts once
 * recording has started and every registered encoder has added its track.
 */
public class ScreenRecorder {

    /**
     * Called from stop, outside the recorder's lock, after the muxer has been released or was
     * never opened.
     */
    public interface ScreenRecorderCallback {
        /**
         * The file is closed; written is false when no sample reached it.
         */
        void onRecordStop(String path, boolean written);
    }

    public final String path;
    public final ScreenRecorderCallback callback;
    /**
     * Registered encoders; the muxer waits until there are at least as many formats as entries
     * here.
     */
    public final List<Encoder> encoders = new ArrayList<>();
    /**
     * Track formats in arrival order; startIfReady adds them to the muxer in this order, so a
     * format's position is its track index.
     */
    public final List<MediaFormat> formats = new ArrayList<>();
    public MediaMuxer muxer;
    public boolean recording;
    public boolean started;
    public boolean paused;
    public boolean stopped;
    /**
     * Monotonic time in microseconds (System.nanoTime / 1000) at which the current pause began.
     */
    public long pauseStartUs;
    /**
     * Sum of all finished pauses, subtracted from every written sample's time.
     */
    public long pausedUs;
    /**
     * Time of the last resume; samples stamped before it belong to the pause and are dropped.
     */
    public long resumedAtUs;
    public int samples;
    /**
     * Last written time for tracks 0 and 1 only; a track with a higher index skips the order
     * check.
     */
    public final long[] lastPresentationTimeUs = new long[2];

    public ScreenRecorder(String path, ScreenRecorderCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    public synchronized void addEncoder(Encoder encoder) {
        encoders.add(encoder);
    }

    public synchronized void removeEncoder(Encoder encoder) {
        encoders.remove(encoder);
        // Removing an encoder lowers the count that startIfReady waits for, so the formats already
        // added may now be enough.
        startIfReady();
    }

    /**
     * Returns the index the track will have in the file.
     */
    public synchronized int addTrack(MediaFormat format) {
        formats.add(format);
        startIfReady();
        // Example: the second format added returns 1, the same index the muxer gives it when
        // startIfReady adds the list in order.
        return formats.size() - 1;
    }

    public synchronized void prepare() throws IOException {
        File dir = new File(path).getParentFile();
        // A failed mkdirs is only logged, and the muxer below is still created on the path.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            LogUtil.e("PSR ScreenRecorder", "cannot create " + dir);
        }
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public synchronized void startRecording() {
        recording = true;
        startIfReady();
    }

    private void startIfReady() {
        // Example: with two encoders and one format it waits; the call that adds the second format
        // starts the muxer, provided prepare and startRecording have already run.
        if (muxer != null && recording && !started && !stopped && !formats.isEmpty() && formats.size() >= encoders.size()) {
            for (MediaFormat format : formats) {
                // MediaMuxer takes tracks only before start, so all of them are added here in one
                // go.
                muxer.addTrack(format);
            }
            muxer.start();
            started = true;
            LogUtil.i("PSR ScreenRecorder", "muxer started with " + formats.size() + " tracks");
        }
    }

    /**
     * Writes one sample, with the paused spans taken out of its time. Samples before the muxer
     * starts, while paused, from a paused span or out of order are dropped.
     */
    public synchronized boolean writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // The last check drops samples stamped during a pause that arrive after resume.
        if (!started || paused || stopped || info.presentationTimeUs < resumedAtUs) {
            return false;
        }
        // Example: with pausedUs at 2,000,000, a sample stamped 10,000,000 is written at
        // 8,000,000.
        long time = info.presentationTimeUs - pausedUs;
        if (track < lastPresentationTimeUs.length) {
            // A sample older than the last one written on its track is dropped, so times within a
            // track never go back.
            if (time < lastPresentationTimeUs[track]) {
                return false;
            }
            lastPresentationTimeUs[track] = time;
        }
        // The caller's BufferInfo is changed in place.
        info.presentationTimeUs = time;
        muxer.writeSampleData(track, data, info);
        samples++;
        return true;
    }

    public void pause() {
        synchronized (this) {
            if (paused || stopped) {
                return;
            }
            paused = true;
            // The flag and the clock change under the lock; the encoders are told afterwards,
            // outside it.
            pauseStartUs = System.nanoTime() / 1000L;
        }
        // Iterates a copy, so the encoder list can change while the encoders are being paused.
        for (Encoder encoder : snapshot()) {
            encoder.pause();
        }
    }

    public void resume() {
        synchronized (this) {
            if (!paused || stopped) {
                return;
            }
            paused = false;
            resumedAtUs = System.nanoTime() / 1000L;
            // Example: paused at 5,000,000 and resumed at 7,500,000 adds 2,500,000 to pausedUs.
            pausedUs += resumedAtUs - pauseStartUs;
        }
        for (Encoder encoder : snapshot()) {
            encoder.resume();
        }
    }

    /**
     * Stops and releases the encoders, closes the file and tells the callback.
     */
    public void stop() {
        List<Encoder> list;
        synchronized (this) {
            if (stopped) {
                return;
            }
            // Clearing paused lets writeSampleData accept samples again until stopped is set
            // below.
            paused = false;
            list = new ArrayList<>(encoders);
        }
        // Every encoder is stopped before any is released.
        for (Encoder encoder : list) {
            encoder.stop();
        }
        for (Encoder encoder : list) {
            encoder.release();
        }
        boolean written;
        synchronized (this) {
            stopped = true;
            // Counts as written only if the muxer started and took at least one sample.
            written = started && samples > 0;
            if (muxer != null) {
                try {
                    // A muxer that never started is released without stop.
                    if (started) {
                        muxer.stop();
                    }
                } catch (Exception e) {
                    LogUtil.e("PSR ScreenRecorder", "muxer stop failed", e);
                    // A failed stop marks the file as not written.
                    written = false;
                }
                muxer.release();
                muxer = null;
            }
        }
        if (callback != null) {
            callback.onRecordStop(path, written);
        }
    }

    private synchronized List<Encoder> snapshot() {
        return new ArrayList<>(encoders);
    }
}
