/*
 * Bridges a Unity scene and the Android host activity in both directions. Unity calls the call_...
 * methods, which log and delegate to the activity passed to setMain_activity. Native results go
 * back through UnitySendMessage to the object named by UNITY_INSTANCE_NAME, using one of the
 * static method-name strings and a string payload. One lazily created instance holds that name and
 * the activity, while static fields hold a screen ratio that arrives before any name is known. The
 * rest copies recordings into the camera folder under the next free numbered name, or adds videos
 * to the media library in one of two ways depending on the OS version.
 */
package com.Calranor.JustDanceMobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class JDMUnityInterface
{
    /**
     * Created on the first call to either GetInstance overload and reused after that.
     */
    private static JDMUnityInterface Instance;
    /**
     * Besides returning the singleton, this records the Unity object name that every
     * UnitySendMessage here targets. Each call overwrites the name, so the latest caller wins. It
     * also sends any screen ratio that call_back_set_screen_ratio had to buffer because no name
     * existed yet.
     */
    public static JDMUnityInterface GetInstance(String unity_instance_name)
    {
        if (Instance == null)
        {
            Instance = new JDMUnityInterface();
        }
        Instance.UNITY_INSTANCE_NAME = unity_instance_name;
        // The buffered ratio is sent once, and clearing the flag stops later calls from sending it
        // again. For example, w 1.5 and h 2.0 go out as "1.5|2.0".
        if (save_ratio)
        {
            Log.i("Unity", "-------------call set screen" + w_ratio + h_ratio);
            UnityPlayer.UnitySendMessage(unity_instance_name, JDM_CALL_BACK_SET_SCREEN_RATIO, w_ratio + "|" + h_ratio);
            save_ratio = false;
        }
        return Instance;
    }
    /**
     * Leaves UNITY_INSTANCE_NAME as it is, so it is still null if the overload that takes a name
     * has never run.
     */
    public static JDMUnityInterface GetInstance()
    {
        if (Instance == null)
        {
            Instance = new JDMUnityInterface();
        }
        return Instance;
    }

    /**
     * Must be called before any method that delegates to the activity, since main_activity starts
     * null and those calls would throw NullPointerException. The activity also supplies the
     * context for the media scan in MoveToGalleryTask.
     */
    public void setMain_activity(JDMUnityPlayerActivity main_activity) {
        this.main_activity = main_activity;
    }

    private JDMUnityPlayerActivity main_activity = null;
    /**
     * Set only by GetInstance(String); call_back_set_screen_ratio checks it for null to decide
     * whether to buffer.
     */
    private String UNITY_INSTANCE_NAME;

    /**
     * Each callback pairs one of these names with a string payload, because UnitySendMessage can
     * carry only strings.
     */
    static String JDM_CALL_BACK_BONE_UPDATE = "call_back_bone_update";
    static String JDM_CALL_BACK_TIME_USE = "call_back_time_use";
    static String JDM_CALL_BACK_FACE_UPDATE = "call_back_face_update";
    static String JDM_CALL_BACK_SET_SCREEN_RATIO = "call_set_screen_ratio";
    static String JDM_CALL_BACK_CAMERA_OPEN = "call_back_camera_open";
    static String JDM_CALL_BACK_RECORD_NAME = "call_back_record_name";
    static String JDM_CALL_BACK_FACe_FILE_NAME = "call_back_face_file_name";
    static String JDM_CALL_BACK_RECEIVE_WIRELESS_DISPLAY_STATE = "call_back_receive_wireless_display_state";
    static String JDM_CALL_BACK_CAMERA_TIME_STAMP = "call_back_camera_time_last_frame";
    static String JDM_CALL_BACK_WEBVIEW_ACTION = "call_back_webview_action";
    static String JDM_CALL_BACK_SAVE_TO_GALLERY = "call_back_save_to_gallery";
    static String JDM_CALL_BACK_RECEIVE_WIRELESS_DISPLAY_DEVICE_LIST = "call_back_receive_wireless_display_device_list";
    static String JDM_CALL_BACK_WIRELESS_DISPLAY_NOT_FOUND_DEVICES = "call_back_wireless_display_not_found_device";
    static String JDM_CALL_BACK_FINISH_SAVE_RECORD = "call_back_record_save_finish";
    static String JDM_CALL_BACK_FINISH_SAVE_SCREEN_SHOT = "call_back_save_screen_shot";
    static String JDM_CALL_BACK_IMAGE_PICKED = "call_back_image_picked";
    /**
     * Built once, when the class loads, from the primary external storage root, giving a path like
     * <storage>/DCIM/Camera. Both of the numbered-copy routines write here.
     */
    static String GALLERY_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera";
    public void call_back_bone_info_update(String info)
    {
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_BONE_UPDATE, info);
    }

    /**
     * The int is sent as decimal text, so 42 becomes "42".
     */
    public void call_back_time_use_update(int time_use)
    {
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_TIME_USE, String.valueOf(time_use));
    }
    public void call_back_face_point_update(String info)
    {
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_FACE_UPDATE, info);
    }

    /**
     * Static so that a ratio that arrives before any instance name survives until
     * GetInstance(String) can send it.
     */
    private static float w_ratio;
    private static float h_ratio;
    /**
     * True only while a buffered ratio is waiting to be sent.
     */
    private static boolean save_ratio = false;
    /**
     * Sends "w|h" at once if a Unity name is known, and otherwise buffers the pair. A second early
     * call overwrites both values, so only the latest pair is ever sent.
     */
    public void call_back_set_screen_ratio(float w, float h)
    {
        if (UNITY_INSTANCE_NAME == null)
        {
            save_ratio = true;
            w_ratio = w;
            h_ratio = h;
        }
        else
        {
            Log.i("Unity", "-------------call set screen" + w + h);
            UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_SET_SCREEN_RATIO, w + "|" + h);
        }
    }

    /**
     * Booleans are encoded as "1" for true and "0" for false.
     */
    public void call_back_camera_open( boolean open)
    {
        Log.i("Unity", "-------------call back open");
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_CAMERA_OPEN,  open ? "1" : "0");
    }

    public void call_set_record_name(String record_name)
    {
        Log.i("Unity", "-------------call set name" + record_name);
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_RECORD_NAME,  record_name);
    }

    /**
     * Logs the same text as call_set_record_name, but the message goes to the face-file-name
     * method.
     */
    public void call_set_face_file_name(String record_name)
    {
        Log.i("Unity", "-------------call set name" + record_name);
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_FACe_FILE_NAME,  record_name);
    }

    public void call_back_receive_wireless_display_state(String display_state)
    {
        Log.i("Unity", "-------------call back wireless display state");
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_RECEIVE_WIRELESS_DISPLAY_STATE, display_state);
    }

    /**
     * The long is sent as decimal text.
     */
    public void call_back_camera_time_stamp(long time_stamp)
    {
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_CAMERA_TIME_STAMP, String.valueOf(time_stamp));
    }
    public void call_back_webview_action(String active)
    {
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_WEBVIEW_ACTION,  active);
    }

    /**
     * From here the calls run the other way: each method logs and delegates to the activity, and
     * any result returns later through a call_back method.
     */
    public void call_open_camera(int process_index, boolean fake_camera)
    {

        Log.i("Unity", "-------------open camera");
        main_activity.Unity_Call_Open_Camera(process_index, fake_camera);
    }

    public void call_start_match()
    {

        Log.i("Unity", "-------------start match");
        main_activity.Unity_Call_Start_Match();
    }


    public void call_close_camera()
    {

        Log.i("Unity", "-------------close camera");
        main_activity.Unity_Call_Close_Camera();
    }

    public void call_start_game(int game_index)
    {

        Log.i("Unity", "-------------start game");
        main_activity.Unity_Call_Start_Game(game_index);
    }

    public void set_texture_view_visible(boolean visible)
    {
        Log.i("Unity", "-------------set view visible" + visible);
        main_activity.Unity_Call_Set_CameraView_Vis(visible);
    }

    public void call_set_debug(boolean enable, boolean verbose)
    {

        Log.i("Unity", "-------------call set debug");
        main_activity.Unity_Call_Set_Debug(enable, verbose);
    }

    public void call_get_wireless_display_state()
    {
        Log.i("Unity", "-------------call get wireless display state");
        main_activity.Unity_Call_Get_Wireless_Display_State();
    }

    public void call_start_autodance_rec(String rec_path)
    {
        Log.i("Unity", "-------------start AutoDance rec");
        main_activity.Unity_Call_Start_AutoDance_Rec(rec_path);
    }


    public void call_stop_autodance_rec()
    {
        Log.i("Unity", "-------------stop AutoDance rec");
        main_activity.Unity_Call_Stop_AutoDance_Rec();
    }

    /**
     * The array is handed to the activity as the same reference, not a copy.
     */
    public void call_setup_autodance_rec_list(String[] rec_list)
    {
        main_activity.Unity_Call_Setup_Autodance_Rec_List(rec_list);
    }

    /**
     * The only delegating call that returns a value; the activity's string goes straight back to
     * Unity.
     */
    public String call_get_safe_area()
    {

        return main_activity.Unity_Call_Get_Safe_Area();
    }


    /**
     * Returns at once while the copy runs on an AsyncTask. The outcome reaches Unity later as "1"
     * or "0" through call_back_save_to_gallery.
     */
    public void call_save_to_gallery(String rec_path)
    {

        new MoveToGalleryTask().execute(rec_path);
    }

    public void call_try_connect_wireless_display_device(String name)
    {

        main_activity.Unity_Call_Try_Connect_Wireless_Display_Device(name);
    }

    public void call_try_disconnect_wireless_display_device()
    {

        main_activity.Unity_Call_Try_Disconnect_Wireless_Display_Device();
    }

    public void call_get_wireless_display_device_list()
    {
        main_activity.Unity_Call_Get_Wireless_Display_Device_List();
    }


    public void startSaveScreenShot(String path)
    {
        main_activity.Unity_Call_Save_Screen_Shot(path);
    }

    /**
     * A non-static inner class, so it can use main_activity and write the outer save_result field.
     * doInBackground sets that flag, and onPostExecute, on the main thread, combines it with the
     * value doInBackground returns.
     */
    class MoveToGalleryTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(final String... strings)
        {
            // Reset first so that a flag left by an earlier task cannot report success for this
            // one.
            save_result = false;
            // A null or empty path, or a source that does not exist, ends the task with false, so
            // Unity receives "0".
            if (TextUtils.isEmpty(strings[0]))
            {
                Log.i("[AutoDance]", "record file path is null");
                return false;
            }

            if (!fileIsExists(strings[0]))
            {
                Log.i("[AutoDance]", "Can not get input file");
                return false;
            }


            // Tries names padded to four digits, starting at 0000. If 0000 and 0001 already exist,
            // the copy is named with 0002.
            String file_name = String.format("JustDance_%04d.jpg", 0);
            int index  = 0;
            while (fileIsExists(GALLERY_PATH + File.separator + file_name))
            {
                index++;
                file_name = String.format("JustDance_%04d.jpg", index);
            }

            Log.i("[AutoDance]", "pre save full path: " + GALLERY_PATH + File.separator + file_name);
            Log.i("[AutoDance]", "source file path: " + strings[0]);

            // Creates any missing parent folders. If the folder still cannot be made, opening the
            // output stream throws FileNotFoundException, which is caught below.
            File gallery_path = new File(GALLERY_PATH);
            if (!gallery_path.exists())
            {
                gallery_path.mkdirs();
            }
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try
            {
                fis = new FileInputStream(strings[0]);
                fos = new FileOutputStream(GALLERY_PATH + File.separator + file_name);

                int len;
                final byte[] buf = new byte[1024];

                // Copies in 1 KB chunks. read returns -1 only at end of file, and each write uses
                // the number of bytes actually read, so a short last chunk is not padded.
                while ((len = fis.read(buf)) != -1)
                {
                    fos.write(buf, 0, len);
                }
                fis.close();
                fos.flush();
                fos.close();
                // Asks the media scanner to index the copy as a JPEG so gallery apps can list it.
                // The scan finishes later on its own, and its callback only logs.
                MediaScannerConnection.scanFile(main_activity.getApplicationContext(), new String[]{GALLERY_PATH + File.separator + file_name}, new String[]{"image/jpeg"}, (path, uri) -> {
                    Log.d("SaveUtils", "saveImageToAlbum: " + path + " " + uri);
                });
                // Success means the destination file exists after the copy; the scan has no effect
                // on it. If an exception occurs above, this line is skipped and save_result stays
                // false.
                save_result = fileIsExists(GALLERY_PATH + File.separator + file_name);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                closeCopyStreams(fis, fos);
            }

            // The copy's outcome travels in save_result rather than in this value, and
            // onPostExecute needs both to be true.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aResult)
        {
            // Runs on the main thread after doInBackground returns, so it reads the save_result
            // written during the copy.
            call_back_save_to_gallery(aResult && save_result);
        }
    }

    /**
     * Shared by every MoveToGalleryTask of this instance.
     */
    boolean save_result = false;

    /**
     * Any exception, including one from a null name, is treated as "does not exist".
     */
    // Closed again here for a copy that failed partway; a second close does nothing.
    private static void closeCopyStreams(FileInputStream fis, FileOutputStream fos)
    {
        try
        {
            // A stream is null here when its constructor threw or was never reached. For example,
            // a missing source leaves both null, and a failed destination open leaves only fos
            // null.
            if (fis != null) fis.close();
            if (fos != null) fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Used both to check the source and to look for a free gallery name. A directory at the path
     * also counts as existing.
     */
    public static boolean fileIsExists(String fileName){
        try{
            File f = new File(fileName);
            if(!f.exists()){
                return false;
            }

        }catch (Exception e) {
            return false;
        }
        return true;
    }




    /**
     * Encodes the flag as "1" or "0", the same way call_back_camera_open does.
     */
    public void call_back_save_to_gallery(boolean result)
    {
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_SAVE_TO_GALLERY,  result ? "1" : "0");
    }

    /**
     * Apache Commons Lang renders a non-null array in braces, so ["A","B"] becomes "{A,B}". The
     * second argument is only the text returned for a null array, so a null list is sent as ",".
     */
    public void call_back_receive_wireless_display_device_list(String[] list)
    {
        String name_list = org.apache.commons.lang3.ArrayUtils.toString(list, ",");
        Log.i("[WirelessDisplay]", "send unity wireless display name list: " + name_list);
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_RECEIVE_WIRELESS_DISPLAY_DEVICE_LIST,  name_list);
    }

    /**
     * An empty payload, so the method name alone is the signal; the two callbacks below work the
     * same way.
     */
    public void call_back_wireless_display_not_found_device()
    {
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_WIRELESS_DISPLAY_NOT_FOUND_DEVICES,  "");
    }
    public void call_back_finish_save_record()
    {
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_FINISH_SAVE_RECORD,  "");
    }

    public void call_back_save_screen_shot()
    {

        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_FINISH_SAVE_SCREEN_SHOT,  "");
    }

    public void call_show_webview(String url, float scale)
    {
        main_activity.Unity_Call_Show_WebView(url);
    }

    public void call_set_mediapipe_frame(int frame)
    {
        main_activity.Unity_Call_Set_Mediapipe_Frame(frame);
    }

    public void call_init_flutter(String init_str)
    {
        main_activity.Unity_Call_Init_Flutter(init_str);
    }
    public void call_send_flutter_event(String event_str)
    {
        main_activity.Unity_Call_Send_Flutter_Event(event_str);
    }
    public void call_hide_webview()
    {
        main_activity.Unity_Call_Hide_WebView();
    }

    public void call_native_debug_fun()
    {

        main_activity.Unity_Call_Debug_Fun();
    }

    public void call_set_shooting_bg_path(String path)
    {
        main_activity.Unity_Call_Set_Shooting_BG_Path(path);
    }

    public void call_pause_tensor()
    {
        main_activity.Unity_Call_Pause_Tensor();
    }

    public void call_set_model_tensor(String path,int landmark_filter, int landmark_start)
    {
        main_activity.Unity_Call_Set_Model_Tensor(path, landmark_filter, landmark_start);
    }

    public void call_pause_normal_pose_class_set_model(String path,int width, int height)
    {
        main_activity.Unity_Call_Pause_Set_Normal_Model_Tensor(path, width, height);
    }

    public void call_start_normal_pose_class()
    {
        main_activity.Unity_Call_Start_Normal_Model_Tensor();
    }



    public void call_set_fake_camera_pic()
    {
        main_activity.Unity_Call_Set_Fake_Camera_Pic();
    }

    /**
     * The chosen image's path comes back later through call_back_image_picked.
     */
    public void call_open_image_picker()
    {

        Log.i("Unity", "-------------open image picker");
        main_activity.Unity_Call_Open_Image_Picker();
    }

    public void call_back_image_picked(String path)
    {
        Log.i("Unity", "-------------call back image picked: " + path);
        UnityPlayer.UnitySendMessage(UNITY_INSTANCE_NAME, JDM_CALL_BACK_IMAGE_PICKED, path);
    }

    /**
     * Does the same numbered copy as MoveToGalleryTask, but for .mp4 names and on the caller's
     * thread. It deletes the source afterwards and sends nothing to Unity; it only logs.
     */
    public void Unity_Call_Save_To_Gallery(final String rec_path)
    {
        if (TextUtils.isEmpty(rec_path))
        {
            Log.i("[AutoDance]", "record file path is null");
            return;
        }

        // The trailing separator leaves the File path unchanged. Whether mkdirs succeeded is only
        // logged, and a failure then surfaces when the output stream is opened.
        File gallery_path = new File(GALLERY_PATH + File.separator);
        if (!gallery_path.exists())
        {
            boolean created_result = gallery_path.mkdirs();
            Log.i("[AutoDance]", "try create gallery, result: "+ created_result);
        }

        String file_name = String.format("JustDance_%04d.mp4", 0);
        int index  = 0;
        while (fileIsExists(GALLERY_PATH + File.separator + file_name))
        {
            index++;
            file_name = String.format("JustDance_%04d.mp4", index);
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            fis = new FileInputStream(rec_path);
            fos = new FileOutputStream(GALLERY_PATH + File.separator + file_name);

            int len;
            final byte[] buf = new byte[1024];

            while ((len = fis.read(buf)) != -1)
            {
                fos.write(buf, 0, len);
            }
            fis.close();
            fos.flush();
            fos.close();
            // Reached only when every read and write succeeded, so a failed copy keeps the
            // original recording.
            new File(rec_path).delete();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeCopyStreams(fis, fos);
        }
        // Logged whether the copy succeeded or not.
        Log.i("[AutoDance]", "Finish Autodance Save Gallery");
    }

    /**
     * Below Android 10 (Q) the file is copied into DCIM/<package> and scanned. From Q on, a
     * MediaStore row is inserted and the file is written through the content resolver. Returns
     * false only when one of the two helpers catches an exception.
     */
    public static boolean saveVideoToAlbum(Context context, String videoFile) {
        Log.d("SaveUtils", "saveVideoToAlbum() videoFile = [" + videoFile + "]");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return saveVideoToAlbumBeforeQ(context, videoFile);
        }
        return saveVideoToAlbumAfterQ(context, videoFile);
    }




    /**
     * The order matters: insert creates the row and returns the Uri that copyFileAfterQ writes to,
     * and the update and scan broadcast come after the data is in place. Any exception along the
     * way is caught and reported as false.
     */
    private static boolean saveVideoToAlbumAfterQ(Context context, String videoPath) {
        try {
            ContentResolver resolver = context.getContentResolver();
            File videoFile = new File(videoPath);
            // One millisecond timestamp fills all three date columns.
            ContentValues values = getVideoContentValues(context, videoFile, System.currentTimeMillis());
            Uri insertUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            copyFileAfterQ(context, resolver, videoFile, insertUri);

            // Clearing the values first means the update changes only IS_PENDING and does not
            // rewrite the name, date or size columns.
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            context.getContentResolver().update(insertUri, values, null, null);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertUri));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }







    /**
     * Writes to DCIM/<package>/<source name>, creating the package folder as needed. An existing
     * file with that name is truncated and overwritten. The source file is kept on this path.
     */
    private static boolean saveVideoToAlbumBeforeQ(Context context, String videoPath) {
        File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File sourceFile = new File(videoPath);
        File copyFile = new File(dcimDirectory, context.getPackageName() + File.separator + sourceFile.getName());
        // The package folder does not exist before the first save.
        copyFile.getParentFile().mkdirs();

        FileInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new BufferedOutputStream(new FileOutputStream(copyFile));
            int bytesRead;
            byte[] buffer = new byte[1024];
            // With a non-empty buffer, read returns a positive count until end of stream and then
            // -1, so the "> 0" test stops exactly at the end.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            //发送广播，并在MediaScannerConnection.OnScanCompletedListener中返回Uri
            MediaScannerConnection.scanFile(context, new String[]{copyFile.getAbsolutePath()}, new String[]{"video/*"},
                    (path, uri) -> Log.d("SaveUtils", "saveVideoToAlbum: " + path + " " + uri));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The buffered output stream writes any remaining buffered bytes to the file when it
            // is closed here.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Does nothing unless both the device and the app's target SDK are Q or newer. Otherwise it
     * streams the whole file into the MediaStore entry and deletes the source only after
     * try-with-resources has closed the output.
     */
    private static void copyFileAfterQ(Context context, ContentResolver resolver, File sourceFile, Uri uri) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q) {
            return;
        }
        try (OutputStream os = resolver.openOutputStream(uri)) {
            Files.copy(sourceFile.toPath(), os);
        }
        sourceFile.delete();
    }

    /**
     * RELATIVE_PATH exists only on Q and newer, so it is set only there, and it puts the video
     * under DCIM/<package>, the same folder the pre-Q copy uses. SIZE is the file length in bytes,
     * which File.length reports as 0 for a missing file.
     */
    public static ContentValues getVideoContentValues(Context context, File videoFile, long time){
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + context.getPackageName());
        }
        values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, time);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, time);
        values.put(MediaStore.Video.Media.DATE_ADDED, time);
        values.put(MediaStore.Images.Media.SIZE, videoFile.length());
        return values;
    }


}
