package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.srp.screenrecord.ScreenRecordManager;

/**
 * A transparent activity without UI that runs recorder requests from its own task when the
 * activity layer is on (config 100023): codes 1 and 2 ask for the capture consent and start the
 * recording of that type, 103 stops it.
 */
public class RecordControllerActivity extends Activity {
    private static final String EXTRA_CODE = "code";

    public static void launch(int code, Context context) {
        Intent intent = new Intent(context, RecordControllerActivity.class).putExtra(EXTRA_CODE, code);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IRecorderProtocol protocol = ScreenRecordManager.protocol;
        int code = getIntent().getIntExtra(EXTRA_CODE, 0);
        if (protocol == null || savedInstanceState != null) {
            finish();
        } else if (code == 103) {
            protocol.stopRecord(14);
            finish();
        } else if (!protocol.requestScreenCapture(code, this)) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IRecorderProtocol protocol = ScreenRecordManager.protocol;
        if (protocol != null) {
            protocol.handleActivityResult(requestCode, resultCode, data);
        }
        finish();
    }
}
