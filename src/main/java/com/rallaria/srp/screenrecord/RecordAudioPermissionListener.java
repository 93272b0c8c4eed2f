/*
 * Click handler that asks ScreenRecordAssistant for the RECORD_AUDIO permission under request code
 * 1001; the ConsoleView argument is ignored.
 */
package com.rallaria.srp.screenrecord;

import android.view.View;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class RecordAudioPermissionListener implements View.OnClickListener {
    public RecordAudioPermissionListener(ConsoleView consoleView) {
    }

    @Override
    public void onClick(View v) {
        ScreenRecordAssistant.requestSDKPermission(1001, "RECORD_AUDIO");
    }
}
