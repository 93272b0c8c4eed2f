/*
 * Maps the checked button of a log-level radio group to a number from 0 (off) to 5 (all) and
 * passes it to ScreenRecordAssistant.setLoggerLevel.
 */
package com.rallaria.srp.screenrecord;

import android.widget.RadioGroup;

import com.rallaria.pandora.srp.R;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class LogLevelListener implements RadioGroup.OnCheckedChangeListener {

	public LogLevelListener(final ConsoleView view) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int level;

		if (checkedId == R.id.log_level_off) {
			level = 0;
		} else if (checkedId == R.id.log_level_error) {
			level = 1;
		} else if (checkedId == R.id.log_level_warning) {
			level = 2;
		} else if (checkedId == R.id.log_level_info) {
			level = 3;
		} else if (checkedId == R.id.log_level_debug) {
			level = 4;
		} else if (checkedId == R.id.log_level_all) {
			level = 5;
		} else{
            // Any other id, such as -1 when the group's selection is cleared, leaves the logger
            // level unchanged.
            return;
        }

		ScreenRecordAssistant.setLoggerLevel(level);
	}
}
