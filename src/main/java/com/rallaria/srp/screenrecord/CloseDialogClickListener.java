/*
 * Click handler that closes the recorder dialog through ScreenRecordAssistant; the ConsoleView
 * passed in is not kept.
 */
package com.rallaria.srp.screenrecord;

import android.view.View;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class CloseDialogClickListener implements View.OnClickListener {

    public CloseDialogClickListener(ConsoleView consoleView) {
    }

    @Override
    public void onClick(View v) {
        ScreenRecordAssistant.closeRecorderDialog();
    }
}
