/*
 * Picks the video bitrate for a bitrate mode, checking stored settings before falling back to
 * fixed numbers.
 */
package com.rallaria.srp.screenrecord;

public class BitrateSettings {
	
	public static int getBitrate(int videoBitrateMode) {
		int videoBitrate;
		switch (videoBitrateMode) {
		case 1:
			// Modes 1 to 3 each pass a numbered key and their parsed setting, with its own
			// fallback, to ConfigCache.getInt; e.g. mode 2 uses key 101202 and 2500000.
			videoBitrate = ConfigCache.getInt(101201,
					ValueParser.parseOrDefault(RecordSettings.INSTANCE.getStringSetting("LowBitrate"), 1200000));
			break;

		case 2:
			videoBitrate = ConfigCache.getInt(101202,
					ValueParser.parseOrDefault(RecordSettings.INSTANCE.getStringSetting("NormalBitrate"), 2500000));
			break;

		case 3:
			videoBitrate = ConfigCache.getInt(101203,
					ValueParser.parseOrDefault(RecordSettings.INSTANCE.getStringSetting("HighestBitrate"), 4000000));
			break;

		// Any other mode, such as 0 or 4, gets 4000000 without any lookup.
		default:
			videoBitrate = 4000000;
			break;
		}
		return videoBitrate;
	}

}
