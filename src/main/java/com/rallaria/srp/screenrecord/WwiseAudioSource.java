/*
 * Feeds the game's Wwise audio mix, captured by MMCodecSdk, to the audio encoder as 16-bit PCM.
 * Once the SDK's native part has loaded, the constructor takes the sample rate, channel count and
 * samples per frame from it. isReady holds only when all three are positive. start and stop switch
 * the SDK's recording on and off, and read copies the captured data into the encoder's buffer.
 */
package com.rallaria.srp.screenrecord;

import android.media.AudioFormat;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

/**
 * 16-bit PCM of the game's Wwise mix, read through MMCodecSdk. GetAudioConfig gives
 * {sample rate, channel count}; without a mix (null) the source is not usable.
 */
public class WwiseAudioSource implements FrameEncoder {
    public static final int BIT_RATE = 128000;

    public int sampleRate;
    public int channelCount;
    public int samplesPerFrame;

    public WwiseAudioSource() {
        MMCodecSdk sdk = MMCodecSdk.getInstance();
        if (!sdk.isSystemLoadSuccess()) {
            return;
        }
        int[] config = sdk.GetAudioConfig();
        if (config == null || config.length < 2) {
            LogUtil.w("PSR WwiseAudioSource", "no Wwise audio");
            return;
        }
        sampleRate = config[0];
        channelCount = config[1];
        samplesPerFrame = sdk.GetAudioSamplesPerFrame();
    }

    @Override
    public void start() {
        MMCodecSdk.getInstance().StartRecord();
    }

    @Override
    public void stop() {
        if (isReady()) {
            MMCodecSdk.getInstance().StopRecord();
        }
    }

    @Override
    public boolean isReady() {
        return sampleRate > 0 && channelCount > 0 && samplesPerFrame > 0;
    }

    @Override
    public void release() {
    }

    @Override
    public int getBitsPerSample() {
        return 16;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Reads the mix due by now into inputBuffer, at most size bytes; returns the byte count.
     */
    @Override
    public int read(ByteBuffer inputBuffer, int size) {
        // The SDK writes from offset 0 of the buffer, and its byte count is capped at size before
        // it is returned.
        return Math.min(MMCodecSdk.getInstance().ReadAudioData(inputBuffer, 0), size);
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getBufferSize() {
        // One frame of 16-bit samples: for example, 1024 samples × 2 channels × 2 bytes = 4096
        // bytes.
        return samplesPerFrame * channelCount * 2;
    }

    @Override
    public int getBitRate() {
        return BIT_RATE;
    }

    @Override
    public int getChannelMask() {
        // Any channel count other than 1 maps to stereo.
        return channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    }
}
