/*
 * Acts as the static bridge between a host game and the screen recorder. initScreenRecord must run
 * first: it stores the game activity, picks the recorder manager, registers lifecycle callbacks
 * and clears the listener, so setScreenRecordListener must follow every init, and it returns early
 * while no manager exists. Most entry points check PXAuthSdk.verifyAuth and mMainActivity, then
 * forward to mScreenRecordMgr or the ScreenRecordManager panels, or write a setting into
 * ConfigCache under a numeric key. Results come back through mSRListener, which updates
 * RecorderTypeMgr and may rewrite the payload before passing it on to native code, the Unity
 * player or PxNative.
 */
package com.rallaria.pandora.srp;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.PXAuthSdk;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.screenrecord.AppContext;
import com.rallaria.srp.screenrecord.ConfigCache;
import com.rallaria.srp.screenrecord.ExpandDialog;
import com.rallaria.srp.screenrecord.FallbackRecordMgr;
import com.rallaria.srp.screenrecord.FloatPanelBase;
import com.rallaria.srp.screenrecord.MovableFloatPanel;
import com.rallaria.srp.screenrecord.PermissionRequestTask;
import com.rallaria.srp.screenrecord.RecordClickListener;
import com.rallaria.srp.screenrecord.RecordMarker;
import com.rallaria.srp.screenrecord.RecordSettings;
import com.rallaria.srp.screenrecord.ResUtil;
import com.rallaria.srp.screenrecord.RuntimePermissionDialog;
import com.rallaria.srp.screenrecord.ScreenRecordManager;
import com.rallaria.srp.screenrecord.StatusCallback;
import com.rallaria.srp.screenrecord.TipUpdateTask;
import com.rallaria.srp.screenrecord.VideoInfo;
import com.rallaria.srp.screenrecord.VideoQuality;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Every member is static, so all callers share the one recorder state held in the fields below.
 */
public final class ScreenRecordAssistant {

    private static boolean mIsReadyStartRecorder = false;
    /**
     * Becomes true in onActivityResult only when the result code is RESULT_OK, and is cleared each
     * time the game activity pauses.
     */
    private static boolean mIsActivityResultReady = false;

    /**
     * Records which kind of session was last started: 1 after startRecorder, 2 after
     * showRecorderDialog, and 6 until either has run. The lifecycle callbacks branch on it to
     * decide whether to reshow the panel or stop recording.
     */
    private static int mCurType = 6;
    /**
     * The wrapping listener built by setScreenRecordListener, not the caller's own object;
     * initScreenRecord resets it to null, which is why most senders check it first.
     */
    private static OnRecordListener mSRListener = null;
    /**
     * The game activity given to initScreenRecord; null before init, and most entry points return
     * quietly while it is null.
     */
    private static Activity mMainActivity = null;

    /**
     * Set by initScreenRecord to either ScreenRecordMgr or FallbackRecordMgr and also published to
     * ScreenRecordManager.protocol; null until the first init.
     */
    public static IRecorderProtocol mScreenRecordMgr = null;
    /**
     * Set by setLifeCycleBroadcastEnable. When true, lifecycle events of the game activity are
     * reported to the listener as event 5, and onActivityStarted no longer reshows the panel.
     */
    private static boolean mIsActivityLifeCycleEnable = false;
    /**
     * Set by keepRecordDialogOnBackground. When true, onActivityStopped stops recording with
     * reason 15 whatever mCurType holds.
     */
    private static boolean mKeepRecordDialogOnActivityStopped = false;

    /**
     * Set by enableActivityLayer. When true, start and stop go through
     * RecordControllerActivity.launch with code 1 or 103 instead of calling the manager directly.
     */
    private static boolean mEnableActivityLayer = false;
    /**
     * The lifecycle callbacks of the last initScreenRecord, unregistered by the next one.
     */
    private static Application.ActivityLifecycleCallbacks mLifecycleCallbacks = null;

    private static final String TAG = "PSR ScreenRecordAssistant";

    /**
     * Target object and method for UnitySendMessage, used only when the listener was set with a
     * function pointer of -1.
     */
    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";
    /**
     * Prepended to the short names callers pass, so CAMERA is checked as
     * android.permission.CAMERA.
     */
    private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";

    /**
     * True while the game activity counts as resumed; the pause and resume handlers flip it, so
     * pauseRecord and resumeRecord alternate and neither is called twice in a row.
     */
    private static boolean isResume = true;
    private static long mLastFrameTime = 0;  // 最近一次录制帧时间

    /**
     * Device fields cached by getDeviceInfo on its first call; a null string or an mSDKInt of 0
     * means the value has not been read yet.
     */
    private static String mModelName;
    private static int mSDKInt;
    private static String mManufacture;
    private static String mBrand;

    /**
     * A function pointer of this value selects the Unity message path in
     * setScreenRecordListener(long) instead of the native callback.
     */
    private static final long INVALID_FUNCTION_POINTER = -1L;

    /**
     * Implemented in native code; receives each event together with the pointer given to
     * setScreenRecordListener(long).
     */
    public static native void nativeOnRecordResult(int eventID, int errorCode, String extraInfo, long functionPointer);

    /**
     * Can be called again with a new activity: each call creates a fresh manager, replaces the
     * lifecycle callbacks and drops the listener, so the listener must be set again afterwards.
     */
    public static void initScreenRecord(final Activity gameActivity) {
        Objects.requireNonNull(gameActivity, "gameActivity must not be NULL");
        mSRListener = null;
        mMainActivity = gameActivity;
        // The activity and its application context are shared through AppContext and ResUtil,
        // which the panel, permission and overlay code use.
        AppContext.currentActivity = gameActivity;
        ResUtil.appContext = gameActivity.getApplicationContext();

        LogUtil.i(TAG, "init screen record with v7.0.1 20260811");
        // The full ScreenRecordMgr is chosen only when config key 100021 is true (written by
        // enableHighPerformance) and the device runs above API 26; otherwise FallbackRecordMgr is
        // used. That key must therefore be set before init to take effect.
        if (ConfigCache.getBoolean(100021, false) && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            mScreenRecordMgr = new ScreenRecordMgr(gameActivity);
        } else {
            mScreenRecordMgr = new FallbackRecordMgr(gameActivity);
        }
        // An auth failure does not stop init; the rest of the setup still runs.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "init auth fail");
            if (mSRListener != null) {
                mSRListener.onRecord(6, -1000, "int auth fail");
            }
        }

        final Application application = gameActivity.getApplication();
        // Each call to initScreenRecord replaces the set of callbacks of the one before, and the
        // set reacts only to the activity it was registered with.
        application.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        // The new callbacks are kept in mLifecycleCallbacks so that the next init can remove them
        // before registering its own.
        application.registerActivityLifecycleCallbacks(mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            // In panel mode (mCurType 2) the panel is shown again with coordinates -1 and -1 when
            // the game activity starts, unless lifecycle broadcasting is on.
            public void onActivityStarted(Activity activity) {
                if (!dispatchLifecycleEvent(activity, 1, "onActivityStarted")) {
                    return;
                }

                if (mCurType == 2 && !mIsActivityLifeCycleEnable) {
                    LogUtil.e(TAG, "OnActivityStarted");
                    showRecorderDialog(-1, -1);
                }
            }

            public void onActivityResumed(Activity activity) {
                if (!dispatchLifecycleEvent(activity, 2, "onActivityResumed")) {
                    return;
                }

                // Recording is paused and resumed only when RecordSettings reports support for it;
                // otherwise the stop handler ends the session instead.
                if (RecordSettings.INSTANCE.isPauseAndRestartSupported()) {
                    // isResume is false only after a handled pause, so a resume with no pause
                    // before it is ignored.
                    if (!isResume) {
                        LogUtil.e(TAG, "onActivityResumed");
                        isResume = true;
                        mScreenRecordMgr.resumeRecord();
                        // The panel is null when no floating panel has been created, and the
                        // timing adjustment is then skipped.
                        MovableFloatPanel p = ScreenRecordManager.getInstance().panel;
                        if (p != null) {
                            RecordClickListener l = p.clickListener;
                            // pauseStartTime is -1 while no pause is being timed. On resume,
                            // recordStartTime moves forward by the paused span so elapsed time
                            // measured from it leaves out the pause. For example, paused at 10,000
                            // ms and resumed at 13,000 ms adds 3,000 to recordStartTime.
                            if (l.pauseStartTime != -1) {
                                long pausedTime = System.currentTimeMillis() - l.pauseStartTime;
                                l.recordStartTime += pausedTime;
                                l.pauseStartTime = -1;
                            }
                        }
                    }
                }
            }

            // Runs on every pause of the game activity and clears mIsActivityResultReady even when
            // pause is not supported.
            public void onActivityPaused(Activity activity) {
                if (!dispatchLifecycleEvent(activity, 3, "onActivityPaused")) {
                    return;
                }
                mIsActivityResultReady = false;
                if (RecordSettings.INSTANCE.isPauseAndRestartSupported()) {
                    // Only the first pause after a resume pauses the recorder, because isResume is
                    // cleared here.
                    if (isResume) {
                        LogUtil.e(TAG, "onActivityPaused");
                        isResume = false;
                        mScreenRecordMgr.pauseRecord();
                        MovableFloatPanel p = ScreenRecordManager.getInstance().panel;
                        if (p != null) {
                            RecordClickListener l = p.clickListener;
                            // pauseStartTime is set only when it is still -1, so the timed pause
                            // runs from the first pause until the next resume.
                            if (l.pauseStartTime == -1) {
                                l.pauseStartTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            }

            // When pause and restart are supported the session survives the stop, since
            // onActivityPaused has already paused it.
            public void onActivityStopped(Activity activity) {
                if (!dispatchLifecycleEvent(activity, 4, "onActivityStopped")) {
                    return;
                }
                if (RecordSettings.INSTANCE.isPauseAndRestartSupported()) {
                    return;
                }
                LogUtil.e(TAG, "onActivityStopped mCurType: " + mCurType);
                // Reason 15 is passed for stops coming from this handler, while the no-argument
                // stop and close methods pass 14. A recording session (type 1) or the keep flag
                // stops the recorder; a panel session (type 2) closes the panel instead.
                if (mKeepRecordDialogOnActivityStopped || mCurType == 1) {
                    stopRecorder(15);
                } else if (mCurType == 2) {
                    closeRecorderDialog(15);
                }
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }

            // Returns false for any activity other than the one given to this init, so other
            // screens of the app never reach the recorder; event ids are 1 started, 2 resumed, 3
            // paused and 4 stopped.
            private boolean dispatchLifecycleEvent(Activity activity, int eventId, String eventName) {
                if (activity != gameActivity) {
                    return false;
                }

                if (mSRListener != null && mIsActivityLifeCycleEnable) {
                    mSRListener.onRecord(5, eventId, eventName);
                }
                return true;
            }
        });

        // Makes sure the singleton exists before the manager is stored in its static protocol
        // field.
        ScreenRecordManager.getInstance();
        ScreenRecordManager.protocol = mScreenRecordMgr;
        // A file named pixrecord_debug.cfg in the GameJoyRecorder folder of the external cache
        // makes init show the console overlay. Any exception here, such as one from a null cache
        // directory, is only logged, so init still completes.
        try {
            Context context = AppContext.currentActivity;
            if (context != null) {
                String file = context.getExternalCacheDir().getAbsolutePath()
                        + File.separator + "GameJoyRecorder" + File.separator + "pixrecord_debug.cfg";
                File debugFile = new File(file);
                if (debugFile.exists()) {
                    ScreenRecordManager.getInstance().showOverlay(context);
                }
            }
        } catch (Exception e) {
            LogUtil.e("PSR SrpUIManager", "e : " + e.getMessage());
        }
    }

    /**
     * Shows the floating panel at (x, y); onActivityStarted passes -1 for both. Nothing happens
     * when auth fails, before init, or when RecorderTypeMgr.toggleVideoStart refuses the start; an
     * auth failure is reported as event 6 with code -1000.
     */
    public static void showRecorderDialog(float x, float y) {
        LogUtil.e(TAG, "ShowRecorderDialog x: " + x + " y: " + y);
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecord(6, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }
        if (RecorderTypeMgr.toggleVideoStart()) {
            if (mMainActivity == null) {
                return;
            }
            // Marks a panel session, so the lifecycle handlers reshow or close the panel rather
            // than stopping a plain recording.
            mCurType = 2;
            ScreenRecordManager.getInstance().setPanelPosition(mMainActivity, true, x, y);
        }
    }

    /**
     * Same as closeRecorderDialog(int) with reason 14.
     */
    public static void closeRecorderDialog() {
        LogUtil.e(TAG, "CloseRecorderDialog");
        if (mMainActivity == null) {
            return;
        }
        if (RecorderTypeMgr.toggleVideoEnd()) {
            // The recorder is told to stop only when ScreenRecordManager.stopRecording returns
            // true as well as the toggle.
            if (ScreenRecordManager.getInstance().stopRecording()) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.launch(103, mMainActivity);
                } else {
                    mScreenRecordMgr.stopRecord(14);
                }
            }
        }
    }

    /**
     * Non-positive factors fall back to 1 before they are stored; for example (0, 1.5) stores 1
     * under key 103211 and 1.5 under 103212. Nothing is applied to a panel here.
     */
    public static void scaleRecorderDialog(float xScale, float yScale) {
        LogUtil.e(TAG, "scaleRecorderDialog x=" + xScale + ", y=" + yScale);
        if (yScale <= 0) {
            yScale = 1;
        }
        if (xScale <= 0) {
            xScale = 1;
        }
        ConfigCache.putFloat(103211, xScale);
        ConfigCache.putFloat(103212, yScale);
    }

    /**
     * Persists the lock under key 100005, then locks each panel that exists and is visible. A
     * second call while isPositionLocked is already true changes only the stored flag.
     */
    public static void lockRecorderPosition() {
        LogUtil.e(TAG, "LockRecorderPosition");
        ConfigCache.putBoolean(100005, true);
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        if (!manager.isPositionLocked) {
            manager.isPositionLocked = true;
            MovableFloatPanel panel = manager.panel;
            if (panel != null && !panel.isHidden) {
                panel.lockPosition();
            }
            ExpandDialog floatPanel = manager.overlayPanel;
            if (floatPanel != null && !floatPanel.isHidden) {
                floatPanel.lockPosition();
            }
        }
    }

    /**
     * Unlike the lock, there is no early return: the stored flag and the manager flag are cleared
     * on every call, and only visible panels that are locked are released.
     */
    public static void unLockRecorderPosition() {
        LogUtil.e(TAG, "UnLockRecorderPosition");
        ConfigCache.putBoolean(100005, false);
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        manager.isPositionLocked = false;
        MovableFloatPanel panel = manager.panel;
        if (panel != null && !panel.isHidden && panel.positionLocked) {
            panel.positionLocked = false;
        }
        ExpandDialog floatPanel = manager.overlayPanel;
        if (floatPanel != null && !floatPanel.isHidden && floatPanel.positionLocked) {
            floatPanel.positionLocked = false;
        }
    }

    /**
     * Same as stopRecorder(int) with reason 14.
     */
    public static void stopRecorder() {
        LogUtil.e(TAG, "StopRecorder");
        if (mMainActivity == null) {
            return;
        }
        if (RecorderTypeMgr.toggleVideoEnd()) {
            if (mEnableActivityLayer) {
                RecordControllerActivity.launch(103, mMainActivity);
            } else {
                mScreenRecordMgr.stopRecord(14);
            }
        }
    }

    /**
     * Returns true when RecorderTypeMgr accepts the start and the request has been sent, not when
     * frames are being captured; the outcome arrives later through the listener. An auth failure
     * reports event 1 with code -1000 and returns false.
     */
    public static boolean startRecorder() {
        LogUtil.e(TAG, "StartRecorder");
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecord(1, -1000, "auth fail");
            }
            LogUtil.e(TAG, "auth fail");
            return false;
        }
        if (mMainActivity == null) {
            return false;
        }
        if (RecorderTypeMgr.toggleVideoStart()) {
            mCurType = 1;

            // With the activity layer the start goes through RecordControllerActivity with code 1;
            // otherwise the manager prepares its environment for type 1 directly.
            if (mEnableActivityLayer) {
                RecordControllerActivity.launch(1, mMainActivity);
            } else {
                mScreenRecordMgr.prepareRecordEnv(1);
            }
            return true;
        }
        return false;
    }

    /**
     * True when either the floating panel or the overlay panel exists and is not hidden.
     */
    public static boolean isRecorderDialogShow() {
        LogUtil.e(TAG, "IsRecorderDialogShow");
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        FloatPanelBase panel = manager.panel;
        if (panel == null || panel.isHidden) {
            FloatPanelBase floatPanel = manager.overlayPanel;
            if (floatPanel == null || floatPanel.isHidden) {
                return false;
            }
        }
        return true;
    }

    public static boolean isUIControlStatus() {
        boolean isControlUI = ScreenRecordManager.getInstance().uiVisible;
        LogUtil.e(TAG, "isUIControlStatus isControlUI = " + isControlUI);
        return isControlUI;
    }

    /**
     * For each panel that exists, sets its class's shared red-dot flag and posts message 1
     * carrying the Boolean to that panel's handler, so the view changes on the handler's thread.
     */
    public static void updateRedDot(boolean isRedDot) {
        LogUtil.e(TAG, "UpdateRedDot isRedDot: " + isRedDot);
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        MovableFloatPanel panel = manager.panel;
        if (panel != null) {
            MovableFloatPanel.showRedDot = isRedDot;
            Message message = Message.obtain();
            message.what = 1;
            message.obj = isRedDot;
            panel.handler.sendMessage(message);
        }
        ExpandDialog floatPanel = manager.overlayPanel;
        if (floatPanel != null) {
            ExpandDialog.redDotOn = isRedDot;
            Message message = Message.obtain();
            message.what = 1;
            message.obj = isRedDot;
            floatPanel.uiHandler.sendMessage(message);
        }
    }

    /**
     * Needs init for the string resource; the tip is posted to the main thread through
     * TipUpdateTask and skipped when no floating panel exists.
     */
    public static void notifySpaceNotEnough() {
        LogUtil.e(TAG, "NotifySpaceNotEnough");
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please invoke init first");
            return;
        }

        final String tips = mMainActivity.getResources().getString(R.string.psr_space_not_enough_tips);
        MovableFloatPanel p = ScreenRecordManager.getInstance().panel;
        if (p != null) {
            AppContext.runOnMainThread(new TipUpdateTask(p, tips, 3));
        }
    }


    /**
     * Closes a panel session with a given reason. Both RecorderTypeMgr.toggleVideoEnd and
     * ScreenRecordManager.stopRecording must return true before the recorder is told to stop; with
     * the activity layer the fixed code 103 is used and the reason is not passed on.
     */
    public static void closeRecorderDialog(int reason) {
        LogUtil.e(TAG, "CloseRecorderDialog");
        if (mMainActivity == null) {
            return;
        }
        if (RecorderTypeMgr.toggleVideoEnd()) {
            if (ScreenRecordManager.getInstance().stopRecording()) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.launch(103, mMainActivity);
                } else {
                    mScreenRecordMgr.stopRecord(reason);
                }
            }
        }
    }

    /**
     * Unlike closeRecorderDialog(int), it does not consult the panel manager, only
     * RecorderTypeMgr.toggleVideoEnd. With the activity layer the reason is not passed on.
     */
    public static void stopRecorder(int reason) {
        LogUtil.e(TAG, "StopRecorder, reason:" + reason);

        if (mMainActivity == null) {
            return;
        }
        if (RecorderTypeMgr.toggleVideoEnd()) {
            if (mEnableActivityLayer) {
                RecordControllerActivity.launch(103, mMainActivity);
            } else {
                mScreenRecordMgr.stopRecord(reason);
            }
        }
    }

    /**
     * Returns 0 when granted, -17 when denied or before init, and -1000 when auth fails. Below API
     * 23 permissions are granted at install time, so 0 is returned; from API 29
     * WRITE_EXTERNAL_STORAGE also counts as granted.
     */
    public static int checkSDKPermission(String permissionName) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            return -1000;
        }
        if (mMainActivity == null) {
            return -17;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if ("WRITE_EXTERNAL_STORAGE".equals(permissionName)) {
                return 0;
            }
        }
        return ResUtil.hasPermission(mMainActivity, ANDROID_PERMISSION_PREFIX + permissionName) ? 0 : -17;
    }

    public static void cleanWorkFolders(int timeout) {
        LogUtil.e(TAG, "cleanWorkFolders");
        PathUtil.cleanWorkFolders(timeout);
    }

    /**
     * The host activity must forward its results here. Before init they are dropped; otherwise the
     * RESULT_OK flag is recorded and the manager handles the request code.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mScreenRecordMgr != null) {
            mIsActivityResultReady = Activity.RESULT_OK == resultCode;
            mScreenRecordMgr.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public static void showConsole() {
        ScreenRecordManager.getInstance().showOverlay(mMainActivity);
    }


    /**
     * The host activity must forward this callback. Only the first permission and grant entry are
     * reported; empty arrays report "permission not found" as not granted. The current dialog is
     * dismissed afterwards even when it has no callback.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RuntimePermissionDialog rd = RuntimePermissionDialog.current;
        if (rd == null) {
            return;
        }

        LogUtil.w("PSR RuntimePermissionDialog", "onRequestPermissionsResult is called");
        if (rd.callback != null) {
            String permissionName = "permission not found";
            boolean isGranted = false;
            if (permissions.length > 0 && grantResults.length > 0) {
                permissionName = permissions[0];
                isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }
            rd.callback.onStatus(permissionName, isGranted);
        }
        rd.dismiss(rd.pendingRequest);
    }

    public static void onRecorderTrigger(boolean mode) {
    }

    /**
     * Runs the merge on the UI thread of the game activity; an auth failure is reported under the
     * caller's eventId with code -1000.
     */
    public static void videoMerge(int eventId, final String srcPath, final String headerVideo, final String tailImage) {
        LogUtil.e(TAG, "VideoMerge eventID: " + eventId + " srcPath: " + srcPath + " videoHeader: " + headerVideo + " imgTail: " + tailImage);
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecord(eventId, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mScreenRecordMgr.videoMergeInner(eventId, srcPath, headerVideo, tailImage);
            }
        });
    }

    /**
     * When the IsSupportGallery setting is true, srcPath is taken as a content Uri and deleted
     * through the ContentResolver; code -1 is reported only when that throws. A delete that
     * matches no row still reports 0, and with the setting false, 0 is reported without deleting
     * anything. albumName is only logged.
     */
    public static void deleteVideoByAlbum(int eventId, String albumName, String srcPath) {
        LogUtil.e(TAG, "DeleteVideoByAlbum eventID: " + eventId + " albumName: " + albumName + " srcPath: " + srcPath);
        if (mMainActivity == null) {
            return;
        }
        if (RecordSettings.INSTANCE.getBooleanSetting("IsSupportGallery", false)) {
            Context context = mMainActivity;
            int deleted;
            if (context != null) {
                try {
                    Uri uri = Uri.parse(srcPath);
                    deleted = context.getContentResolver().delete(uri, null, null);
                } catch (Exception e) {
                    LogUtil.e("PSR GalleryUtils", "deleteVideoWithUri : " + e.getMessage());
                    deleted = -1;
                }
            } else {
                deleted = -1;
            }
            if (deleted == -1) {
                if (mSRListener != null) {
                    mSRListener.onRecord(eventId, -1, "deleteVideoByAlbum");
                }
                return;
            }
        }
        if (mSRListener != null) {
            mSRListener.onRecord(eventId, 0, "deleteVideoByAlbum");
        }
    }

    /**
     * Reports code 0 or -17 with a JSON string under the caller's eventID. Below API 23 the
     * permission counts as granted at once; otherwise PermissionRequestTask asks on the main
     * thread and its callback builds the reply, for example {"permission" :"CAMERA", "isGrant":
     * false } with code -17.
     */
    public static void requestSDKPermission(int eventID, final String permission) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecord(eventID, -1000, "auth fail");
            }
            return;
        }
        // The permission name goes into the template as a JSON string, and %s becomes true or false.
        final String resultJsonTemplate = "{\"permission\" :\"" + permission + "\", \"isGrant\": %s }";
        if (mMainActivity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mSRListener.onRecord(eventID, 0, String.format(resultJsonTemplate, true));
        } else {
            StatusCallback callback = new StatusCallback() {
                @Override
                public void onStatus(String permission, boolean result) {
                    mSRListener.onRecord(eventID, result ? 0 : -17, String.format(resultJsonTemplate, result));
                }
            };
            AppContext.runOnMainThread(new PermissionRequestTask(mMainActivity, callback, ANDROID_PERMISSION_PREFIX + permission));
        }
    }

    /**
     * Hands the JSON to generateMomentVideo with event id -1; an auth failure is reported as event
     * 3. Before init the call is ignored.
     */
    public static void generateMomentsVideo(String momentsVideoJson) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecord(3, -1000, "auth fail");
            }
            return;
        }
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(-1, momentsVideoJson);
        }
    }

    /**
     * Turns a MediaStore Uri into a FileProvider Uri that the target package may read. The DATA
     * column gives the file path, FileProvider.getUriForFile wraps it under providerAuthority, and
     * the package must be among the activities that accept an ACTION_SEND for it. Success reports
     * code 0 with the new Uri string; each failure reports -20 with a short reason.
     */
    public static void convertUri(int eventId, final String mediaUri, final String providerAuthority, final String packageName) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecord(eventId, -1000, "auth fail");
            }
            return;
        }

        Context context = mMainActivity;
        Uri contentUri;
        Cursor cursor = null;
        try {
            String path = null;
            String[] projection = new String[]{MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(Uri.parse(mediaUri), projection, null, null, null);
            // A null or empty cursor ends with -20 before any FileProvider work; the finally block
            // still closes a non-null cursor.
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
                LogUtil.i(TAG, "convertUri: Get Media Path: " + path + ". from Uri: " + mediaUri);
            } else {
                LogUtil.e(TAG, "convertUri: Get Media Path from Uri:" + mediaUri + "FAIL");
                if (mSRListener != null) {
                    mSRListener.onRecord(eventId, -20, "Get Media Path from Uri FAIL");
                }
                return;
            }
            // FileProvider throws when the file lies outside the paths configured for that
            // authority; the catch turns that into code -20.
            contentUri = FileProvider.getUriForFile(context, providerAuthority, new File(path));
            LogUtil.i(TAG, "convertUri: Get FileProvider Uri " + contentUri);
        } catch (Exception e) {
            LogUtil.e(TAG, "convertUri: Convert Uri Error " + e.getMessage());
            e.printStackTrace();
            if (mSRListener != null) {
                mSRListener.onRecord(eventId, -20, "Convert Uri FAIL");
            }
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The intent is only used to ask which packages can take the shared Uri; it is not started
        // here.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfoList =
                pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Read permission is granted to the matching package alone, and only the first match
        // matters, since the method returns at once.
        for (ResolveInfo resInfo : resInfoList) {
            if (Objects.equals(resInfo.activityInfo.packageName, packageName)) {
                context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (mSRListener != null) {
                    mSRListener.onRecord(eventId, 0, contentUri.toString());
                }
                return;
            }
        }
        LogUtil.e(TAG, "convertUri: Not Supported packageName " + packageName);
        if (mSRListener != null) {
            mSRListener.onRecord(eventId, -20, "Not Supported packageName");
        }
    }

    /**
     * Posts the image merge to the UI thread; the paths and isHeader pass straight to the manager.
     */
    public static void videoMergeImage(int eventId, String srcPath, String imagePath, boolean isHeader) {
        LogUtil.e(TAG, "videoMergeImage eventID: " + eventId + " srcPath: " + srcPath + " imgTail: " + imagePath + " isHeader: " + isHeader);
        if (mMainActivity == null) {
            return;
        }
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mScreenRecordMgr.videoMergeImage(eventId, srcPath, imagePath, isHeader);
            }
        });
    }

    /**
     * Only checks the order end >= fps120 > fps60 > fps30 and logs when it fails; for example
     * 1000, 2000 and 3000 with an end of 3000 pass, while fps60 equal to fps30 is logged. Nothing
     * is stored.
     */
    public static void setAutoDetectedTimestamp(int endTimeMs, int fps30Mark, int fps60Mark, int fps120Mark) {
        if (fps30Mark >= fps60Mark || fps60Mark >= fps120Mark || fps120Mark > endTimeMs) {
            LogUtil.e(TAG, "no meet the requirement : duration >= thirdFT > secondFT > firstFT");
        }
    }

    public static void updateTexture(long textureId, long dstTextureId, long pre0Image) {
    }

    public static void updateTexture(long textureId, long dstTextureId, RecordMarker marker) {
    }

    /**
     * With pointer -1, each event is packed as JSON with eventID, errorCode and extraInfo and sent
     * by reflection to UnitySendMessage; any other value goes to nativeOnRecordResult. Exceptions,
     * such as a missing Unity player class, are only logged.
     */
    public static void setScreenRecordListener(final long functionPointer) {
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecord(int eventId, int code, String jsonResult) {
                try {
                    if (functionPointer == INVALID_FUNCTION_POINTER) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("eventID", eventId);
                        jsonObj.put("errorCode", code);
                        jsonObj.put("extraInfo", jsonResult);
                        String json = jsonObj.toString();

                        Class<?> unityPlayerCls = Class.forName("com.unity3d.player.UnityPlayer");
                        Method sendMessageMethod = unityPlayerCls.getMethod("UnitySendMessage", String.class, String.class, String.class);
                        sendMessageMethod.invoke(null, UNITY_MESSAGE_RECEIVER, UNITY_MESSAGE_RECEIVER_METHOD, json);
                    } else {
                        nativeOnRecordResult(eventId, code, jsonResult, functionPointer);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Wraps the caller's listener and installs the wrapper on the current manager. Does nothing
     * before init, and the next init drops the wrapper along with the old manager.
     */
    public static void setScreenRecordListener(final OnRecordListener listener) {
        if (mScreenRecordMgr == null) {
            return;
        }
        mSRListener = new OnRecordListener() {
            @Override
            public void onRecord(int eventId, int code, String jsonResult) {
                try {
                    LogUtil.i(TAG, "eventID : " + eventId + ", errorCode : " + code + ", extraInfo : " + jsonResult);
                    // RecorderTypeMgr is updated from every event before the caller hears of it.
                    RecorderTypeMgr.updateRecordStatus(eventId, code);

                    // Event 2 with code 1000 carries JSON holding type and dest; it is replaced by
                    // the full VideoInfo JSON for dest, built with a cover and stamped with the
                    // current time under rts.
                    if (eventId == 2 && code == 1000) {
                        JSONObject jsonObject = new JSONObject(jsonResult);
                        int type= jsonObject.getInt("type");
                        String path= jsonObject.getString("dest");
                        long renderTs =  System.currentTimeMillis();
                        VideoCutAudioInfo videoInfo = new VideoCutAudioInfo(path);
                        videoInfo.withCover = true;
                        VideoInfo finalInfo = mScreenRecordMgr.createOneVideoInfo(videoInfo);
                        finalInfo.type = type;
                        JSONObject videoInfoJson  =  finalInfo.toJson();
                        videoInfoJson.put("rts", renderTs);
                        jsonResult = videoInfoJson.toString();
                    } else if (eventId == 1 && code != 1002) {
                        mScreenRecordMgr.stopServiceIfNeed();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
                // Forwarding happens even after an exception above; in that case jsonResult is
                // still the original string.
                listener.onRecord(eventId, code, jsonResult);
            }
        };
        mScreenRecordMgr.setRecordListener(mSRListener);
    }

    /**
     * Sends every event by reflection to PxNative.pxPostMessage; failures, such as a missing
     * class, are only logged.
     */
    public static void setScreenRecordListenerForPixUI() {
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecord(int eventId, int code, String jsonResult) {
                try {
                    Class<?> pxNativeCls = Class.forName("com.pixui.PxNative");
                    Method postMessageMethod = pxNativeCls.getMethod("pxPostMessage", int.class, int.class, String.class);
                    postMessageMethod.invoke(null, eventId, code, jsonResult);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Follows the same path as generateMomentsVideo, but uses the caller's event id both for the
     * work and for the auth-failure report.
     */
    public static void clipVideo(int eventId, String jsonInput) {
        LogUtil.e(TAG, "clipVideo eventID: " + eventId + " videoEditJson: " + jsonInput);

        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecord(eventId, -1000, "auth fail");
            }
            return;
        }
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(eventId, jsonInput);
        }
    }

    public static void setScreenDrawFrameStatus(boolean isFrameReady) {
        LogUtil.i(TAG, "setScreenDrawFrameStatus " + isFrameReady);
    }

    /**
     * Defaults withCover to true.
     */
    public static void getVideoInfo(int eventId, String json) {
        LogUtil.e(TAG, "GetVideoInfo eventID: " + eventId + " videoPathJson: " + json);
        getVideoInfo(eventId, json, true);
    }

    /**
     * Asks the manager for its JSON with the flag false; generateVideoCover makes the same call
     * with true after an auth check.
     */
    public static void getVideoMd5(int eventId, String json) {
        LogUtil.e(TAG, "GetVideoMd5 eventID: " + eventId + " videoPathJson: " + json);
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generatePandoraJson(eventId, json, false);
        }
    }

    public static void generateVideoCover(int event, String json) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecord(event, -1000, "auth fail");
            }
            return;
        }
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generatePandoraJson(event, json, true);
        }
    }

    public static void getVideoInfo(int eventId, String json, boolean withCover) {
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateVideoInfoJson(eventId, json, withCover);
        }
    }

    /**
     * Opens the Uri read-only and detaches the raw descriptor, so the caller owns it and must
     * close it. Returns -1 before init or when opening fails.
     */
    public static int getFdFromUri(String contentUri) {
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please initial first");
            return -1;
        }

        Context context = mMainActivity;
        int pfd = -1;
        if (context != null) {
            try {
                Uri uri = Uri.parse(contentUri);
                ParcelFileDescriptor parcelFileDescriptor =
                        context.getContentResolver().openFileDescriptor(uri, "r");
                pfd = parcelFileDescriptor.detachFd();
                LogUtil.i("PSR GalleryUtils", "pfd : " + pfd);
            } catch (Exception e) {
                // failures are reported as -1
            }
        }
        return pfd;
    }

    /**
     * Returns the value of ResUtil.getFreeDiskSpaceMB cast to int, or 0 after reporting event 6
     * with code -1000 when auth fails.
     */
    public static int getFreeDiskSpace() {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecord(6, -1000, "auth fail");
            }
            return 0;
        }
        return (int) ResUtil.getFreeDiskSpaceMB();
    }


    public static void setUseScreenMaxSize(boolean enable) {
        LogUtil.i(TAG, "SetUseScreenMaxSize" + enable);
        ConfigCache.putBoolean(100029, enable);
    }

    /**
     * Both width and height must be positive, otherwise nothing is stored.
     */
    public static void setScreenResolution(int width, int height) {
        LogUtil.i(TAG, "SetScreenResolution width: " + width + " height: " + height);
        if (width <= 0 || height <= 0) return;
        ConfigCache.putInt(101204, width);
        ConfigCache.putInt(101205, height);
    }

    public static void setScreenSizeCheckEnabled(boolean enabled) {
        ConfigCache.putBoolean(103210, enabled);
    }

    /**
     * Accepts 25 to 120 inclusive; 24 or 121 is logged and ignored, while 60 is stored under key
     * 100025.
     */
    public static void setFrameRate(int frameRate) {
        LogUtil.i(TAG, "SetFrameRate frameRate: " + frameRate);
        if (frameRate > 120 || frameRate < 25) {
            LogUtil.e(TAG, "bitrate is must less than 120 or more than 25");
            return;
        }
        LogUtil.i(TAG, "setFrameRate frameRate:" + frameRate);
        ConfigCache.putInt(100025, frameRate);
    }

    /**
     * getVideoQuality reads this key back and takes 2 when it was never set.
     */
    public static void setVideoQuality(int qualityFlag) {
        LogUtil.e(TAG, "SetVideoQuality qualityFlag: " + qualityFlag);
        ConfigCache.putInt(100001, qualityFlag);
    }

    public static void setAutoProfileLevel(boolean enabled) {
        ConfigCache.putBoolean(100028, enabled);
    }

    /**
     * Ignored before init and while recording.
     */
    public static void setCaptureSource(int source) {
        LogUtil.i(TAG, "setCaptureSource:" + source);
        if (mScreenRecordMgr == null) {
            return;
        }
        if (!isRecording()) {
            mScreenRecordMgr.setCaptureSource(source);
        }
    }

    public static void enableVariableIsRecording(boolean enable) {
        MMCodecSdk.getInstance().EnableVariableIsRecording(enable);
    }

    public static void enableCodecHighProfile(boolean enable) {
        LogUtil.i(TAG, "EnableCodecHighProfile " + enable);
        ConfigCache.putBoolean(100024, enable);
    }

    public static void enableInGameAudio(boolean enable) {
        LogUtil.e(TAG, "EnableInGameAudio enable: " + enable);
        ConfigCache.putBoolean(100008, enable);
    }

    public static void enableMediaPermissionCache(boolean enable) {
        LogUtil.i(TAG, "EnableMediaPermissionCache " + enable);
        ConfigCache.putBoolean(100026, enable);
    }

    /**
     * Updates both the stored setting and mEnableActivityLayer, the field that the start and stop
     * methods read.
     */
    public static void enableActivityLayer(boolean enable) {
        LogUtil.i(TAG, "EnableActivityLayer:" + enable);
        ConfigCache.putBoolean(100023, enable);
        mEnableActivityLayer = enable;
    }

    public static void enableBgmMix(boolean mix) {
        ConfigCache.putBoolean(100004, mix);
    }

    public static void keepRecordDialogOnBackground(boolean keep) {
        mKeepRecordDialogOnActivityStopped = keep;
    }

    public static void enableMediaKeyProfile(boolean enable) {
        LogUtil.i(TAG, "EnableMediaKeyProfile:" + enable);
        ConfigCache.putBoolean(101300, enable);
    }

    /**
     * Applies the same level to Java logging and to the codec SDK.
     */
    public static void setLoggerLevel(int level) {
        LogUtil.setTraceLevel(level);
        MMCodecSdk.getInstance().SetLogLevel(level);
    }

    /**
     * Ignored while a recording is running.
     */
    public static void setVideoOrientation(int orientation) {
        if (!isRecording()) {
            LogUtil.i(TAG, "setVideoOrientation:" + orientation);
            ConfigCache.putInt(100022, orientation);
        }
    }

    public static void setLifeCycleBroadcastEnable(boolean enable) {
        LogUtil.i(TAG, "SetLifeCycleBroadcastEnable " + enable);
        mIsActivityLifeCycleEnable = enable;
    }

    /**
     * Input 0 stores 16 and input 1 stores 17 under key 103208; any other input leaves the stored
     * value unchanged.
     */
    public static void setCaptureTextureFormat(int format) {
        LogUtil.i(TAG, "setCaptureTextureFormat:" + format);
        switch (format) {
            case 0:
                ConfigCache.putInt(103208, 16);
                return;
            case 1:
                ConfigCache.putInt(103208, 17);
                return;
            default:
                return;
        }
    }

    public static void setCaptureTextureFlipY(boolean flipY) {
        LogUtil.i(TAG, "setCaptureTextureFlipY:" + flipY);
        ConfigCache.putBoolean(103207, flipY);
    }

    /**
     * Maps 0 to 11 and 1 to 10 under key 103202; other inputs are ignored.
     */
    public static void setGameUseRenderAPI(int type) {
        LogUtil.i(TAG, "setGameUseRenderAPI:" + type);
        switch (type) {
            case 0:
                ConfigCache.putInt(103202, 11);
                return;
            case 1:
                ConfigCache.putInt(103202, 10);
                return;
            default:
                return;
        }
    }

    /**
     * Maps 0 to 12 and 1 to 13 under key 103206; other inputs are ignored.
     */
    public static void setGameUseColorSpace(int colorSpace) {
        LogUtil.i(TAG, "setGameUseColorSpace:" + colorSpace);
        switch (colorSpace) {
            case 0:
                ConfigCache.putInt(103206, 12);
                return;
            case 1:
                ConfigCache.putInt(103206, 13);
                return;
            default:
                return;
        }
    }

    /**
     * Timestamps come from System.nanoTime, so a frame is kept once 1,000,000,000 / fps ns have
     * passed since the last kept one: 33 ms at 30 fps, the rate also taken for an fps of 0 or
     * less. A stored time of 0 means no frame has been seen yet, so the first call always keeps
     * its frame.
     */
    public static boolean isNeedToDropFrame(int fps) {
        long timeStamp = System.nanoTime();
        if (mLastFrameTime != 0) {
            long time = timeStamp - mLastFrameTime;
            // At 60 fps the threshold is 1,000,000,000 / 60 = 16,666,666 ns, so a frame 10 ms
            // after the last kept one is dropped and the stored time does not move.
            if (time < 1000L * 1000 * 1000 / (fps > 0 ? fps : 30)) {
                return true;
            }
        }
        mLastFrameTime = timeStamp;
        return false;
    }

    /**
     * The manager scans srcPath into the album; a returned Uri reports code 0 with the Uri string,
     * and a null Uri reports -911 with the path. The last argument is false here, while
     * moveImageToAlbum passes true.
     */
    public static void moveVideoToAlbum(final int eventId, String albumName, String srcPath) {
        LogUtil.e(TAG, "MoveVideoToAlbum eventID: " + eventId + " albumName: " + albumName + " srcPath: " + srcPath);
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecord(eventId, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }
        mScreenRecordMgr.scanSavedMediaFile(eventId, srcPath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (uri != null) {
                    mSRListener.onRecord(eventId, 0, uri.toString());
                } else {
                    mSRListener.onRecord(eventId, -911, path);
                }
            }
        }, false);
    }

    public static void moveImageToAlbum(final int eventId, String albumName, String srcPath) {
        LogUtil.e(TAG, "MovePictureToAlbum eventID: " + eventId + " albumName: " + albumName + " srcPath: " + srcPath);
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecord(eventId, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }
        mScreenRecordMgr.scanSavedMediaFile(eventId, srcPath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (uri != null) {
                    mSRListener.onRecord(eventId, 0, uri.toString());
                } else {
                    mSRListener.onRecord(eventId, -911, path);
                }
            }
        }, true);
    }

    /**
     * Delegates to RecorderTypeMgr, whose state the listener wrapper updates from each event.
     */
    public static boolean isRecording() {
        return RecorderTypeMgr.isRecording();
    }

    public static void setWatermark(String iconName, float xDelta, float yDelta) {
        // The icon name goes into values directly, and the offsets go through putFloat.
        ConfigCache.values.put(100018, iconName);
        ConfigCache.putFloat(100019, xDelta);
        ConfigCache.putFloat(100020, yDelta);
    }

    /**
     * The texture and its size are always stored, but the live manager is updated only while
     * recording. The log fires only when the stored id was 0, meaning this is the first texture,
     * and the new id differs from it.
     */
    public static void setCaptureTexture(long textureId, int width, int height) {
        long lastTextureId = ConfigCache.getLong(102202, 0L);
        if (lastTextureId == 0L && lastTextureId != textureId) {
            LogUtil.i(TAG, "setCaptureTexture: textureId=" + textureId + " width=" + width + " height=" + height);
        }
        ConfigCache.values.put(102202, textureId);
        ConfigCache.putInt(103204, width);
        ConfigCache.putInt(103205, height);
        if (isRecording()) {
            mScreenRecordMgr.setCaptureTexture(textureId, width, height);
        }
    }

    /**
     * Non-positive sizes are ignored; height goes to key 100017 and width to key 100016.
     */
    public static void setCoverSize(int width, int height) {
        LogUtil.e(TAG, "setCoverSize width: " + width + " height: " + height);
        if (width <= 0 || height <= 0) return;

        ConfigCache.putInt(100017, height);
        ConfigCache.putInt(100016, width);
    }

    /**
     * Clamps to the range 0.1 through 1.0, so 0.05 stores 0.1 and 1.5 stores 1.0.
     */
    public static void setCoverCompression(float ratio) {
        LogUtil.e(TAG, "setCoverCompression compression: " + ratio);
        if (ratio < 0.1f) ratio = 0.1f;
        if (ratio > 1.0f) ratio = 1.0f;
        ConfigCache.putFloat(103209, ratio);
    }

    /**
     * Accepts 10 to 4096 and stores under 101100 plus type; type 2 with 720 writes 720 to key
     * 101102.
     */
    public static void setVideoQuality(int type, int quality) {
        LogUtil.i(TAG, "SetVideoQuality type: " + type + " quality: " + quality);
        if (quality > 4096 || quality < 10) {
            LogUtil.e(TAG, "quality is must less than 4096 or more than 10");
            return;
        }
        LogUtil.i(TAG, "setVideoQuality type:" + type + ",quality:" + quality);
        ConfigCache.putInt(101100 + type, quality);
    }

    /**
     * Shares storage with setVideoQuality(type, quality), so both methods write the same key for a
     * given type.
     */
    public static void setVideoResolution(int type, int resolution) {
        LogUtil.i(TAG, "SetVideoResolution type: " + type + " resolution: " + resolution);
        setVideoQuality(type, resolution);
    }

    /**
     * Accepts 1,000,000 to 20,000,000 and stores under 101200 plus type; type 1 with 8,000,000
     * writes to key 101201.
     */
    public static void setVideoBitrate(int type, int bitrate) {
        LogUtil.i(TAG, "SetVideoBitrate type: " + type + " bitrate: " + bitrate);
        if (bitrate > 20000000 || bitrate < 1000000) {
            LogUtil.e(TAG, "bitrate is must less than 20000000 or more than 1000000");
            return;
        }
        LogUtil.i(TAG, "setVideoBitrate type:" + type + ",quality:" + bitrate);
        ConfigCache.putInt(101200 + type, bitrate);
    }

    /**
     * Does nothing before init.
     */
    public static void onPostRender() {
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.onPostRender();
        }
    }

    public static void clearAllOnPostRender() {
        LogUtil.i(TAG, "clearAllOnPostRender");
        mScreenRecordMgr.clearAllOnPostRender();
    }

    public static void setWwiseListenerStatus(boolean mute) {
        MMCodecSdk.getInstance().SetWwiseListenerStatus(mute);
    }

    public static void setShareRenderContext() {
        LogUtil.i(TAG, "setShareRenderContext");
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.setShareRenderContext();
        }
    }

    public static void setMinAvailableSpaceMB(int min) {
        LogUtil.i(TAG, "SetMinAvailableSpaceMB " + min);
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.setMinAvailableSpaceMB(min);
        }
    }

    public static void setSystemAudioEnable(boolean enable) {
        LogUtil.i(TAG, "SetSystemAudioEnable " + enable);
        ConfigCache.putBoolean(100027, enable);
    }

    /**
     * Returns 0 before init.
     */
    public static int getCaptureSource() {
        if (mScreenRecordMgr != null) {
            return mScreenRecordMgr.getCaptureSource();
        }
        return 0;
    }

    public static void setAlbumName(String albumName) {
    }

    public static String getSDKVersion() {
        String version = "7.0.1";
        LogUtil.e(TAG, "getSDKVersion:" + version);
        return version;
    }

    /**
     * Build fields are read once into the static cache and reused afterwards. The result is JSON
     * with SystemVersion, DeviceType, Manufacturer, Brand and SdkVersion, holding whatever keys
     * were added before a put that throws.
     */
    public static String getDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            if (mModelName == null) {
                mModelName = Build.MODEL;
            }
            if (mSDKInt == 0) {
                mSDKInt = Build.VERSION.SDK_INT;
            }
            if (mManufacture == null) {
                mManufacture = Build.MANUFACTURER;
            }
            if (mBrand == null) {
                mBrand = Build.BRAND;
            }
            json.put("SystemVersion", mSDKInt);
            json.put("DeviceType", mModelName);
            json.put("Manufacturer", mManufacture);
            json.put("Brand", mBrand);
            json.put("SdkVersion", "7.0.1");
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return json.toString();
    }


    /**
     * Writes the key that initScreenRecord reads to choose its manager, so it affects only inits
     * that come after it.
     */
    public static void enableHighPerformance(boolean enabled) {
        ConfigCache.putBoolean(100021, enabled);
    }

    /**
     * Builds VideoQuality from the stored flag, defaulting to 2, and returns its width and height
     * as a two-element array.
     */
    public static int[] getVideoQuality() {
        int qualityFlag = ConfigCache.getInt(100001, 2);
        VideoQuality videoQuality = new VideoQuality(qualityFlag);
        return new int[]{videoQuality.videoWidth, videoQuality.videoHeight};
    }

    public static String pxaGetSdkVersion() {
        String info = PXAuthSdk.getInstance().getSDKVersion();
        LogUtil.i(TAG, "pxaGetSdkVersion version:" + info);
        return info;
    }

    /**
     * Only the result code is logged, not the key.
     */
    public static int pxaSetSecretKey(String key) {
        int info = PXAuthSdk.getInstance().setSecretKey(key);
        LogUtil.i(TAG, "pxaSetSecretKey ret:" + info);
        return info;
    }

    public static void pxaLogout() {
        PXAuthSdk.getInstance().verifyDestroy();
    }

    /**
     * Resolves a file or content Uri to a file-system path. Returns an empty string before init,
     * and null when no branch matches or any step throws, which covers other schemes and malformed
     * document ids.
     */
    public static String getFilePathFromUri(String uri) {
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please initial first");
            return "";
        }

        Context context = mMainActivity;
        String path = null;
        try {
            Uri parsedUri = Uri.parse(uri);
            // A file Uri already holds the path.
            if (ContentResolver.SCHEME_FILE.equals(parsedUri.getScheme())) {
                path = parsedUri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(parsedUri.getScheme()) &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // 如果是 content 类型的 Uri
                Cursor cursor = context.getContentResolver().query(parsedUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (columnIndex > -1) {
                            path = cursor.getString(columnIndex);
                        }
                    }
                    cursor.close();
                }
            } else if (ContentResolver.SCHEME_CONTENT.equals(parsedUri.getScheme()) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // For external storage, document id primary:DCIM/a.mp4 splits into primary and
                // DCIM/a.mp4, giving the external storage directory plus /DCIM/a.mp4; other
                // volumes give null.
                if ("com.android.externalstorage.documents".equals(parsedUri.getAuthority())) {
                    String[] split = DocumentsContract.getDocumentId(parsedUri).split(":");
                    String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(parsedUri.getAuthority())) {
                    // A download document id must be numeric; it is appended as a row id to the
                    // public downloads Uri, and a non-numeric id throws and yields null.
                    String docId = DocumentsContract.getDocumentId(parsedUri);
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.parseLong(docId));
                    path = ResUtil.queryFilePath(context, contentUri, null, null);
                } else if ("com.android.providers.media.documents".equals(parsedUri.getAuthority())) {
                    // A media document id such as video:42 picks the video collection and queries
                    // _id=42; a type other than image, video or audio leaves the collection Uri
                    // null.
                    String[] split = DocumentsContract.getDocumentId(parsedUri).split(":");
                    String type = split[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    String seletion = "_id=?";
                    String[] selectionArgs = new String[]{split[1]};
                    path = ResUtil.queryFilePath(context, contentUri, seletion, selectionArgs);
                } else {
                    // Any other content authority is queried directly for its file path.
                    path = ResUtil.queryFilePath(context, parsedUri, null, null);
                }
            }

        } catch (Exception e) {
            // unresolvable uris yield null
        }
        return path;
    }

    /**
     * Returns JSON with the visible panel's relative position, preferring the floating panel over
     * the overlay; -1 for both coordinates means init has not run or no panel is visible.
     */
    public static String getRecorderDialogPositionPercent() {
        String result = "{\"x\":" + "-1" + ", \"y\": " + "-1" + "}";
        if (mMainActivity != null) {
            ScreenRecordManager manager = ScreenRecordManager.getInstance();
            MovableFloatPanel panel = manager.panel;
            PointF point;
            if (panel != null && !panel.isHidden) {
                point = panel.getRelativePosition();
            } else {
                ExpandDialog floatPanel = manager.overlayPanel;
                if (floatPanel != null && !floatPanel.isHidden) {
                    point = floatPanel.getRelativePosition();
                } else {
                    point = new PointF(-1.0F, -1.0F);
                }
            }
            result = "{\"x\":" + point.x + ", \"y\":" + point.y + "}";
        }
        return result;
    }
}
