/*
 * Hosts the Unity player as the app's main activity and forwards calls from Unity to a camera
 * fragment, a JDM_GamePlay manager and an optional social engine loaded by reflection. onCreate
 * builds the layout, attaches the Unity view and the camera fragment, and creates gamePlay, which
 * the Unity_Call_ methods use without null checks, so they rely on onCreate having run. Every
 * launch or new intent writes its URI to scheme_data.txt. Showing the web view swaps in the social
 * fragment, and two polling threads hide the Unity view only once the right view is on screen. The
 * showWebView flag links those threads with the pause, resume and activity-result callbacks.
 */
package com.Calranor.JustDanceMobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.Calranor.JustDanceSocial.IBasicMessageChannelDelegate;
import com.Calranor.JustDanceSocial.ISocialEngine;
import com.gaas.ingame.InGame;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class JDMUnityPlayerActivity extends UnityPlayerActivity  implements IBasicMessageChannelDelegate {

    /**
     * Created in onCreate only while still null; the camera-related Unity_Call_ methods
     * dereference it without a check.
     */
    private Camera2BasicFragment camera_fragment = null;
    /**
     * Assigned at the end of onCreate and read by onDestroy and several Unity calls, so it is null
     * until onCreate finishes.
     */
    private JDM_GamePlay gamePlay = null;
    static {
        // Runs once when the class is initialised, before any instance exists; if a library cannot
        // be found, an UnsatisfiedLinkError is thrown and the activity class cannot be used.
        System.loadLibrary("mediapipe_jni");
        System.loadLibrary("opencv_java4");
        System.loadLibrary("AkDelayWG");
    }

    /**
     * Returns null if called before onCreate has created the manager.
     */
    public final JDM_GamePlay GetGamePlayManager() {
        return gamePlay;
    }

    private String web_view_url = "";
    /**
     * True between Unity_Call_Show_WebView and Unity_Call_Hide_WebView; the lifecycle callbacks,
     * onActivityResult and both waiter threads read it to decide whether the Unity view should be
     * hidden.
     */
    private boolean showWebView = false;
    private boolean initWebView = false;
    /**
     * Holds the last poll thread so onResume can check whether one is still running before
     * starting another.
     */
    private UnityShownWaiter unityShownWaiter = null;



    /**
     * Releases game data, the social engine if one was created and InGame before the superclass's
     * own teardown runs.
     */
    @Override
    public void onDestroy() {
        gamePlay.DestroyGameData();
        if(socialEngine != null){
            socialEngine.onDestroy();
        }
        InGame.Instance.onDestroy();

        super.onDestroy();
    }


    @Override
    protected void onPause() {
        // While the web view is shown the Unity view is hidden, so it is made visible again on
        // pause; UnityShownWaiter later waits for it to be shown before hiding it again on resume.
        if(showWebView) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUnityPlayer.getView().setVisibility(View.VISIBLE);
                }
            });
            if(socialEngine != null) {
                socialEngine.onPause();
            }

        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The superclass resumes first; the isAlive check keeps at most one poll thread running
        // when resumes follow each other quickly.
        super.onResume();
        if(showWebView)
        {
            if(unityShownWaiter == null || !unityShownWaiter.isAlive())
            {
                unityShownWaiter = new UnityShownWaiter("test");
                unityShownWaiter.start();
            }
        }
    }

    /**
     * Polls on a background thread so the UI thread is not blocked while waiting, and posts its
     * view changes back with runOnUiThread.
     */
    private class UnityShownWaiter extends Thread{
        private String name;
        public UnityShownWaiter(String str){
            name = str;
        }

        @Override
        public void run() {
            // Polls every 100 ms until the Unity player is on screen. Only after that is the social
            // engine resumed and, while the web view is still shown, the view hidden. The loop has
            // no timeout.
            while(!mUnityPlayer.isShown())
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            // Views may only be touched on the UI thread; showWebView is checked again here
            // because the web view may have been hidden while polling.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(socialEngine != null) {
                        socialEngine.onResume();
                    }
                    if (showWebView) {
                        mUnityPlayer.getView().setVisibility(View.INVISIBLE);
                    }
                }
            });

        }
    }



    /**
     * Reads the internal Window styleable array by reflection, resolves it against the activity's
     * theme and calls the hidden ActivityInfo.isTranslucentOrFloating on it. Any reflection
     * failure is caught and yields false, which leaves orientation handling unchanged.
     */
    private boolean isTranslucentOrFloating() {
        boolean result = false;
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable")
                    .getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating",
                    TypedArray.class);
            m.setAccessible(true);
            result = (boolean) m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String[] getRequiredPermissions() {
        try {
            String[] requestedPermissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return ((requestedPermissions != null) && (requestedPermissions.length > 0)) ? requestedPermissions : new String[0];
        } catch (Exception e) {
            return new String[0];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Android 8.0 (API 26) rejects a fixed orientation on a translucent or floating activity,
        // so the orientation is cleared before super.onCreate runs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            fixOrientation();
        }

        super.onCreate(savedInstanceState);
        InGame.Instance.Initialize(this);
        // A launch intent is recorded with coldStart set to true, whereas onNewIntent records
        // later intents with false.
        writeSchemeDataToFile(getIntent(), true);
        ScreenRecordAssistant.initScreenRecord(this);

        // The Unity view goes into the unity FrameLayout of activity_camera, so it shares one
        // layout with the camera fragment in container and the social fragment in flutter.
        mUnityPlayer = new UnityPlayer(this);
        mUnityPlayer.requestFocus();
        setContentView(R.layout.activity_camera);
        FrameLayout unity = findViewById(R.id.unity);
        View unityPlayerView = mUnityPlayer.getView();
        unityPlayerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        unity.addView(unityPlayerView);

        if (null == camera_fragment) {
            camera_fragment = Camera2BasicFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, camera_fragment).commit();
        }

        JDMUnityInterface.GetInstance().setMain_activity(this);
        Log.i("Unity", "-------------create GamePlay");
        // Created last, after the layout, the camera fragment and the JDMUnityInterface
        // registration are in place.
        gamePlay = new JDM_GamePlay(this);
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Written before the superclass handles the intent; the file is overwritten, so it only
        // ever holds the most recent intent.
        writeSchemeDataToFile(intent, false);
        super.onNewIntent(intent);
    }

    /**
     * Builds three key=value lines: an intent without data on a cold start gives "coldStart=true",
     * a line with the current millisecond count, and "rawUri=" with nothing after it. The text is
     * written as UTF-8 to the app's internal files directory and, when available, to its external
     * files directory. Any exception is caught and printed so startup goes on; if the internal
     * write fails, the external write is skipped because both are in the same try block.
     */
    private void writeSchemeDataToFile(Intent intent, boolean isColdStart)
    {
        try
        {
            Uri data = intent.getData();
            String rawUri = data != null ? data.toString() : "";
            String contentToSave = "coldStart=" + isColdStart + "\ntimestamp=" + System.currentTimeMillis() + "\nrawUri=" + rawUri;

            Log.i("Unity", "JDM Scheme content to save:\n" + contentToSave);

            // Save to internal storage
            File internalFile = new File(this.getFilesDir(), "scheme_data.txt");
            // Append is false, so each call replaces the previous content.
            try (FileOutputStream internalOutputStream = new FileOutputStream(internalFile, false)) {
                internalOutputStream.write(contentToSave.getBytes("UTF-8"));
            }

            Log.i("Unity", "JDM Scheme save to :\n" + internalFile.toString());

            // Save to external storage (optional)
            File externalDir = this.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is not available, so the
            // external copy is skipped instead of throwing.
            if (externalDir != null)
            {
                File externalFile = new File(externalDir, "scheme_data.txt");
                // This constructor also truncates, so the external copy matches the internal one.
                try (FileOutputStream externalOutputStream = new FileOutputStream(externalFile)) {
                    externalOutputStream.write(contentToSave.getBytes("UTF-8"));

                    Log.i("Unity", "JDM Scheme save to :\n" + externalFile.toString());
                }
            }
            else
            {
                Log.i("Unity", "JDM Scheme cannot get external");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private Uri imageUri = null;


    /**
     * Stays null until Unity_Call_Init_Flutter manages to construct the engine; it remains null if
     * that class cannot be loaded.
     */
    ISocialEngine socialEngine;

    private void openImageChooserActivity() {
        try {
            String fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
            String path = Environment.getExternalStorageDirectory() + File.separator
                    + Environment.DIRECTORY_PICTURES + File.separator + fileName;
            File file = new File(path);

            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            Intent i = new Intent(Intent.ACTION_PICK, null);
            i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "select");
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
            startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);

        } catch (Exception e) {
            Log.e("ioerror", e.toString());
        }
    }

    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * onActivityResult matches this code to send picker results to onImagePickerResult.
     */
    private static final int IMAGE_PICKER_RESULT_CODE = 20000;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Every result is also passed to ScreenRecordAssistant, whatever its request code; the social
     * engine only receives results while the web view is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IMAGE_PICKER_RESULT_CODE) {
            onImagePickerResult(resultCode, data);
        }

        if(showWebView) {
            if(socialEngine != null) {
                socialEngine.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {

            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }

                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            } else {
                results = new Uri[]{imageUri};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Applies the same Android 8.0 rule as onCreate: on that version a translucent or floating
     * activity drops orientation requests, and otherwise they go to the superclass. The theme
     * check is repeated through reflection on every call.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation)
    {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            return;
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Writes to Activity's private mActivityInfo through reflection; returns false and prints the
     * stack trace if the field cannot be reached, and onCreate ignores the result.
     */
    private boolean fixOrientation()
    {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(this);
            // The activity no longer asks for a fixed orientation.
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //api
    public void Unity_Call_Open_Camera(int process_index, boolean fake_camera) {
        camera_fragment.set_game_camera_open(process_index, fake_camera);
    }

    public void Unity_Call_Setup_Autodance_Rec_List(String[] rec_list) {

    }

    public void Unity_Call_Start_Match() {
        gamePlay.OpenSongMapAndStartPlay();
    }

    public void Unity_Call_Close_Camera() {
        camera_fragment.set_game_camera_close();
    }

    /**
     * INVISIBLE hides the camera preview but keeps its space in the layout, unlike GONE.
     */
    public void Unity_Call_Set_CameraView_Vis(boolean visible) {
        if (visible) {
            camera_fragment.set_texture_view_visibility(View.VISIBLE);
        } else {
            camera_fragment.set_texture_view_visibility(View.INVISIBLE);
        }

    }

    public void Unity_Call_Start_Game(int game_index) {
        gamePlay.set_start_game(game_index);
    }

    public void Unity_Call_Start_AutoDance_Rec(String rec_path) {
        camera_fragment.start_media_record();
    }

    public void Unity_Call_Stop_AutoDance_Rec() {
        camera_fragment.finish_media_record();
    }

    public void Unity_Call_Set_Debug(boolean is_file_record, boolean is_error_record) {
        camera_fragment.Set_Enable_Draw_Sk(is_file_record);
    }

    /**
     * Both steps run on the UI thread, in this order: the flag is set on gamePlay before it is
     * asked to send the state to Unity.
     */
    public void Unity_Call_Get_Wireless_Display_State() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gamePlay.setCanSendWirelessDisplayState(true);
                gamePlay.Send_Wireless_Display_State_To_Unity();
            }
        });
    }

    /**
     * The wireless display calls are all posted to the UI thread instead of running on the thread
     * Unity calls them from.
     */
    public void Unity_Call_Get_Wireless_Display_Device_List() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gamePlay.WirelessDisplayDiscovery();
            }
        });
    }

    public void Unity_Call_Try_Connect_Wireless_Display_Device(String device_name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gamePlay.WirelessDisplayTryConnect(device_name);
            }
        });
    }

    public void Unity_Call_Try_Disconnect_Wireless_Display_Device() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gamePlay.WirelessDisplayTryDisconnect();
            }
        });
    }

    /**
     * Starts from the real display size, which includes the system bars, and on API 28 and later
     * adjusts it by the cutout's safe insets. The left inset is added to x and the bottom inset to
     * y, while the right inset is taken off the width and the top inset off the height. For
     * example, a 2400x1080 display whose only inset is a right inset of 90 returns
     * "0|0|2310|1080".
     */
    public String Unity_Call_Get_Safe_Area() {
        int safe_area_x = 0;
        int safe_area_y = 0;
        int safe_area_w = 0;
        int safe_area_h = 0;
        DisplayMetrics displayMetrics;
        // native display size
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        safe_area_w = displayMetrics.widthPixels;
        safe_area_h = displayMetrics.heightPixels;

        // DisplayCutout only exists from API 28, so older devices return the full display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && null != getWindow().getDecorView().getRootWindowInsets().getDisplayCutout()) {
            DisplayCutout displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            safe_area_x += displayCutout.getSafeInsetLeft();
            safe_area_y += displayCutout.getSafeInsetBottom();
            safe_area_w -= displayCutout.getSafeInsetRight();
            safe_area_h -= displayCutout.getSafeInsetTop();
        }
        return String.format("%d|%d|%d|%d", safe_area_x, safe_area_y, safe_area_w, safe_area_h);
    }

    /**
     * While flutter_init is true the event is posted to the UI thread and sent at once; otherwise
     * it is queued, and duplicates are dropped, so queuing "a" twice keeps one "a".
     */
    public void Unity_Call_Send_Flutter_Event(String event_param) {
        if (flutter_init) {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    socialEngine.send(event_param);
                }
            });
        }
        else
        {
            if(!delay_message.contains(event_param))
            {
                delay_message.add(event_param);
            }
        }
    }

    /**
     * Each Runnable captures its own message before the list is cleared, so clearing at the end
     * does not lose messages that are still waiting to run; they are posted in queue order.
     */
    void send_delay_flutter_message() {
        for (int i = 0; i < delay_message.size(); i++) {
            String tmp_message = delay_message.get(i);
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    socialEngine.send(tmp_message);
                }
            });
        }
        delay_message.clear();
    }

    /**
     * Runs on the UI thread and only creates the engine once. The class is loaded by name, and its
     * constructor must take a Context, a String and an IBasicMessageChannelDelegate; this activity
     * is passed as both the context and the delegate, so engine messages come back through
     * onSocialMessage. Any failure is logged and the engine stays null.
     */
    public void Unity_Call_Init_Flutter(String param) {
        JDMUnityPlayerActivity main_activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(socialEngine == null) {
                    try {
                        Class c = Class.forName("com.Calranor.JustDanceFlutter.JDFlutterEngine");
                        Constructor ctr = c.getConstructor(Context.class, String.class, IBasicMessageChannelDelegate.class);
                        socialEngine = (ISocialEngine)ctr.newInstance(main_activity, param, main_activity);
                    } catch (Exception e) {
                        Log.e("social", e.toString());
                    }
                }
            }
        });
    }

    public void Unity_Call_Show_WebView(String param) {
        // Set before the UI work is posted. onPause, onResume and SocialShownWaiter read this flag to
        // decide whether the Unity view is hidden.
        showWebView = true;
        // On the UI thread the background turns white and the engine's fragment goes into the
        // flutter container; a SocialShownWaiter, started only if none is running, hides the Unity
        // view once that fragment is visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                FrameLayout main = findViewById(R.id.main);
                main.setBackgroundColor(0xffffffff);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.flutter, socialEngine.getFragment())
                        .commit();
                if (socialShownWaiter == null || !socialShownWaiter.isAlive()) {
                    socialShownWaiter = new SocialShownWaiter("waitpause");
                    socialShownWaiter.start();
                }
            }
        });
    }

    /**
     * Callback from the social engine through the delegate interface; the URL is passed on to
     * Unity unchanged.
     */
    @Override
    public void onSocialMessage(String url) {
        JDMUnityInterface.GetInstance().call_back_webview_action(url);
    }

    public  void  Unity_Call_Hide_WebView() {
        // Cleared first, so a SocialShownWaiter still waiting will not hide the Unity view after this
        // call.
        showWebView = false;
        // Reverses Unity_Call_Show_WebView on the UI thread: black background, Unity view visible
        // again, and the social fragment removed.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                FrameLayout main = findViewById(R.id.main);
                main.setBackgroundColor(0xff000000);
                mUnityPlayer.getView().setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction()
                        .remove(socialEngine.getFragment())
                        .commit();
            }
        });
    }

    public void Unity_Call_Debug_Fun() {
        camera_fragment.CallDebugSelfiePart();
    }

    public void Unity_Call_Set_Mediapipe_Frame(int frame) {
        camera_fragment.CallSetMediaFrame(frame);
    }

    public void Unity_Call_Set_Shooting_BG_Path(String pic_path) {
        camera_fragment.CallSetShootingBGPath(pic_path);
    }

    public void Unity_Call_Save_Screen_Shot(String path) {
        camera_fragment.Save_Screen_Shot(path);
    }

    public void Unity_Call_Pause_Tensor() {
        camera_fragment.set_pose_pause();
    }

    public void Unity_Call_Set_Model_Tensor(String model_path, int landmark_filter, int landmark_start) {
        camera_fragment.call_set_model_tensor(model_path, landmark_filter, landmark_start);
    }

    public void Unity_Call_Pause_Set_Normal_Model_Tensor(String model_path, int mediapipe_graph_type, int fps) {
        camera_fragment.call_set_pause_normal_tensor(model_path, mediapipe_graph_type, fps);
    }

    public void Unity_Call_Start_Normal_Model_Tensor() {
        camera_fragment.call_set_start_normal_tensor();
    }

    public void Unity_Call_Set_Fake_Camera_Pic() {
        camera_fragment.FakeCameraPic();
    }

    /**
     * API 33 and later use the system photo picker; older versions open a document with
     * CATEGORY_OPENABLE, so the returned URI can be read as a stream. Both use the same request
     * code, so onActivityResult handles them in the same way.
     */
    public void Unity_Call_Open_Image_Picker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            startActivityForResult(intent, IMAGE_PICKER_RESULT_CODE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, IMAGE_PICKER_RESULT_CODE);
        }
    }

    /**
     * Each failure (cancel, no intent, no URI or an exception while decoding or writing) reports
     * an empty string to Unity. On success the image is decoded, written again as a JPEG at
     * quality 90 to picked_images/picked_image_ plus the current millisecond count in internal
     * storage, and its absolute path is reported.
     */
    private void onImagePickerResult(int resultCode, Intent intent) {
        if (resultCode != RESULT_OK || intent == null) {
            JDMUnityInterface.GetInstance().call_back_image_picked("");
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            JDMUnityInterface.GetInstance().call_back_image_picked("");
            return;
        }
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            String fileName = "picked_image_" + System.currentTimeMillis() + ".jpg";
            File dir = new File(getFilesDir(), "picked_images");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            // The finally block frees the bitmap's memory even if compressing or writing fails.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                bitmap.recycle();
            }
            String path = file.getAbsolutePath();
            Log.i("Unity", "Image picked, saved to: " + path);
            JDMUnityInterface.GetInstance().call_back_image_picked(path);
        } catch (Exception e) {
            Log.e("Unity", "Failed to process picked image: " + e.getMessage());
            JDMUnityInterface.GetInstance().call_back_image_picked("");
        }
    }

    /**
     * While false, Unity_Call_Send_Flutter_Event queues events instead of sending them;
     * SocialShownWaiter sets it back to true and flushes the queue.
     */
    boolean flutter_init = true;
    private SocialShownWaiter socialShownWaiter = null;
    /**
     * Queued events in order of arrival, without duplicates; cleared by
     * send_delay_flutter_message.
     */
    ArrayList<String> delay_message = new ArrayList<String>();
    /**
     * Polls every 100 ms until the social engine reports it is visible, and the loop ends at once
     * if the engine is null. It then hides the Unity view on the UI thread while the web view is
     * still shown. If events are being held back, it waits one more second before sending them.
     */
    private class SocialShownWaiter extends Thread{
        private String name;
        public SocialShownWaiter(String str){
            name = str;
        }

        @Override
        public void run() {
            while(socialEngine != null && !socialEngine.isVisible()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showWebView) {
                        mUnityPlayer.getView().setVisibility(View.INVISIBLE);
                    }
                }
            });
            if(!flutter_init)
            {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // flush messages queued before the social engine became visible
                flutter_init = true;
                send_delay_flutter_message();
            }
        }
    }

    /**
     * Permission results are also passed to ScreenRecordAssistant after the superclass has handled
     * them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScreenRecordAssistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
