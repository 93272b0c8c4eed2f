/*
 * Bare entry Activity for TapTap callbacks that only logs its lifecycle and, when launched again
 * while alive, replaces its intent so later getIntent() calls return the newest one.
 */
package com.tencent.ussdk.android.friend.taptap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.ussdk.android.tools.log.IMLogger;

/**
 * TapTap回调入口Activity
 * 记录生命周期日志，并在收到新Intent时更新当前Intent
 */
public class TapTapEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IMLogger.d( "TapTapEntryActivity onCreate");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		IMLogger.d("onNewIntent");
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		IMLogger.d("onDestroy");
		super.onDestroy();
	}
}
