/*
 * Captures microphone audio as 16-bit mono PCM at 44.1 kHz for the audio encoder, through the
 * FrameEncoder methods. The constructor opens an AudioRecord only when RECORD_AUDIO is granted and
 * creating it succeeds. Otherwise audioRecord stays null, isReady is false, start and stop do
 * nothing and read returns 0. start and stop check the recording state, so repeated calls do no
 * harm; release drops the AudioRecord for good.
 */
package com.rallaria.srp.screenrecord;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

/**
 * 16-bit mono PCM at 44.1 kHz from AudioRecord. isReady answers whether the AudioRecord is
 * usable.
 */
public class SystemAudioSource implements FrameEncoder {
    public static final int SAMPLE_RATE = 44100;
    public static final int BIT_RATE = 64000;

    public AudioRecord audioRecord;
    public int bufferSize;

    public SystemAudioSource() {
        if (!ResUtil.hasPermission(AppContext.getAppContext(), Manifest.permission.RECORD_AUDIO)) {
            LogUtil.w("PSR SystemAudioSource", "RECORD_AUDIO not granted, recording without audio");
            return;
        }
        try {
            // Uses the platform's minimum buffer for this format, but at least 4096 bytes; a
            // negative error code from getMinBufferSize also comes out as 4096.
            bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception e) {
            LogUtil.e("PSR SystemAudioSource", "AudioRecord failed", e);
            audioRecord = null;
        }
    }

    @Override
    public void start() {
        if (isReady() && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.startRecording();
        }
    }

    @Override
    public void stop() {
        if (isReady() && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
    }

    @Override
    public boolean isReady() {
        // An AudioRecord can be built and still be uninitialized, so its state is checked as well
        // as null.
        return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    /**
     * Releases the AudioRecord.
     */
    @Override
    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    @Override
    public int getBitsPerSample() {
        return 16;
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    @Override
    public int read(ByteBuffer inputBuffer, int size) {
        AudioRecord record = audioRecord;
        // Works on a local copy of the field so a concurrent release can't null it between the
        // check and the read; returns AudioRecord's byte count or its negative error code.
        return record == null ? 0 : record.read(inputBuffer, size);
    }

    @Override
    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public int getBitRate() {
        return BIT_RATE;
    }

    @Override
    public int getChannelMask() {
        return AudioFormat.CHANNEL_IN_MONO;
    }
}
