/*
 * Abstract foreground service for screen recording whose subclasses do the capture work through
 * the abstract hooks. Creation reads the timeout and may post a foreground notification, and start
 * commands carrying EXTRA_RESULT_CODE go to handleStartIntent. Encoder events arrive on
 * encoderCallback and the recorder's finish on recorderCallback; both turn them into status codes
 * on the status bus and calls to the static listener. Recording state, the current recorder and
 * the listener are static, so every instance shares them, and lock guards the check that reports a
 * recorder's start only once.
 */
package com.rallaria.srp.screenrecord;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.log.LogUtil;

import org.json.JSONObject;

public abstract class RecordService extends Service {

	private static final String						TAG						= "PSR RecordService";

	public static final String						EXTRA_RESULT_CODE		= "com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE";

	/**
	 * Guards the compare-and-set of startedRecorder against the static recorder in
	 * SurfaceStateListener.ready.
	 */
	public static final Object						lock					= new Object();

	public static boolean							recording;
	public static int								elapsedSeconds;
	public static ScreenRecorder					recorder;
	public static OnRecordListener				    listener;

	public Encoder									encoder;
	/**
	 * Filled in onCreate, and by the Context constructor, from the free-record minimum duration
	 * setting, with 2000 passed as its argument.
	 */
	public int										timeout;
	public int										videoType;

	public java.util.Timer							timer					= null;

	public int										retryCount				= -1;

	/**
	 * Concrete listener that sends 1002 on start, 1001 on a stop failure, 1003 on any display or
	 * surface failure (which also stops capture) and 1004 when audio fails. The listener's first
	 * argument is 1 for start-phase events and 2 for stop-phase ones.
	 */
	public final Encoder.EncoderCallback			encoderCallback			= new SurfaceStateListener() {

																				@Override
																				public void onStartSuccess() {
																					LogUtil.i(TAG, "StartSuccess");
																					sendStatus(RecordService.this, 1002);		

																                    if(listener != null) {
                                                                                        // args is a JSON object holding the start time in
                                                                                        // epoch milliseconds, e.g. {"rts":1234}.
                                                                                        String args = "{" +
                                                                                                "\"rts\":" + System.currentTimeMillis() +
                                                                                                 "}";
                                                                                        listener.onRecord(1, 1002, args);
                                                                                            }
																				}

																				@Override
																				public void onStopFail(Encoder encoder) {
                                                                                    RecordService.sendStatus(RecordService.this, 1001);
                                                                                    LogUtil.i(TAG, "onStopFail:encoder=" + encoder);

																					if (listener != null){
                                                                                        // The listener gets -911 as the code here, while the
                                                                                        // bus gets 1001.
                                                                                        listener.onRecord(2, -911, "onStopFail");
                                                                                    }
																				}

																				@Override
																				public void onVirtualDisplayFail() {
																					LogUtil.i(TAG, "onCreateVirtualDisplayFail");
																					sendStatus(RecordService.this, 1003);
																					stopCapture(); // 创建虚拟屏失败

                                                                                    if (listener != null){
                                                                                        listener.onRecord(1, 1003, ""); // 创建虚拟屏失败
                                                                                    }

																				}

																				@Override
																				public void onWindowSurfaceFail() {
																					LogUtil.i(TAG, "onCreateWindowSurfaceFail");
																					sendStatus(RecordService.this, 1003);
																					stopCapture();

                                                                                    if (listener != null){
                                                                                        listener.onRecord(1, 1003, "");
                                                                                    }
																				}

																				@Override
																				public void onDisplayFail() {
																					LogUtil.i(TAG, "onCreateWindowSurfaceFail");
																					sendStatus(RecordService.this, 1003);
																					stopCapture();

                                                                                    if (listener != null){
                                                                                        listener.onRecord(1, 1003, "");
                                                                                    }
																				}
																				
																				@Override
																				public void onAudioRecordFail() {
																					LogUtil.i(TAG, "onAudioRecordFail");
																					// Unlike the display failures, this neither stops
																					// capture nor calls the listener.
																					sendStatus(RecordService.this, 1004);
																				}

                                                                                };

	/**
	 * Sends 2/1000 with {"type":videoType,"dest":path} once the mp4 is closed, or the stop failure
	 * when a started recording wrote nothing.
	 */
	public final ScreenRecorder.ScreenRecorderCallback	recorderCallback	= new ScreenRecorder.ScreenRecorderCallback() {
		@Override
		public void onRecordStop(String path, boolean written) {
			if (!written) {
				// A start that never succeeded was already reported as such.
				if (((SurfaceStateListener) encoderCallback).startedRecorder == recorder) {
					encoderCallback.onStopFail(encoder);
				}
				return;
			}
			// Example: videoType 2 and path a.mp4 send {"type":2,"dest":"a.mp4"}; JSONObject.quote
			// adds the quotes and escapes the path so the result stays valid JSON.
			sendStatus(RecordService.this, 1000, path);
			if (listener != null) {
				listener.onRecord(2, 1000, "{\"type\":" + videoType + ",\"dest\":" + JSONObject.quote(path) + "}");
			}
		}
	};

	/**
	 * The encoders' callback. Each "ready" event of a capture relay leads once per recording to the
	 * start success; each failure leads to the 1003 path.
	 */
	public abstract class SurfaceStateListener implements Encoder.EncoderCallback {
		public RecordService	recordService	= RecordService.this;
		public ScreenRecorder	startedRecorder;

		/**
		 * Runs the start success at most once per recorder. The first ready event for the current
		 * recorder stores it in startedRecorder; later events for that recorder, or any event with
		 * no recorder, return early. Both callbacks run outside the lock, the callback's own first
		 * and then the service's.
		 */
		private void ready() {
			synchronized (lock) {
				if (recorder == null || startedRecorder == recorder) {
					return;
				}
				startedRecorder = recorder;
			}
			onStartSuccess();
			recordService.onStartSuccess();
		}

		/**
		 * Every named failure goes to the service's abstract onDisplayFail and then to this
		 * callback's onDisplayFail, which for encoderCallback sends 1003, stops capture and tells
		 * the listener.
		 */
		private void fail(String what) {
			LogUtil.e(TAG, what);
			recordService.onDisplayFail();
			onDisplayFail();
		}

		/**
		 * The four ready events are interchangeable; whichever arrives first for the current
		 * recorder triggers the start success.
		 */
		public void onSurfaceReady() { ready(); }
		public void onCaptureStarted() { ready(); }
		@Override
		public void onCaptureReady() { ready(); }
		public void onRenderReady() { ready(); }
		public void onCreateDisplayFailed() { fail("onCreateDisplayFailed"); }
		public void onGetGameEGLSurfaceFail() { fail("onGetGameEGLSurfaceFail"); }
		public void onGetDefaultDisplay() { fail("onGetDefaultDisplay"); }
		public void onInitializeDisplayFail() { fail("onInitializeDisplayFail"); }
		public void onCreateContextFail() { fail("onCreateContextFail"); }
		public void onRenderInitFailed() { fail("onRenderInitFailed"); }
		public void onEglContextFailed() { fail("onEglContextFailed"); }
		@Override
		public void onOffscreenSurfaceError() { fail("onOffscreenSurfaceError"); }
		@Override
		public void onWindowSurfaceError() { fail("onWindowSurfaceError"); }
	}

	public RecordBinder								binder					= new RecordBinder();

	public RecordService() {
		super();
	}

	/**
	 * Logs and sets timeout as onCreate does, without calling onCreate or posting the
	 * notification.
	 */
	public RecordService(Context context) {
		LogUtil.v(TAG, "RecordService start");
		timeout = RecordSettings.INSTANCE.getFreeRecordMinDuration(2000);
	}

	public class RecordBinder extends Binder {
	}

	/**
	 * Wraps the status in a new RecordStatus event and dispatches it at NORMAL rank together with
	 * args, e.g. 1000 with the file path.
	 */
	public static void sendStatus(RecordService service, int status, Object... args) {
		StatusEvent event = new StatusEvent("RecordStatus", null);
		RecordStatusBus.dispatch(event, status, Event.EventRank.NORMAL, args);
	}

	public abstract void onVideoFrame(long time, int width, int height);

	public abstract void handleStartIntent(Intent intent);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.v(TAG, "RecordService start");
		timeout = RecordSettings.INSTANCE.getFreeRecordMinDuration(2000);
		// Goes foreground at creation when the app targets Android 9 or lower, or when the device
		// runs below Android 14. For example, target 33 on Android 14 posts nothing here, while
		// target 28 on Android 14 does.
		if(AppContext.getTargetSdkVersion() <= Build.VERSION_CODES.P || (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
			showForegroundNotification();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// true also removes the notification posted by showForegroundNotification.
		stopForeground(true);
	}

	public void logConfig(int videoBitRate, int videoWidth, int videoHeight, String fileName) {
        LogUtil.i(TAG, "bitRate:" + videoBitRate + ",videoWidth:" + videoWidth + ","
                    + "videoHeight:" + videoHeight + ",videoFilePath : " + fileName );
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only intents with EXTRA_RESULT_CODE start capture work; others just get the base
		// handling. intent must be non-null, since it is read directly.
		if (intent.hasExtra(EXTRA_RESULT_CODE)) {
			handleStartIntent(intent);
		}
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// redeliver a start.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void showForegroundNotification() {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        // A tap brings the game to the front, as its launcher icon does.
        Intent nfIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Resources aResource = getResources();
        // getIdentifier returns 0 for a missing resource, so the small icon, large icon and text
        // below are each applied only when the app defines them.
        int resourceId = aResource.getIdentifier("psr_notification_small_icon", "drawable",
                getPackageName());
        int largeId = aResource.getIdentifier("psr_notification_large_icon", "drawable",
                getPackageName());
        int contentId = aResource.getIdentifier("psr_notification_content", "string",getPackageName());

        int flag = 0;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is set
        // there; older versions get no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        // Without a launcher intent the notification has no tap action.
        builder.setContentIntent(nfIntent == null ? null : PendingIntent.getActivity(this, 0, nfIntent, flag)) // 设置PendingIntent
                .setWhen(System.currentTimeMillis()); // 设置通知的时间

        if(resourceId > 0){
            // 设置小图标
            builder.setSmallIcon(resourceId);
        }

        if(largeId > 0){
            // 设置大图标
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), largeId));
        }

        if (contentId > 0){
            // 设置内容
            builder.setContentText(aResource.getString(contentId));
        }

        // From Android 8 a notification needs a channel; creating it again with the same id on
        // later calls does not add another channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String CHANNEL_ONE_ID = "notification_id";
            String CHANNEL_ONE_NAME = "notification_name";
            builder.setChannelId(CHANNEL_ONE_ID);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
            }
        }
        Notification notification = builder.build(); //获取notification
        // Replaces any defaults with just the default sound.
        notification.defaults = Notification.DEFAULT_SOUND;
        // 110 is the fixed notification id, shared by every start of this service.
        startForeground(110, notification);
    }

	/**
	 * Called by encoderCallback after any display or surface failure.
	 */
	public abstract void stopCapture();

	public abstract void onWindowSurfaceFail();

	public abstract void onDisplayFail();

	/**
	 * Invoked from SurfaceStateListener.ready right after the callback's own onStartSuccess, once
	 * per recorder.
	 */
	public abstract void onStartSuccess();

	public abstract void startCapture();
}
