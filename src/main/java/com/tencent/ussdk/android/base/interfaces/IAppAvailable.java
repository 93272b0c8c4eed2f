package com.tencent.ussdk.android.base.interfaces;

/**
 * Whether a channel's target app is present and new enough.
 */
public interface IAppAvailable {

	boolean isApplicationInstalled();

	boolean isApplicationSupported();
}
