/*
 * Runs front-camera frames, or looping asset pictures in fake mode, through one of three MediaPipe
 * graphs, and hands the results to the game side through JDMUnityInterface and the activity's
 * game-play manager. onViewCreated builds the EGL context and all three FrameProcessors.
 * set_game_camera_open then picks a graph through process_index and fake_camera and calls
 * startCamera. In camera mode, startCamera wires an ExternalTextureConverter to the chosen
 * processor and starts CameraX; onCameraStarted then sizes the preview and, for graph 0, prepares
 * the MediaRecorder that takes the graph's second video output. Pose landmark packets are turned
 * into wall-clock milliseconds and either go to the head PoseClassificationRunner or are sent
 * straight on as bone poses. Runners queued by call_set_model_tensor are retired through
 * runnerQueue into tobeDeleteQueue and freed once they report they can be cleaned.
 */
package com.Calranor.JustDanceMobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.mediapipe.components.CameraHelper;
import com.google.mediapipe.components.CameraXPreviewHelper;
import com.google.mediapipe.components.ExternalTextureConverter;
import com.google.mediapipe.components.FrameProcessor;
import com.google.mediapipe.components.PermissionHelper;
import com.google.mediapipe.components.PoseClassificationRunner;
import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmarkList;
import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.framework.AndroidPacketCreator;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketGetter;
import com.google.mediapipe.framework.ProtoUtil;
import com.google.mediapipe.glutil.EglManager;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the permission-result callback so results can be forwarded to PermissionHelper, which
 * set_game_camera_open consults before opening the camera.
 */
public class Camera2BasicFragment extends Fragment
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    /** Tag for the {@link Log}. */
    private static final String TAG = "JD_GAME_Camera2Basic";
    /**
     * Fragment tag under which requestCameraPermission shows the ConfirmationDialog in the child
     * fragment manager.
     */
    private static final String FRAGMENT_DIALOG = "dialog";
    /**
     * Passed to setFlipY on every processor's display output, the record output and the converter,
     * so all of them flip the same way.
     */
    private static final boolean FLIP_FRAMES_VERTICALLY = true;
    // Constants for handling the Tensor inference.
    private static final String POSE_CLASSIFY_BIANRY_GRAPH_NAME = "pose_classify.binarypb";

    /**
     * Asset names of the graphs loaded by the pose processor, the bitmap-fed test processor and
     * the shooting/record processor; the stream and side-packet names below must match what these
     * graphs declare.
     */
    private static final String POSE_BINARY_GRAPH_NAME = "pose_tracking_gpu_android.binarypb";
    private static final String POSE_TEST_BINARY_GRAPH_NAME = "pose_tracking_gpu_android_test.binarypb";
    private static final String SHOOTING_RECORD_BIANRY_GRAPH_NAME  = "shooting_record_gpu_new.binarypb";
    /**
     * Input stream of the shooting graph that receives shooting_bg_path as a string packet on
     * every frame.
     */
    private static final String INPUT_BG_IMAGE_PATH = "input_image_path";


    private static final String INPUT_VIDEO_STREAM_NAME = "input_video";
    private static final String OUTPUT_VIDEO_STREAM_NAME = "output_video";
    private static final String OUTPUT_RECORD_STREAM_NAME = "output_record";
    private static final String OUTPUT_LANDMARKS_POSE_STREAM_NAME = "pose_landmarks";

    /**
     * Side-packet name set once per processor, while the DYNAMIC_LIMIT_FRAME stream gets a
     * per-frame value from dynmaic_limit_frame_list.
     */
    private static final String FRAME_LIMIT_SIDE_PACKET_NAME = "max_frame_rate";
    private static final String MAX_IN_QUEUE_SIDE_PACKET_NAME = "max_frame_in_queue";
    private static final String DYNAMIC_LIMIT_FRAME = "dynamic_limit_frame";


    /**
     * Value given to every processor as the max_frame_rate side packet, and also the first entry
     * of dynmaic_limit_frame_list.
     */
    private static final int LIMIT_FRAME_TIME = 16393;
    private  static final int MAX_IN_QUEUE = 5;

    /**
     * Buffer count handed to each new ExternalTextureConverter.
     */
    private static final int NUM_BUFFERS = 2;
    /**
     * Request code shared by requestCameraPermission and the ConfirmationDialog's OK button.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String HANDLE_THREAD_NAME = "CameraBackground";
    /**
     * CPU image stream of the test graph; it lets FakeCameraPic push Bitmaps through onNewFrame
     * instead of GL textures.
     */
    private static final String INPUT_VIDEO_STREAM_CPU_NAME = "input_image";


    private boolean enable_draw_view = false;
    private boolean game_camera_open = false;
    /**
     * Set when the camera opens and cleared by the first output-video packet, so
     * call_back_camera_open(true) fires once per open.
     */
    private boolean need_camera_call_back = false;
    /**
     * While true, the next landmark packet decides which system clock its timestamps follow and
     * then clears this flag.
     */
    private boolean need_reset_time_type = true;
    /**
     * Selects elapsedRealtime (true) or uptimeMillis (false) as the clock that packet timestamps
     * are measured against when computing wall-clock time.
     */
    private boolean use_real_time = true;
    /**
     * Set by start_media_record and cleared on the recorder executor after stop; onPause/onResume
     * and onCameraStarted test it.
     */
    private boolean mIsRecordingVideo = false;

    private FrameProcessor processor_shooting_record;

    /**
     * Created together with mExecutorService, on the first camera open with process_index 0; every
     * start, stop and release goes through the single-thread executor, so they run in submission
     * order.
     */
    private MediaRecorder mMediaRecorder;
    private ExecutorService mExecutorService;
    /**
     * Surface of the preview SurfaceView, or null after it is destroyed; UpdatePreviewSurface
     * hands it to whichever processor is active.
     */
    private Surface currentSurface;
    /** Size of camera preview. */
    private Size mPreviewSize;

    /**
     * Runners that classify poses; handleLandmark feeds only the head, and syncRunner trims the
     * queue to two, so the older of two queued runners is the one in use.
     */
    ConcurrentLinkedQueue<PoseClassificationRunner> runnerQueue = new ConcurrentLinkedQueue<PoseClassificationRunner>();
    /**
     * Runners already closed but not yet destroyed; gcRunner cleans them once canClean allows and
     * drops them once isDestroyed is true.
     */
    ConcurrentLinkedQueue<PoseClassificationRunner> tobeDeleteQueue = new ConcurrentLinkedQueue<PoseClassificationRunner>();

    private EglManager eglManager;
    protected CameraXPreviewHelper cameraHelper;
    private ExternalTextureConverter converter;
    private FrameProcessor processor_pose;
    private FrameProcessor processor_pose_test;

    private SurfaceView previewDisplayView;
    private SurfaceTexture previewFrameTexture;
    /**
     * 0 selects the shooting/record graph; any other value selects the pose graph, or the test
     * graph when fake_camera is set.
     */
    private int process_index = 0;
    /**
     * When true, no camera or converter is opened, and frames come only from FakeCameraPic into
     * processor_pose_test.
     */
    Boolean fake_camera = false;

    /**
     * Starts empty and is read fresh for every shooting-graph frame, so CallSetShootingBGPath
     * takes effect from the next frame.
     */
    private String shooting_bg_path = "";
    /**
     * Index into dynmaic_limit_frame_list; values 0 to 3 send that entry on every pose frame, and
     * 4 or more sends nothing (4 also detaches the converter in CallSetMediaFrame).
     */
    private int dynamic_limit_frame = 0;

    int [] dynmaic_limit_frame_list = {LIMIT_FRAME_TIME, 32258, 38461, 76923};
    /**
     * blaze_lastTime holds the wall-clock time of the latest landmark packet; blaze_syncTime is
     * set by the first frame entering a graph after it was cleared, and is cleared when a landmark
     * no more than 20 ms older than it arrives.
     */
    long blaze_lastTime = 0;
    long blaze_syncTime = 0;



    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_camera2_basic, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * Treats the camera frame as portrait by swapping its sides, then scales the SurfaceView with
     * one factor so it covers the whole real display, overflowing on one axis. Example: frame
     * 640x480 and display 1080x2340 give width_resolution 480, height_resolution 640 and ratio
     * max(1080/480=2.25, 2340/640=3.65625)=3.65625, so the view becomes 1755x2340 and is wider
     * than the screen.
     */
    protected void onCameraSizeChange(Size size) {

        int width_resolution = size.getHeight();
        int height_resolution = size.getWidth();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        // getRealMetrics includes system bars, so the cover size is measured against the full
        // physical display; the activity must still be attached here.
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int displayHeight = displayMetrics.widthPixels;
        int displayWidth = displayMetrics.heightPixels;
        Log.i(TAG, "-------------create size is " +width_resolution+"x"+height_resolution +":"+displayHeight+"x"+displayWidth);

        ViewGroup.LayoutParams layoutParams = previewDisplayView.getLayoutParams();
        // Set the width and height
        float ratio = Math.max(displayHeight/ (float)width_resolution ,displayWidth/(float)height_resolution);
        // Math.ceil rounds up so the scaled view is never a pixel short of the display edge.
        int ad_width = (int) Math.ceil(width_resolution*ratio);
        int ad_height = (int) Math.ceil(height_resolution*ratio);
        layoutParams.width = ad_width;
        layoutParams.height = ad_height;

        // Set the updated LayoutParams on the SurfaceView
        previewDisplayView.setLayoutParams(layoutParams);
    }

    /**
     * Routes the current preview surface, or null, to the display output of the processor picked
     * by process_index and fake_camera; it is called on surface changes and after a processor is
     * rebuilt.
     */
    void UpdatePreviewSurface(){
        if(process_index == 0) processor_shooting_record.getVideoSurfaceOutput().setSurface(currentSurface);
        else {
            if(!fake_camera){
                processor_pose.getVideoSurfaceOutput().setSurface(currentSurface);
            }else{
                processor_pose_test.getVideoSurfaceOutput().setSurface(currentSurface);
            }
        }

    }
    /**
     * Builds processor_pose on the shared EGL context and installs its side packet, frame listener
     * and two callbacks; eglManager must already exist, which onViewCreated and
     * CallDebugSelfiePart ensure.
     */
    void initProcessPose(){
        processor_pose =
                new FrameProcessor(
                        getActivity(),
                        eglManager.getNativeContext(),
                        POSE_BINARY_GRAPH_NAME,
                        INPUT_VIDEO_STREAM_NAME,
                        OUTPUT_VIDEO_STREAM_NAME);
        processor_pose.getVideoSurfaceOutput().setFlipY(FLIP_FRAMES_VERTICALLY);
        //dymanic frame set
        AndroidPacketCreator packetCreator = processor_pose.getPacketCreator();
        Map<String, Packet> inputSidePackets = new HashMap<>();
        inputSidePackets.put(FRAME_LIMIT_SIDE_PACKET_NAME, packetCreator.createInt32(LIMIT_FRAME_TIME));
        // Side packets are set before any frame reaches the processor, since the graph needs them
        // when it starts.
        processor_pose.setInputSidePackets(inputSidePackets);

        // The first output frame after an open reports success; every output frame then trims the
        // runner queue and frees retired runners, so runner upkeep follows the frame rate of this
        // graph.
        processor_pose.addPacketCallback(
                OUTPUT_VIDEO_STREAM_NAME, packet -> {
                    if(need_camera_call_back) {
                        JDMUnityInterface.GetInstance().call_back_camera_open(true);
                        need_camera_call_back = false;
                    }
                    syncRunner();
                    gcRunner();
                });

        // Runs before each camera frame enters the graph. The frame timestamp (in microseconds,
        // hence /1000) is moved onto the wall clock by adding the offset between currentTimeMillis
        // and the chosen system clock. Example: currentTimeMillis 900000, elapsedRealtime 60000,
        // timestamp 59990000 give now = 900000 - 60000 + 59990 = 899990.
        processor_pose.setOnWillAddFrameListener(timestamp -> {
            long now;
            if(use_real_time)
                now = System.currentTimeMillis()-SystemClock.elapsedRealtime()+timestamp/1000;
            else
                now = System.currentTimeMillis()-SystemClock.uptimeMillis()+timestamp/1000;
            // Only the first frame after a landmark cleared blaze_syncTime sets it, marking how
            // far back landmarks may be dropped.
            if(blaze_syncTime == 0){
                blaze_syncTime = now;
            }


            // For indices 0 to 3, sends the selected limit as an int64 packet stamped with the
            // frame's own timestamp, so the graph pairs it with that frame.
            if(dynamic_limit_frame<dynmaic_limit_frame_list.length){
                Packet frame_limit_packet = null;
                try {
                    frame_limit_packet = processor_pose.getPacketCreator().createInt64(dynmaic_limit_frame_list[dynamic_limit_frame]);
                    processor_pose.getGraph().addPacketToInputStream(DYNAMIC_LIMIT_FRAME, frame_limit_packet, timestamp);

                } catch (RuntimeException e) {
                    Log.e(TAG, "Exception whilecall_set_model_tensor adding packet to input stream while switching effects: " + e);
                } finally {
                    // Releases the Java packet handle whether or not adding it to the graph
                    // failed.
                    if (frame_limit_packet != null) {
                        frame_limit_packet.release();
                    }
                }
            }

        });
        // Handles each landmark packet: picks the clock once per open, converts the timestamp to
        // wall-clock time, drops stale packets and passes the rest to handleLandmark.
        processor_pose.addPacketCallback(
                OUTPUT_LANDMARKS_POSE_STREAM_NAME,
                (packet) -> {
                    try {

                        NormalizedLandmarkList poseLandmarks = getPoseLandmarks(packet);
                        if (poseLandmarks == null) {
                            return;
                        }

                        if(need_reset_time_type){
                            // Picks the clock whose current millisecond value is closer to the
                            // packet timestamp. Example: timestamp 120000000 us gives 120000 ms;
                            // with elapsedRealtime 120050 and uptimeMillis 90000 the gaps are 50
                            // and 30000, so use_real_time becomes true.
                            if(Math.abs(SystemClock.elapsedRealtime()- packet.getTimestamp()/1000) < Math.abs(SystemClock.uptimeMillis()- packet.getTimestamp()/1000)){
                                use_real_time = true;
                            }else{
                                use_real_time = false;
                            }
                            need_reset_time_type = false;
                        }

                        long now;
                        if(use_real_time)
                            now = System.currentTimeMillis()-SystemClock.elapsedRealtime()+packet.getTimestamp()/1000;
                        else
                            now = System.currentTimeMillis()-SystemClock.uptimeMillis()+packet.getTimestamp()/1000;

                        // Landmarks more than 20 ms older than blaze_syncTime are dropped.
                        // Example: syncTime 5000, now 4970 < 4980 is dropped, while now 4985 is
                        // handled and clears syncTime so the next frame sets it again.
                        if(now < blaze_syncTime-20) {
                            blaze_lastTime = now;
                            return;
                        }else{
                            blaze_syncTime = 0;
                        }
                        handleLandmark(poseLandmarks,packet,now,packet.getTimestamp());
                        blaze_lastTime = now;
                    } catch (InvalidProtocolBufferException e) {
                        Log.e(TAG, "Failed to get proto.", e);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Failed to process pose landmarks.", e);
                    }
                });


    }

    /**
     * Needs mPreviewSize (set in onCameraStarted or in fake startCamera) and an activity that is a
     * JDMUnityPlayerActivity. The aspect passed is width/height (640x480 gives about 1.333), and
     * the delay passed is currentTimeMillis minus the packet's wall-clock time.
     */
    void handleLandmark(NormalizedLandmarkList poseLandmarks,Packet packet,long now,long stamp){
        JDMUnityPlayerActivity curAtivity = (JDMUnityPlayerActivity) getActivity();

        // peek, not poll: the head runner keeps receiving landmarks until dequeueRunner removes
        // it.
        PoseClassificationRunner runner = runnerQueue.peek();
        if(runner!= null)
            runner.input(packet,stamp,curAtivity.GetGamePlayManager().GetBonePose(poseLandmarks,(float)mPreviewSize.getWidth()/(float)mPreviewSize.getHeight(),System.currentTimeMillis()-now,now));
        else
            curAtivity.GetGamePlayManager().SendBonePose(poseLandmarks,(float)mPreviewSize.getWidth()/(float)mPreviewSize.getHeight(),System.currentTimeMillis()-now,now);
    }
    /**
     * Same setup as initProcessPose, but the graph takes CPU Bitmaps, and its output-video
     * callback only reports the open, so runner trimming and cleanup are not paced by frames here.
     */
    void initProcessPoseTest(){
        processor_pose_test =
                new FrameProcessor(
                        getActivity(),
                        eglManager.getNativeContext(),
                        POSE_TEST_BINARY_GRAPH_NAME,
                        INPUT_VIDEO_STREAM_NAME,
                        OUTPUT_VIDEO_STREAM_NAME);
        processor_pose_test.getVideoSurfaceOutput().setFlipY(FLIP_FRAMES_VERTICALLY);
        processor_pose_test.setVideoInputStreamCpu(INPUT_VIDEO_STREAM_CPU_NAME);

        //dymanic frame set
        AndroidPacketCreator packetCreator = processor_pose_test.getPacketCreator();
        Map<String, Packet> inputSidePackets = new HashMap<>();
        inputSidePackets.put(FRAME_LIMIT_SIDE_PACKET_NAME, packetCreator.createInt32(LIMIT_FRAME_TIME));
        processor_pose_test.setInputSidePackets(inputSidePackets);

        processor_pose_test.addPacketCallback(
                OUTPUT_VIDEO_STREAM_NAME, packet -> {
                    if(!need_camera_call_back)
                        return;
                    JDMUnityInterface.GetInstance().call_back_camera_open(true);
                    need_camera_call_back = false;
                });
        // Same timestamp conversion and per-frame limit packet as the pose processor, applied to
        // processor_pose_test.
        processor_pose_test.setOnWillAddFrameListener(timestamp -> {
            long now;
            if(use_real_time)
                now = System.currentTimeMillis()-SystemClock.elapsedRealtime()+timestamp/1000;
            else
                now = System.currentTimeMillis()-SystemClock.uptimeMillis()+timestamp/1000;
            if(blaze_syncTime == 0){
                blaze_syncTime = now;
            }

            if(dynamic_limit_frame<dynmaic_limit_frame_list.length){
                Packet frame_limit_packet = null;
                try {
                    frame_limit_packet = processor_pose_test.getPacketCreator().createInt64(dynmaic_limit_frame_list[dynamic_limit_frame]);
                    processor_pose_test.getGraph().addPacketToInputStream(DYNAMIC_LIMIT_FRAME, frame_limit_packet, timestamp);

                } catch (RuntimeException e) {
                    Log.e(TAG, "Exception whilecall_set_model_tensor adding packet to input stream while switching effects: " + e);
                } finally {
                    if (frame_limit_packet != null) {
                        frame_limit_packet.release();
                    }
                }
            }

        });
        // Same landmark handling as the pose processor, including the clock choice and the 20 ms
        // drop rule.
        processor_pose_test.addPacketCallback(
                OUTPUT_LANDMARKS_POSE_STREAM_NAME,
                (packet) -> {
                    try {
                        NormalizedLandmarkList poseLandmarks = getPoseLandmarks(packet);
                        if (poseLandmarks == null) {
                            return;
                        }

                        if(need_reset_time_type){
                            if(Math.abs(SystemClock.elapsedRealtime()- packet.getTimestamp()/1000) < Math.abs(SystemClock.uptimeMillis()- packet.getTimestamp()/1000)){
                                use_real_time = true;
                            }else{
                                use_real_time = false;
                            }
                            need_reset_time_type = false;
                        }
                        long now;
                        if(use_real_time)
                            now = System.currentTimeMillis()-SystemClock.elapsedRealtime()+packet.getTimestamp()/1000;
                        else
                            now = System.currentTimeMillis()-SystemClock.uptimeMillis()+packet.getTimestamp()/1000;

                        if(now < blaze_syncTime-20) {
                            blaze_lastTime = now;
                            return;
                        }else{
                            blaze_syncTime = 0;
                        }

                        handleLandmark(poseLandmarks,packet,now,packet.getTimestamp());
                        blaze_lastTime = now;
                    } catch (InvalidProtocolBufferException e) {
                        Log.e(TAG, "Failed to get proto.", e);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Failed to process pose landmarks.", e);
                    }
                });
    }
    /**
     * Returns null for a null or empty packet, for a failure while reading the proto bytes
     * (logged), or for a list with zero landmarks; malformed proto bytes raise
     * InvalidProtocolBufferException to the caller.
     */
    private NormalizedLandmarkList getPoseLandmarks(Packet packet)
            throws InvalidProtocolBufferException {
        if (packet == null || packet.isEmpty()) {
            return null;
        }
        NormalizedLandmarkList poseLandmarks = null;
        try {
            poseLandmarks = NormalizedLandmarkList.parseFrom(PacketGetter.getProtoBytes(packet));
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to unpack pose landmarks packet.", e);
            return null;
        }
        if (poseLandmarks == null) {
            return null;
        }
        if (poseLandmarks.getLandmarkCount() == 0) {
            return null;
        }
        return poseLandmarks;
    }
    /**
     * Builds the shooting/record processor with a display output and a second output stream whose
     * surface setupMedia later points at the MediaRecorder.
     */
    void initProcesShooting(){
        processor_shooting_record =
                new FrameProcessor(
                        getActivity(),
                        eglManager.getNativeContext(),
                        SHOOTING_RECORD_BIANRY_GRAPH_NAME,
                        INPUT_VIDEO_STREAM_NAME,
                        OUTPUT_VIDEO_STREAM_NAME);
        processor_shooting_record.getVideoSurfaceOutput().setFlipY(FLIP_FRAMES_VERTICALLY);
        processor_shooting_record.getVideoSurfaceOutputSec(OUTPUT_RECORD_STREAM_NAME).setFlipY(FLIP_FRAMES_VERTICALLY);

        //dymanic frame set
        AndroidPacketCreator packetCreator = processor_shooting_record.getPacketCreator();
        Map<String, Packet> inputSidePackets = new HashMap<>();
        inputSidePackets.put(FRAME_LIMIT_SIDE_PACKET_NAME, packetCreator.createInt32(LIMIT_FRAME_TIME));
        processor_shooting_record.setInputSidePackets(inputSidePackets);

        //add callback load bgImage
        processor_shooting_record.setOnWillAddFrameListener(timestamp -> {
            // Sends the current background path into the graph for every frame, at that frame's
            // timestamp.
            Packet bg_path_packet = null;
            try {
                bg_path_packet = processor_shooting_record.getPacketCreator().createString(shooting_bg_path);
                processor_shooting_record.getGraph().addPacketToInputStream(INPUT_BG_IMAGE_PATH, bg_path_packet, timestamp);

            } catch (RuntimeException e) {
                Log.e(TAG, "Exception while adding packet to input stream while switching effects: " + e);
            } finally {
                if (bg_path_packet != null) {
                    bg_path_packet.release();
                }
            }
        });

        // Its only job is the once-per-open camera-open report; this graph produces no landmarks.
        processor_shooting_record.addPacketCallback(
                OUTPUT_VIDEO_STREAM_NAME, packet -> {
                    if(!need_camera_call_back)
                        return;
                    JDMUnityInterface.GetInstance().call_back_camera_open(true);
                    need_camera_call_back = false;
                });
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The preview stays hidden until set_texture_view_visibility shows it.
        previewDisplayView = view.findViewById(R.id.media_view);
        previewDisplayView.setVisibility(View.GONE);
        previewDisplayView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Whichever processor is active gets the surface as soon as it exists, and loses
                // it on destroy, so no processor draws to a dead surface.
                currentSurface = holder.getSurface();
                UpdatePreviewSurface();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                currentSurface = null;
                UpdatePreviewSurface();
            }
        });

        game_camera_open = false;
        need_camera_call_back = false;
        // Graphs are loaded from assets, so the native asset manager must be set up before any
        // FrameProcessor is built.
        AndroidAssetUtil.initializeNativeAssetManager(getActivity());
        // The null argument gives a new EGL context with no parent; the converter and all three
        // processors share it.
        eglManager = new EglManager(null);

        // Registers the Java class under the proto type name before any landmark packet is read.
        ProtoUtil.registerTypeName(NormalizedLandmarkList.class, "mediapipe.NormalizedLandmarkList");

        initProcessPose();

        // Only the pose processor is preheated here; the other two start on their first frame.
        processor_pose.preheat();

        initProcessPoseTest();
        initProcesShooting();

    }


    @Override
    public void onResume() {
        super.onResume();
        // Resumes the recording that onPause paused, only when a camera session is open and
        // recording.
        if(game_camera_open && mIsRecordingVideo) mMediaRecorder.resume();

    }

    @Override
    public void onPause() {
        super.onPause();

        if(game_camera_open && mIsRecordingVideo) mMediaRecorder.pause();

    }

    /**
     * Rebuilds the active pose processor. Frames are cut off from the converter and the display
     * surface is detached before closing, so nothing reaches a closed processor; the new one then
     * gets the surface and the converter again.
     */
    public void CallDebugSelfiePart(){

        if(!fake_camera){
            converter.setConsumer(null);
            processor_pose.getVideoSurfaceOutput().setSurface(null);
            //NOTE : need to reset the player
            processor_pose.close();
            processor_pose = null;

            initProcessPose();
            UpdatePreviewSurface();

            converter.setConsumer(processor_pose);
        }else{
            // Fake mode feeds pictures straight to the test graph and has no converter.
            if (converter != null) converter.setConsumer(null);
            processor_pose_test.close();
            processor_pose_test = null;

            initProcessPoseTest();

            UpdatePreviewSurface();
            if (converter != null) converter.setConsumer(processor_pose_test);
        }

    }
    /**
     * Stores the new limit index, which the frame listeners read from the next frame on. When a
     * converter exists, moving onto 4 detaches the processor from the camera and moving off 4
     * reattaches the one picked by process_index and fake_camera. Example: 1→4 detaches, 4→2
     * reattaches, and 1→3 changes only the index.
     */
    public void CallSetMediaFrame(int dynamic_limit_frame){
        int temp_dynamic_limit_frame = this.dynamic_limit_frame;
        this.dynamic_limit_frame = dynamic_limit_frame;

        // Without a converter (fake mode, or no camera open) only the limit changes.
        if (converter == null) return;
        if(this.dynamic_limit_frame == 4 && temp_dynamic_limit_frame!= 4){
            // Entering mode 4: detach the processor from the camera
            converter.setConsumer(null);


        }else if(this.dynamic_limit_frame != 4 && temp_dynamic_limit_frame == 4){
            // Leaving mode 4: attach the processor again
            if(process_index == 0){
                converter.setConsumer(processor_shooting_record);
            }else if(!fake_camera){
                converter.setConsumer(processor_pose);
            }else{
                converter.setConsumer(processor_pose_test);
            }
        }
    }
    public void CallSetShootingBGPath(String path){
        shooting_bg_path = path;
    }
    /**
     * Requests permission to use the camera.
     */
    private void requestCameraPermission() {
        // Shows the rationale dialog when the platform asks for one; otherwise it requests the
        // camera permission directly.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            new Camera2BasicFragment.ConfirmationDialog().show(getChildFragmentManager(), FRAGMENT_DIALOG);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }




    /**
     * Processors and eglManager are built in onViewCreated and are expected to exist here.
     */
    @Override
    public void onDestroy() {
        if(mMediaRecorder!= null) {
            // Release is queued behind any pending start or stop, and shutdown lets queued tasks
            // finish before the executor's thread ends.
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
            });
            // The release above still runs; the pool's thread then ends.
            mExecutorService.shutdown();
        }
        if (cameraHelper != null) {
            cameraHelper.ShutDownCamera();

        }
        // The converter goes before the processors and the EGL context they share.
        closeCamera();
        processor_pose.close();
        processor_pose_test.close();
        processor_shooting_record.close();
        eglManager.release();
        super.onDestroy();
    }
    public void set_texture_view_visibility(int visibility){

        Log.i(TAG, "-------------set view visible"+visibility);
        // View changes must run on the UI thread. visibility is passed straight to setVisibility, so
        // it must be VISIBLE, INVISIBLE or GONE.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewDisplayView.setVisibility(visibility);

            }
        });


    }
    /**
     * Returns with no callback if the camera permission is missing. Otherwise it resets the open
     * flags, so the next output frame reports the open and the next landmark re-picks the clock,
     * and then starts the camera or fake source.
     */
    public void set_game_camera_open(int index,boolean fake) {
        if (!PermissionHelper.cameraPermissionsGranted(getActivity())) {
            return;
        }
        process_index = index;

        game_camera_open = true;
        need_camera_call_back = true;
        need_reset_time_type = true;
        use_real_time = true;

        fake_camera = fake;


        startCamera();
    }

    /**
     * Stores the frame size, reports it as height,width and sizes the converter's output in
     * portrait when the camera is rotated (a 640x480 frame becomes 480x640). It then resizes the
     * view and, for graph 0 when not already recording, configures the recorder.
     */
    protected void onCameraStarted(SurfaceTexture surfaceTexture) {
        previewFrameTexture = surfaceTexture;
        mPreviewSize  = cameraHelper.getFrameSize();
        JDMUnityInterface.GetInstance().call_back_set_screen_ratio(mPreviewSize.getHeight(),mPreviewSize.getWidth());
        converter.setDestinationSize(
                cameraHelper.isCameraRotated() ? cameraHelper.getFrameSize().getHeight() : cameraHelper.getFrameSize().getWidth(),
                cameraHelper.isCameraRotated() ? cameraHelper.getFrameSize().getWidth() : cameraHelper.getFrameSize().getHeight());

        onCameraSizeChange(cameraHelper.getFrameSize());
        Log.i(TAG, "-------------create size is "+mPreviewSize.toString() + "is rotate"+cameraHelper.isCameraRotated());

        if(process_index == 0 && !mIsRecordingVideo) {
            setupMedia();
        }
    }

    /**
     * Only a requested resolution; onCameraStarted reads the size CameraX actually delivers from
     * getFrameSize.
     */
    protected Size cameraTargetResolution() {
        return new Size(640,480);
    }
    /**
     * Holds man0.png to man9.png from assets in fake mode; GetBitMap may put null entries here on
     * read errors.
     */
    ArrayList<Bitmap> bitMapsList = new ArrayList<>();
    int image_num = 10;

    /**
     * Loads only while the list is empty, so repeated fake opens reuse the same bitmaps.
     */
    public void CreateBitMaps(){
        if(bitMapsList .size() == 0){
            AssetManager manager =getContext().getAssets();
            for(int i = 0;i<image_num;i++){
                bitMapsList.add(GetBitMap("man"+i+".png",manager));
            }
        }
    }

    int now_image_index = 0;


    /**
     * The timestamp is the uptime clock in microseconds, the same unit the callbacks divide by
     * 1000.
     */
    public void FakeCameraPic(){
        Bitmap bmp = getNextBitmap();
        processor_pose_test.onNewFrame(bmp,SystemClock.uptimeMillis()*1000);

    }
    /**
     * Advances before reading, so the first call returns index 1; with 10 bitmaps, index 9 becomes
     * 10 and wraps to 0. On an empty list, get(0) throws IndexOutOfBoundsException.
     */
    public Bitmap getNextBitmap(){
        now_image_index++;
        if(now_image_index >= bitMapsList.size())
            now_image_index = 0;

        return bitMapsList.get(now_image_index);
    }

    /**
     * Returns null when the asset cannot be opened, or whatever decodeStream returns for data it
     * cannot decode.
     */
    public static Bitmap GetBitMap(String fileName, AssetManager assertManager) {
        InputStream is = null;
        Bitmap bmp = null;
        try {
            is = assertManager.open(fileName);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Log.e("bitMap error", e.getMessage());
            e.printStackTrace();
        }
        return bmp;
    }


    void startCamera() {

        // Fake mode opens no camera or converter; it only sets the preview size from a picture and
        // resizes the view on the UI thread.
        if(fake_camera){
            CreateBitMaps();
            Bitmap ori= getNextBitmap();
            // Height and width are swapped so a portrait picture yields the same landscape-style
            // Size a camera frame would; 480x640 pixels gives Size(640,480).
            mPreviewSize = new Size(ori.getHeight(),ori.getWidth());
            JDMUnityInterface.GetInstance().call_back_set_screen_ratio(mPreviewSize.getHeight(),mPreviewSize.getWidth());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onCameraSizeChange(mPreviewSize);
                }
            });

        }else{
            // The recorder and its single-thread executor, which keeps start, stop and release in
            // order, are created once. Later opens reset the recorder to its initial state so
            // setupMedia can configure it again.
            if(process_index == 0 && !mIsRecordingVideo){
                if(mMediaRecorder == null) {
                    mExecutorService = Executors.newSingleThreadExecutor();
                    mMediaRecorder = new MediaRecorder();
                }else{
                    mMediaRecorder.reset();
                }
            }


            // A new converter is created on every open, and closeCamera closes and clears it.
            converter = new ExternalTextureConverter(eglManager.getContext(),NUM_BUFFERS);
            converter.setFlipY(FLIP_FRAMES_VERTICALLY);

            // process_index 0 feeds the shooting graph; any other index feeds the pose graph. Fake
            // mode never reaches this point.
            if(process_index==0) converter.setConsumer(processor_shooting_record);
            else converter.setConsumer(processor_pose);


            // Start the video source.
            try {
                cameraHelper = new CameraXPreviewHelper();
                // The camera renders into the converter's SurfaceTexture, and the converter passes
                // each frame on to its consumer.
                previewFrameTexture = converter.getSurfaceTexture();
                cameraHelper.setOnCameraStartedListener(surfaceTexture -> {onCameraStarted(surfaceTexture);});
                CameraHelper.CameraFacing cameraFacing =
                        CameraHelper.CameraFacing.FRONT;
                cameraHelper.startCamera(
                        getActivity(), cameraFacing, previewFrameTexture, cameraTargetResolution());

            } catch (Exception e) {
                // Any failure while starting the camera is reported to the game side as a failed
                // open.
                Log.e("Unity", e.toString());
                JDMUnityInterface.GetInstance().call_back_camera_open(false);
            }
        }

    }


    /**
     * In fake mode there is no converter or camera to close; in both modes every queued runner is
     * retired.
     */
    public void set_game_camera_close(){

        game_camera_open = false;
        if(!fake_camera) closeCamera();

        set_pose_pause();
    }

    /**
     * Closes the converter first so no more frames reach the processors, then closes the camera on
     * the UI thread; nothing happens when no converter exists.
     */
    void closeCamera(){
        if (converter != null) {
            converter.close();

            converter = null;
            if( getActivity() != null && cameraHelper != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraHelper.CloseCamera();
                    }
                });

        }
    }
    /**
     * Returns the permissions the app manifest requests, or an empty array if there are none or
     * the package lookup fails.
     */
    private String[] getRequiredPermissions() {
        Activity activity = getActivity();
        try {
            PackageInfo info =
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] ps = info.requestedPermissions;
            if (ps != null && ps.length > 0) {
                return ps;
            } else {
                return new String[0];
            }
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Check if all permission was granted.
     *
     * @return true if all permissions were granted.
     */
    private boolean allPermissionsGranted() {
        // An empty permission list counts as all granted.
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results so PermissionHelper can update its own state.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows an error message dialog.
     */
    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        /**
         * The message travels in the arguments Bundle, so it survives the dialog being recreated.
         */
        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming the error closes the whole activity.
                            activity.finish();
                        }
                    })
                    .create();
        }

    }

    /**
     * Shows OK/Cancel confirmation dialog about camera permission.
     */
    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog must be shown through this fragment's child fragment manager, so the
            // parent is the fragment that asks for the permission.
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.request_permission)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            parent.requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Activity activity = parent.getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            })
                    .create();
        }

    }
    /**
     * Copies the SurfaceView's pixels with PixelCopy on a short-lived HandlerThread and writes
     * them as a JPEG at quality 50. The thread is stopped and the save callback fires after every
     * attempt, including failed copies. The view must have a non-zero size, since createBitmap
     * rejects zero dimensions.
     */
    public void Save_Screen_Shot(String path){

        if(previewDisplayView != null){
            Bitmap b = Bitmap.createBitmap(previewDisplayView.getWidth(), previewDisplayView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            HandlerThread ht = new HandlerThread("PixelCopier");
            ht.start();
            PixelCopy.request(previewDisplayView, b, (copyResult) -> {
                if (copyResult == PixelCopy.SUCCESS) {
                    try {
                        FileOutputStream out = new FileOutputStream(path);

                        b.compress(Bitmap.CompressFormat.JPEG, 50, out);
                        out.flush();
                        out.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // quitSafely lets this callback finish before the thread's looper stops.
                ht.quitSafely();
                JDMUnityInterface.GetInstance().call_back_save_screen_shot();
            }, new Handler(ht.getLooper()));
        }
    }

    /**
     * MediaRecorder needs this order: source, output format, encoder and size settings, then
     * prepare. The recorder's surface is only usable after prepare succeeds.
     */
    private void setupMedia() {
        Log.d(TAG,"----------------------createee----record");
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // The same file is used for every recording, so each recording replaces the last.
        String video_path = getActivity().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/test.mp4";
        mMediaRecorder.setOutputFile(video_path);
        // The recorded frame is twice the preview height wide and the preview width high; a
        // 640x480 preview records at 960x640.
        mMediaRecorder.setVideoSize(mPreviewSize.getHeight()*2, mPreviewSize.getWidth());
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        mMediaRecorder.setVideoFrameRate(25);
        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                Log.d(TAG, "what:" + what + ", extra:" + extra);

            }
        });
        try {
            mMediaRecorder.prepare();
            Log.d(TAG,"----------------------prepare----record");

        } catch (IOException e) {
            Log.e(TAG, "Failed to prepare Camera", e);
            // An unprepared recorder has no input surface.
            return;
        }
        // Only the shooting graph has a record output, so only it is pointed at the recorder's
        // input surface.
        if(process_index ==0)
            processor_shooting_record.getVideoSurfaceOutputSec(OUTPUT_RECORD_STREAM_NAME).setSurface(mMediaRecorder.getSurface());
    }

    /**
     * record_face_bone starts as "[" on each recording, and SaveBonePose closes it with "]".
     */
    long record_start_Time = 0;
    String record_face_bone = "[";

    /**
     * Requires the recorder and executor from a graph-0 camera open with setupMedia done. start
     * runs on the executor, and the file path is reported right away.
     */
    public void start_media_record(){
        mIsRecordingVideo = true;
        record_start_Time = System.currentTimeMillis();
        record_face_bone ="[";

        String video_path = getActivity().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/test.mp4";
        JDMUnityInterface.GetInstance().call_set_record_name(video_path);
        mExecutorService.submit(new Runnable(){

            @Override
            public void run() {
                mMediaRecorder.start();
            }
        });

    }

    /**
     * stop is queued behind start, so it always follows it. The record surface is detached on the
     * caller's thread right away, before the queued stop runs.
     */
    public void finish_media_record(){
        if (mIsRecordingVideo) {
            mExecutorService.submit(new Runnable(){

                @Override
                public void run() {
                    mIsRecordingVideo = false;
                    mMediaRecorder.stop();
                    JDMUnityInterface.GetInstance().call_back_finish_save_record();

                }
            });
        }
        if(process_index ==0)
        processor_shooting_record.getVideoSurfaceOutputSec(OUTPUT_RECORD_STREAM_NAME).setSurface(null);

    }
    public void call_set_start_normal_tensor() {
    }

    /**
     * A null or blank path retires just the head runner and frees what can be freed. Otherwise a
     * runner is built from the classifier graph and modelPath plus ".tflite" and is preheated
     * before it is queued, so it is ready once it reaches the head. Each result becomes the last
     * path segment followed by "|score" per value; "models/wave" with scores 0.1 and 0.9 gives
     * "wave|0.1|0.9".
     */
    public void call_set_model_tensor(final String modelPath, final int landmarkFilter,final int landmarkStart) {
        Log.i(TAG,"setmodel:"+modelPath);
        if(modelPath == null || modelPath.trim().isEmpty()){
            dequeueRunner();
            gcRunner();
            return;
        }
        Log.i(TAG,"setmodel new runner:"+modelPath);

        PoseClassificationRunner new_runner =new PoseClassificationRunner(
                getActivity(),POSE_CLASSIFY_BIANRY_GRAPH_NAME,modelPath +".tflite",landmarkFilter,landmarkStart,(packet, bones) -> {

                    float[] poses = PacketGetter.getFloat32Vector(packet);
                    Log.i(TAG,"pose classification runner callback:"+modelPath);

                    float max_num = 0;
                    // The name sent with the scores is the text after the last '/'.
                    String path_content = modelPath.split("/")[modelPath.split("/").length-1];
                    for(int i = 0;i<poses.length;++i){
                        path_content = path_content+"|"+poses[i];
                        if(poses[i] > max_num){
                            max_num = poses[i];
                        }
                    }
                    Send_weights_bone_call_back(path_content,packet.getTimestamp(),bones);
        });

        new_runner.preheat();
        Log.i(TAG,"setmodel preheated:"+modelPath);

        // Put model to runner queue
        runnerQueue.offer(new_runner);
        Log.i(TAG,"runner queue after size " + String.valueOf(runnerQueue.size()));

    }


    /**
     * Pausing pose classification retires every runner.
     */
    public void set_pose_pause(){
        close_pose_model();
    }

    /**
     * Keeps at most two runners, retiring the oldest; with four queued, two are retired.
     */
    void syncRunner(){
        while (runnerQueue.size()>2){
            dequeueRunner();
        }
    }
    /**
     * The runner is closed at once but held in tobeDeleteQueue, because gcRunner frees it later,
     * once it allows.
     */
    void dequeueRunner(){
        PoseClassificationRunner top = runnerQueue.poll();
        if(top == null){
            return ;
        }
        top.close();
        tobeDeleteQueue.offer(top);
    }

    /**
     * Drains tobeDeleteQueue into a temporary queue so each runner is checked once per call,
     * cleans those that allow it, and puts back only those not yet destroyed.
     */
    void gcRunner(){
        ConcurrentLinkedQueue<PoseClassificationRunner> cache = new ConcurrentLinkedQueue<PoseClassificationRunner>();
        while (tobeDeleteQueue.size() > 0){
            PoseClassificationRunner top = tobeDeleteQueue.poll();
            if(top == null){
                continue;
            }
            if(top.canClean()){
                top.clean();
            }
            if(!top.isDestroyed()){
                cache.offer(top);
            }
        }
        while (cache.size()>0){
            tobeDeleteQueue.offer(cache.poll());
        }
    }
    void Send_weights_bone_call_back(String path_content, long weight_time, String bones){


        Log.i(TAG,"send callback "+path_content);
                    // Results without the bones are dropped. The sent string is
                    // "bones&name|scores&nowMillis".
                    if(bones!=null) {

                        String res = bones + "&" + path_content + "&" + System.currentTimeMillis();

                        // Runs on the runner's result callback, so the fragment must still be
                        // attached to a JDMUnityPlayerActivity.
                        JDMUnityPlayerActivity curAtivity = (JDMUnityPlayerActivity) getActivity();
                        curAtivity.GetGamePlayManager().SendBoneAndWeights(res);
                    }
    }

    public void Set_Enable_Draw_Sk(boolean enable_draw_view){
    }

    public void call_set_pause_normal_tensor(final String modelPath, final int startFrame, final int endFrame) {
    }


    /**
     * Runners that cannot be freed yet stay in tobeDeleteQueue until a later gcRunner call.
     */
    public void close_pose_model() {
        while (runnerQueue.size()>0){
            dequeueRunner();
        }
        gcRunner();
    }

    /**
     * Closes the bracket on record_face_bone and writes it to test.txt in the app's external files
     * folder, replacing any earlier file; errors are only printed.
     */
    public void SaveBonePose(){
        record_face_bone = record_face_bone + "]";
        String video_path = getActivity().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/test.txt";
        try {
            File file = new File(video_path);
            // Creates the folder if it is missing, so createNewFile does not fail.
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            if(file.exists()){
                file.delete();
            }
            file.createNewFile();
            OutputStreamWriter o = new OutputStreamWriter(new FileOutputStream(file));
            BufferedWriter oWriter = new BufferedWriter(o);
            oWriter.write(record_face_bone);
            oWriter.flush();
            oWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
