package com.rallaria.srp.screenrecord;

import android.widget.RadioGroup;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

/**
 * The quality radios of the console, in the order of levels 0 to 3.
 */
public class QualityListener implements RadioGroup.OnCheckedChangeListener {

    public QualityListener(ConsoleView view) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int level = group.indexOfChild(group.findViewById(checkedId));
        if (level >= 0) {
            ScreenRecordAssistant.setVideoQuality(level);
        }
    }
}
