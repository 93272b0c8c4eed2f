package com.rallaria.srp.screenrecord;

import android.view.View;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

/**
 * The ConsoleView argument is ignored. A click shows the recorder dialog at its last position.
 */
public class OpenWindowListener implements View.OnClickListener {

    public OpenWindowListener(ConsoleView consoleView) {
    }

    @Override
    public void onClick(View v) {
        ScreenRecordAssistant.showRecorderDialog(-1, -1);
    }
}
