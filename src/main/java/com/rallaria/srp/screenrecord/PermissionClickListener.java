/*
 * Click handler that asks ScreenRecordAssistant for external storage write permission, passing
 * 1000 and the permission name; the ConsoleView argument is not kept.
 */
package com.rallaria.srp.screenrecord;

import android.view.View;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class PermissionClickListener implements View.OnClickListener {

    public PermissionClickListener(ConsoleView consoleView) {
    }

    @Override
    public void onClick(View v) {
        //申请SD卡写入权限
        ScreenRecordAssistant.requestSDKPermission(1000, "WRITE_EXTERNAL_STORAGE");
    }
}
