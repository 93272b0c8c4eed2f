/*
 * Encodes PCM audio from a FrameEncoder source to AAC with MediaCodec, and can mix a looping
 * background-music track into it. startEncoder finds, configures and starts the AAC encoder, and
 * onStart starts the source and spawns one AudioThread. That thread first calls mixBgm to load a
 * decoded music file into the bgm fields, then repeatedly runs mixAudioLoop to read, mix, encode
 * and drain buffers. Pausing parks the thread on the inherited lock, and stopping ends its loop
 * and releases the source. The static channelCount is shared by every instance; mixBgm writes it
 * before mixAudioLoop reads it.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Random;

public class MediaAudioEncoder extends EncoderHost {
    public final FrameEncoder source;
    /**
     * Channel count of the loaded background music, shared by all instances; it starts at 2,
     * mixBgm overwrites it from the music track, and mixAudioLoop compares the source's channel
     * count against it.
     */
    public static int channelCount = 2;

    /**
     * Raw 16-bit little-endian PCM of the background music, bgmLength bytes long; bgmOffset is the
     * next byte to mix and wraps to 0 so the music loops, and nothing is mixed until bgmLoaded
     * turns true.
     */
    public byte[] bgmData = null;
    public int bgmLength = 0;
    public int bgmOffset = 0;
    public boolean bgmLoaded = false;

    public MediaAudioEncoder(ScreenRecorder holder,
                             Encoder.EncoderCallback listener,
                             FrameEncoder source) {
        super(holder, listener);
        this.source = source;
    }

    @Override
    public void onPrepare() {
        // do nothing
    }

    @Override
    public void startEncoder() throws IOException {
        // Resets the inherited per-run state before each start, so a reused encoder begins with no
        // track and with input not yet ended.
        trackIndex = -1;
        inputEnded = false;
        started = false;

        MediaCodecInfo audioCodecInfo = null;
        final int numCodecs = MediaCodecList.getCodecCount();
        // The scan only proves that some encoder supports AAC; the codec itself is created by type
        // further down. If no encoder is found, the method returns without setting mediaCodec.
        loop: for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) { // skip decoder
                continue;
            }
            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase("audio/mp4a-latm")) {
                    audioCodecInfo = codecInfo;
                    break loop;
                }
            }
        }
        if (audioCodecInfo == null) {
            LogUtil.e("PSR MediaAudioEncoder", "Unable to find an appropriate codec for " + "audio/mp4a-latm");
            return;
        }

        // prepare MediaFormat
        final MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", source.getSampleRate(), source.getChannelCount());
        // AAC-LC with the source's own sample rate, channel mask, channel count and bit rate, so
        // the encoder expects the PCM layout the source produces.
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, source.getChannelMask());
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, source.getBitRate());
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, source.getChannelCount());

        // Only a WwiseAudioSource sets a maximum input size, matching the encoder's input buffers
        // to that source's buffer size.
        if (source instanceof WwiseAudioSource) {
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, source.getBufferSize());
        }

        mediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        // configure must come before start; the null surface and crypto arguments suit an encoder
        // fed through byte buffers.
        mediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
    }

    @Override
    public void onFrameAvailable(long presentationTimeUs, int index, int info) {
        // do nothing
    }

    @Override
    public void onEndOfStream() {
        // do nothing
    }

    @Override
    public void onStart() {
        // The source starts before the thread that reads it, and the null check stops a second
        // onStart from spawning another thread while one is still referenced.
        super.onStart();
        if (source != null)
            source.start();
        if (audioThread == null) {
            audioThread = new AudioThread();
            audioThread.start();
        }
    }

    @Override
    public void onStop() {
        // Clearing the reference lets the next onStart create a fresh thread; the old one ends on
        // its own once the inherited flags stop its loop.
        audioThread = null;
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the source; onStart starts it again, and the audio thread waits on the
        // lock in the meantime.
        if (source != null)
            source.stop();
    }

    /**
     * Returns true only if the asset opens; a null context, an empty name or an IOException gives
     * false, and a stream that did open is closed before returning.
     */
    public static boolean assetExists(Context context, String fileName) {
        boolean exists = false;

        if (context != null && !TextUtils.isEmpty(fileName)) {
            InputStream stream = null;

            try {
                stream = context.getAssets().open(fileName);
                exists = true;
            } catch (IOException ex) {
                // ignore
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        }

        return exists;
    }

    public static void mixBgm(MediaAudioEncoder encoder) {
        // A missing or unparsable count falls back to 0, which skips mixing entirely.
        int bgmCount = ValueParser.parseOrDefault(RecordSettings.INSTANCE.getStringSetting("BgmAudioCount"), 0);

        if (bgmCount > 0) {
            // A cached boolean config, defaulting to false, must be true before any music is
            // mixed.
            if (!ConfigCache.getBoolean(100004, false)) {
                LogUtil.i("PSR MediaAudioEncoder", "bgm mix settings disabled");
                return;
            }

            if (AppContext.getAppContext() == null) {
                LogUtil.i("PSR MediaAudioEncoder", "bgm mix failed, context is null");
                return;
            }

            Random random = new Random();
            // Picks one numbered asset at random: with a count of 3, index is 1, 2 or 3, naming
            // BGM1.aac to BGM3.aac.
            int index = random.nextInt(bgmCount) + 1;
            String fileName = "BGM" + index + ".aac";
            boolean exists = assetExists(AppContext.getAppContext(), fileName);

            if (!exists) {
                LogUtil.i("PSR MediaAudioEncoder", "src bgm file not exists, cancel mix bgm audio.");
                return;
            }

            // find the first audio track of the bgm asset
            Context context = AppContext.getAppContext();
            MediaFormat mediaFormat = null;
            // Only the first track whose MIME type starts with audio/ is used, and its format
            // supplies the music's channel count and sample rate; any exception leaves mediaFormat
            // null, and the extractor is released in every case.
            if (context != null && !TextUtils.isEmpty(fileName)) {
                AssetManager assets = context.getAssets();
                MediaExtractor extractor = new MediaExtractor();
                try (AssetFileDescriptor descriptor = assets.openFd(fileName)) {
                    extractor.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                    int audioTrack = -1;
                    for (int track = 0; track < extractor.getTrackCount(); track++) {
                        MediaFormat trackFormat = extractor.getTrackFormat(track);
                        if (trackFormat != null && trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                            audioTrack = track;
                            break;
                        }
                    }
                    if (audioTrack >= 0) {
                        mediaFormat = extractor.getTrackFormat(audioTrack);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    extractor.release();
                }
            }

            if (mediaFormat == null) {
                LogUtil.i("PSR MediaAudioEncoder", "failed to get bgm audio format.");
                return;
            } else {
                int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int sampleRateInHz = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                if (channelCount == 0 || sampleRateInHz == 0) {
                    LogUtil.i("PSR MediaAudioEncoder", "failed to get bgm audio channel count or sample rate.");
                    return;
                }

                // This is written before the sample-rate check below, so the shared value changes
                // even when no music ends up loaded.
                MediaAudioEncoder.channelCount = channelCount;

                int sampleRate = 0;

                // The decode is requested at the source's sample rate, so a source that reports 0
                // or less cancels mixing.
                if (encoder.source != null && encoder.source.getSampleRate() > 0) {
                    sampleRate = encoder.source.getSampleRate();
                }

                if (sampleRate > 0) {
                    // %5d pads the rate to five characters, so 44100 gives BGM2-44100.pcm and 8000
                    // gives BGM2- 8000.pcm; the name ties a cached file to both the track and the
                    // rate.
                    String bgmAudioPcmName = String.format("BGM%d-%5d.pcm", index, sampleRate);
                    File bgmAudioFile = new File(AppContext.getAppContext().getDir("VRecorder", Context.MODE_PRIVATE), bgmAudioPcmName);

                    // Decoding is requested only when no cached file exists, and the second exists
                    // check below means the file is read only if it is present afterwards.
                    if (!bgmAudioFile.exists()) {
                        MMCodecSdk.getInstance().AudioDecode(AppContext.getAppContext().getAssets(), fileName, sampleRate);
                    }

                    FileInputStream inputStream = null;
                    try {
                        if (bgmAudioFile.exists()) {
                            // Size in whole kilobytes must lie strictly between 1000 and 10000: a
                            // 5 MB file (5120 KB) loads, while a 900 KB or 12 MB file leaves
                            // bgmLoaded false.
                            long fileSize = bgmAudioFile.length() / 1024;

                            if (fileSize > 1000L && fileSize < 10000L) {
                                inputStream = new FileInputStream(bgmAudioFile);

                                // read bytes
                                encoder.bgmLength = inputStream.available();
                                encoder.bgmData = new byte[encoder.bgmLength];
                                inputStream.read(encoder.bgmData);
                                encoder.bgmLoaded = true;
                            }
                        }
                    } catch (Exception ex) {
                        LogUtil.e("PSR MediaAudioEncoder", "audio mixer error", ex);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ex) {
                                LogUtil.e("PSR MediaAudioEncoder", "audio mixer close bgm file error.", ex);
                            }
                        }
                    }
                } else {
                    LogUtil.i("PSR MediaAudioEncoder", "failed to get recorder sample rate " + sampleRate);
                }
            }
        }
    }

    public static void mixAudioLoop(MediaAudioEncoder encoder) throws InterruptedException {
        // Reads at most 4096 bytes at a time; the direct buffer is allocated once per call and
        // reused for every read.
        final int SIZE = Math.min(encoder.source.getBufferSize(), 4096);
        final ByteBuffer buf = ByteBuffer.allocateDirect(SIZE);
        int readBytes;
        int bufferSize;

        // Runs until any inherited flag signals stop, pause or end of input, then returns to
        // AudioThread.run, which decides whether to wait or loop again.
        while (encoder.running && !encoder.stopped && !encoder.paused && !encoder.inputEnded) {
            // read audio data from the source
            buf.clear();
            readBytes = encoder.source.read(buf, SIZE);

            // A read of 0 or fewer bytes sleeps 1 ms before polling again instead of spinning.
            if (readBytes > 0) {
                // set audio data to encoder
                bufferSize = readBytes;
                // Limit and position frame exactly the bytes read; the mixing below uses absolute
                // get and put, so both stay unchanged for encode.
                buf.limit(bufferSize);
                buf.position(0);

                if (encoder.bgmLoaded) {
                    // When neither branch below matches, for example a source with more channels
                    // than the music or one that is not 16-bit, the buffer is encoded unmixed.
                    if (encoder.source.getChannelCount() == 0) {
                        // nothing to do
                    } else {
                        // 16 bits per sample give 2 bytes.
                        int bytesPerSample = encoder.source.getBitsPerSample() / 8;

                        // With the same layout on both sides, each 16-bit little-endian source
                        // sample is averaged with the next bgm sample, wrapping the offset to loop
                        // the music.
                        if (encoder.source.getChannelCount() == channelCount && bytesPerSample == 2) {
                            for (int idx = 0; idx + 1 < bufferSize; idx += 2) {
                                // With bgmLength 10, offset 8 still reads bytes 8 and 9; offset 10
                                // then fails the check and wraps to 0, and with an odd length the
                                // last byte is never used.
                                if (encoder.bgmOffset + 1 >= encoder.bgmLength) {
                                    encoder.bgmOffset = 0;
                                }
                                // Halving the sum of two 16-bit values keeps the result in short
                                // range: 30000 and 20000 give 25000.
                                putSample(buf, idx, (sample(buf.get(idx), buf.get(idx + 1))
                                        + sample(encoder.bgmData[encoder.bgmOffset], encoder.bgmData[encoder.bgmOffset + 1])) / 2);
                                encoder.bgmOffset += 2;
                            }
                        } else if (encoder.source.getChannelCount() < channelCount && bytesPerSample == 2) {
                            // src audio has fewer channels than bgm audio, both 16 bits pcm
                            for (int idx = 0; idx + 1 < bufferSize; idx += 2) {
                                // Each step consumes one bgm frame of 2 samples (4 bytes); restart
                                // at 0 when fewer than 4 bytes remain.
                                if (encoder.bgmOffset + 3 >= encoder.bgmLength) {
                                    encoder.bgmOffset = 0;
                                }

                                // The source sample counts twice against the two bgm channel
                                // samples: 10, 4 and 6 give (20+4+6)/4 = 7.
                                byte[] bgm = encoder.bgmData;
                                int o = encoder.bgmOffset;
                                putSample(buf, idx, (sample(buf.get(idx), buf.get(idx + 1)) * 2
                                        + sample(bgm[o], bgm[o + 1]) + sample(bgm[o + 2], bgm[o + 3])) / 4);
                                encoder.bgmOffset += 4;
                            }
                        }
                    }
                }

                // Each buffer with data is encoded and drained at once, stamped with the inherited
                // presentation time.
                encoder.encode(buf, bufferSize, encoder.getPresentationTimeUs());
                encoder.drain();
            } else {
                // wait briefly before reading again
                Thread.sleep(1L);
            }
        }
    }

    /**
     * A 16-bit little-endian PCM sample from its two bytes.
     */
    public static int sample(byte low, byte high) {
        // low is masked to stop sign extension while high keeps its sign, so bytes 0x00 and 0xFF
        // give -256, and 0x34 and 0x12 give 4660.
        return (short) ((low & 0xff) | (high << 8));
    }

    /**
     * Writes value little-endian at index and index+1 without moving the buffer's position; bits
     * above the low 16 are dropped.
     */
    public static void putSample(ByteBuffer buf, int index, int value) {
        buf.put(index, (byte) value);
        buf.put(index + 1, (byte) (value >> 8));
    }

    public class AudioThread extends Thread {
        public AudioThread() {
            super("GR-AudioThread");
        }

        @Override
        public void run() {
            // Raises the thread to urgent-audio priority before any music loading or encoding
            // starts.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // Music is loaded once per thread, before the first buffer is read, so each new
                // AudioThread may pick a different track.
                mixBgm(MediaAudioEncoder.this);

                if (source != null) {
                    try {
                        while (running) {
                            // check and wait if paused
                            synchronized (lock) {
                                // While paused, the thread waits on the inherited lock; an
                                // interrupt ends the loop, and after waking, continue rechecks
                                // every flag.
                                if (running && !stopped && paused) {
                                    try {
                                        lock.wait();
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                    continue;
                                }
                            }

                            // main loop
                            if (running && !stopped && !paused) {
                                try {
                                    // mixAudioLoop returns when a flag changes, and the extra
                                    // drain then collects output the encoder still holds; if the
                                    // cause was a stop, the source is stopped too.
                                    mixAudioLoop(MediaAudioEncoder.this);
                                    drain();
                                } finally {
                                    if (stopped) {
                                        source.stop();
                                    }
                                }
                            }
                        }
                    } finally {
                        // Release the source however the loop exits, including by exception.
                        source.release();
                    }
                }
            } catch (Exception ex) {
                // Any exception, including one from mixBgm or from encoding, ends the thread after
                // logging; when the failure came after mixBgm, the inner finally has already
                // released the source.
                LogUtil.e("PSR MediaAudioEncoder", "AudioThread#run", ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Set by onStart and cleared by onStop; while it is non-null, onStart starts no second thread.
     */
    public AudioThread audioThread = null;
}
