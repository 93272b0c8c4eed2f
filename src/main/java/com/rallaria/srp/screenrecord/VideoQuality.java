/*
 * Computes the encoded video size for a quality level. The constructor takes the screen size or a
 * configured override, then probes the AVC encoder's size limits into minSupportWidth and
 * minSupportHeight. It then asks getQualityResolution for a size that fits those limits and, by
 * default, the screen, and rounds the result down to multiples of four. The limit fields start at
 * Integer.MAX_VALUE, so if probing fails before setting them they do not constrain the size.
 */
package com.rallaria.srp.screenrecord;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Video quality info.
 */
public class VideoQuality {
    private static final String TAG = "PSR VideoQuality";

    public int minSupportWidth = Integer.MAX_VALUE;
    public int minSupportHeight = Integer.MAX_VALUE;

    public int videoWidth;
    public int videoHeight;
    public int screenWidth;
    public int screenHeight;
    public int type;


    /**
     * Picks the configured short-side length for level (1, 2 or 3; any other value uses the 360
     * default and logs an error). It derives the long side from the screen aspect ratio, then
     * steps down one level at a time until the size fits the codec limits and, if enabled, the
     * screen.
     */
    public final Point getQualityResolution(int level) {
        final int resolution;
        switch (level) {
            case 1:
                resolution = ConfigCache.getInt(101101, 540);
                break;
            case 2:
                resolution = ConfigCache.getInt(101102, 720);
                break;
            case 3:
                resolution = ConfigCache.getInt(101103, 1080);
                break;
            default:
                resolution = ConfigCache.getInt(101100, 360);
                LogUtil.e(TAG, "Unexpected VideoQuality mType!");
                break;
        }

        // The long side is the long screen side scaled by the configured resolution over the short
        // screen side, using integer division; e.g. a 2340x1080 screen at level 2 (720) gives
        // 2340*720/1080 = 1560.
        int minWH = Math.min(screenWidth, screenHeight);
        int maxWH = Math.max(screenWidth, screenHeight);

        int width = resolution;
        int height = maxWH * width / minWH;

        // An orientation config other than 1 swaps the pair so the long side becomes the width,
        // giving 1560x720 in the example; the value 1 keeps 720x1560.
        int orientation = ConfigCache.getInt(100022, 2);
        if (orientation != 1) {
            width = height;
            height = resolution;
        }

        Point point = new Point(width, height);
        LogUtil.i(TAG, "createQuality mType:" + level + ",width:" + point.x + ",height:" +
                point.y);

        boolean limitWHinScreen = ConfigCache.getBoolean(103210, true);
        // Accepts the size when it is within the codec limits and, unless config 103210 is false,
        // within the screen. 1560x720 fits a 2340x1080 screen. On a 1080x2340 screen, 1560 > 1080
        // fails, level 1 gives 1170x540 and fails too, and level 0 uses the default 360, giving
        // 780x360, which fits.
        if (point.x <= minSupportWidth && point.y <= minSupportHeight
                && (!limitWHinScreen || (point.x <= screenWidth && point.y <= screenHeight))) {
            return point;
        } else {
            // Level 0 and below return the point without stepping further, so the recursion stops
            // at level 0 even when the size still does not fit.
            if ((level - 1) < 0) {
                LogUtil.e(TAG, "It's supposed to be landscape, but it looks like it's portrait,  " +
                        "maybe there's something wrong with the video！！！");
                return point;
            }

            return getQualityResolution(level - 1);
        }
    }

    /**
     * Detects hardware codec limits for the encoded video size.
     * Queries MediaCodecInfo on API 22 and above unless the screen max size is forced;
     * otherwise the screen dimensions are used as the limits.
     * Called in the VideoQuality constructor before quality is computed.
     *
     * @param screenWidth  The actual width of the device screen.
     * @param screenHeight The actual height of the device screen.
     */
    public final void detectCodecLimits(int screenWidth, int screenHeight) {
        boolean USE_SCREEN_MAX_SIZE = ConfigCache.getBoolean(100029, false);
        LogUtil.i(TAG, "USE_SCREEN_MAX_SIZE:" + USE_SCREEN_MAX_SIZE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && !USE_SCREEN_MAX_SIZE) {
            MediaCodec mediaCodec = null;
            try {
                // The encoder is created only to read its capabilities; the finally block releases
                // it on every path.
                mediaCodec = MediaCodec.createEncoderByType("video/avc");
                // Config 100028 (default true) picks the probe. With false, the limits come from
                // this encoder's upper supported width and height. With true, capabilities are
                // built from AVC High profile at level value 8192 and the screen size is tested
                // against them.
                boolean isSr = ConfigCache.getBoolean(100028, true);
                if (!isSr) {
                    MediaCodecInfo codecInfo = mediaCodec.getCodecInfo();
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(
                            "video/avc");
                    if (capabilities != null) {
                        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                        int maxSupportWidths = videoCapabilities.getSupportedWidths().getUpper();
                        int maxSupportHeights = videoCapabilities.getSupportedHeights().getUpper();
                        // These checks only log; the limits below are still the encoder maxima,
                        // even when they are smaller than the screen.
                        if (maxSupportHeights < screenHeight) {
                            LogUtil.e(TAG, "supportedHeights : " + maxSupportHeights + " and current " +
                                    "device height : " + screenHeight);
                        }
                        if (maxSupportWidths < screenWidth) {
                            LogUtil.e(TAG, "supportedWidths : " + maxSupportWidths +
                                    " and current device height : " + screenWidth);
                        }

                        // Keeps the smaller of the current limit and the encoder maximum; since
                        // both start at Integer.MAX_VALUE, the first probe simply takes the
                        // maximum.
                        if (minSupportWidth > maxSupportWidths) {
                            minSupportWidth = maxSupportWidths;
                        }
                        if (minSupportHeight > maxSupportHeights) {
                            minSupportHeight = maxSupportHeights;
                        }
                    }
                } else {
                    MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfo.CodecCapabilities
                            .createFromProfileLevel("video/avc",
                                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                                    8192);
                    // This branch starts with the screen size as the limit and narrows it only if
                    // the format test fails.
                    minSupportWidth = screenWidth;
                    minSupportHeight = screenHeight;
                    if (capabilities != null) {
                        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc",
                                minSupportWidth, minSupportHeight);
                        // The test format carries the bitrate for this type and the configured
                        // frame rate (default 30), so a high bitrate alone can make the screen
                        // size fail the test.
                        int maxBitrate = BitrateSettings.getBitrate(type);
                        int frameRate = ConfigCache.getInt(100025, 30);
                        mediaFormat.setInteger(MediaFormat.KEY_MAX_BIT_RATE, maxBitrate);
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                        if (!capabilities.isFormatSupported(mediaFormat)) {
                            int supportedWidth;
                            int supportedHeight;

                            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                            // Takes the tallest height supported at the screen width and scales
                            // the width by the same ratio, using integer division; e.g. a
                            // 1080x2340 screen with a 1920 height limit gives 1080*1920/2340 =
                            // 886, so the limits become 886x1920. If the width itself is
                            // unsupported the call throws, and the catch keeps the screen size as
                            // the limit.
                            supportedHeight = videoCapabilities.getSupportedHeightsFor(minSupportWidth).getUpper();
                            supportedWidth = minSupportWidth * supportedHeight / minSupportHeight;
                            minSupportHeight = supportedHeight;
                            minSupportWidth = supportedWidth;
                            mediaFormat.setInteger(MediaFormat.KEY_WIDTH, minSupportWidth);
                            mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, minSupportHeight);
                        }
                    }
                }

            } catch (Exception e) {
                LogUtil.e(TAG, "getCodecVideoCapability err: " + e);
            } finally {
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
            }
        } else {
            // Older API levels, or a forced screen max size, use the screen itself as the limit.
            minSupportWidth = screenWidth;
            minSupportHeight = screenHeight;
        }
        LogUtil.i(TAG, "mMinMaxSupportWidth = " + minSupportWidth + ", mMinMaxSupportHeight = "
                + minSupportHeight);
    }

    /**
     * create VideoQuality
     *
     * @param type quality type
     */
    public VideoQuality(int type) {
        Point screenMetrics = ResUtil.getScreenSize(AppContext.getAppContext());
        // A positive configured width and height replace the measured screen size; if either is
        // zero or negative, the measured size is kept.
        int pWidth = ConfigCache.getInt(101204, 0);
        int pHeight = ConfigCache.getInt(101205, 0);
        if (pWidth > 0 && pHeight > 0) {
            screenMetrics.x = pWidth;
            screenMetrics.y = pHeight;
            LogUtil.i(TAG, "use reset screen resolution:(" + pWidth + "," + pHeight + ")");
        }

        // The type is set first, because detectCodecLimits reads its bitrate. Limits must be set
        // before getQualityResolution, which reads them.
        this.type = type;
        detectCodecLimits(screenMetrics.x, screenMetrics.y);
        this.screenWidth = screenMetrics.x;
        this.screenHeight = screenMetrics.y;

        LogUtil.i(TAG, "mType:" + this.type + ",ScreenWidth:" + screenWidth + ",ScreenHeight:" +
                screenHeight);

        Point qualityResolution = getQualityResolution(type);
        // Shifting right and then left by two clears the low two bits, rounding down to a multiple
        // of four: 1170 becomes 1168 and 540 stays 540.
        videoWidth = qualityResolution.x >> 2 << 2;
        videoHeight = qualityResolution.y >> 2 << 2;
    }


    @Override
    public String toString() {
        return "VideoQuality{" +
                "mVideoWidth=" + videoWidth +
                ", mVideoHeight=" + videoHeight +
                ", mType=" + type +
                '}';
    }
}
