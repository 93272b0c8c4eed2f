/*
 * Relays body-pose frames to the game layer and tracks wireless display routes through the
 * AndroidX MediaRouter. Pose frames, from MediaPipe landmark lists or from prebuilt int arrays,
 * pass only while matchMode is Camera_Gaming. The start methods or SetMatchMode turn that mode on,
 * and DestroyGameData turns it off. Frames go out either as a delimited string through
 * JDMUnityInterface or as the shared int buffer through NativeCallback. The constructor registers
 * a route callback with active scanning, and each route event runs updateMediaRoute on the UI
 * thread; that method reports the TV state only after setCanSendWirelessDisplayState(true). The
 * remaining methods list, select and unselect routes on request.
 */
package com.Calranor.JustDanceMobile;

import android.app.Activity;
import android.app.MediaRouteActionProvider;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.google.mediapipe.formats.proto.LandmarkProto;

import java.util.ArrayList;
import java.util.List;

public class JDM_GamePlay {
    private static final String WIRELESS_DISPLAY_FLAG = "WireLessDisplay";
    private static  final  String TAG = "GamePlay";
    /**
     * Starts at None, so every gated pose method drops its frames until a start method or
     * SetMatchMode sets Camera_Gaming.
     */
    private EMatchMode matchMode = EMatchMode.None;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mSelector;

    /**
     * Rewritten by both state methods from the currently selected route; it only feeds the "1"/"0"
     * flag sent to Unity.
     */
    private Boolean isTVConnected = false;
    /**
     * Gate for updateMediaRoute: route events that arrive before the setter passes true are
     * ignored rather than queued.
     */
    private Boolean bCanSendWirelessDisplayState = false;
    private Boolean bStopSendWirelessDisplayDevices = false;
    private Boolean bStopSendWirelessDisplayState = false;

    /**
     * Holds 133 ints: 33 landmarks times 4 values (x, y, z, visibility) in slots 0 to 131, then
     * the time used in slot 132. The same array object goes to NativeCallback on every frame, so
     * its contents change with the next frame.
     */
    private int[] bone_data_tmp = new int[133];
    /**
     * The constructor casts the given Activity to this type, so any other Activity fails there
     * with a ClassCastException.
     */
    JDMUnityPlayerActivity unityActivity;

    private MediaRouteSelector mSearchingSelector;
    private MediaRouter.RouteInfo mRouteInfo;

    MediaRouteActionProvider routeProvider;
    private RemotePlaybackClient remotePlaybackClient;



    /**
     * Resetting to None stops every gated pose send until a Camera_Gaming mode is set again. The
     * router callback is removed, which ends the active scan and lets the activity go.
     */
    void DestroyGameData() {
        matchMode = EMatchMode.None;
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    public void setCanSendWirelessDisplayState(Boolean bCanSendWirelessDisplayState) {
        this.bCanSendWirelessDisplayState = bCanSendWirelessDisplayState;
    }

    /**
     * Field initializers run before this body, so mMediaRouterCallback already exists when
     * addCallback registers it. The discovery and active-scan flags keep scanning until
     * DestroyGameData removes the callback.
     */
    JDM_GamePlay(Activity activity) {
        this.unityActivity = (JDMUnityPlayerActivity) activity;
        this.mMediaRouter = MediaRouter.getInstance(unityActivity.getApplicationContext());
        // A route matches if it supports either category, remote playback or live video.
        this.mSelector =
                new MediaRouteSelector.Builder()
                        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                        .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
                        .build();

        mMediaRouter.addCallback(mSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY | MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    public void OpenSongMapAndStartPlay() {
        SetMatchMode(EMatchMode.Camera_Gaming);
    }

    /**
     * Only index 0 starts camera play; any other value leaves matchMode unchanged.
     */
    public void set_start_game(int game_index) {
        if (game_index == 0) {
            SetMatchMode(EMatchMode.Camera_Gaming);
        }
    }

    /**
     * Builds one "x,y,z,v|" group per landmark. X and z are scaled by 1080, y by 1080 times
     * aspect_ration, and visibility by 1000, and each int cast truncates toward zero. Then
     * "time|frameStamp" is appended. Example: x 0.5, y 0.25, z -0.25, visibility 0.5, aspect 1.5,
     * time_use 12, frameStamp 345 gives "540,405,-270,500|12|345". An empty list yields just
     * "12|345".
     */
    public void SendBonePose(LandmarkProto.NormalizedLandmarkList multiPoseLandmarks,
                             float aspect_ration, long time_use, long frameStamp) {
        if (matchMode == EMatchMode.Camera_Gaming) {
            String result = "";
            for (int j = 0; j < multiPoseLandmarks.getLandmarkList().size(); j++) {
                result += (int) (multiPoseLandmarks.getLandmarkList().get(j).getX() * 1080) + ","
                        + (int) (multiPoseLandmarks.getLandmarkList().get(j).getY() * 1080 * aspect_ration) + ","
                        + (int) (multiPoseLandmarks.getLandmarkList().get(j).getZ() * 1080) + ","
                        + (int) (multiPoseLandmarks.getLandmarkList().get(j).getVisibility() * 1000) + "|";
            }
            result += (int) time_use + "|" + frameStamp;
            JDMUnityInterface.GetInstance().call_back_bone_info_update(result);
            JDMUnityInterface.GetInstance().call_back_time_use_update((int) time_use);
        }
    }

    /**
     * Writes landmark j into slots j*4 to j*4+3 of bone_data_tmp, so at most 33 landmarks fit.
     * Visibility is scaled by 1080 here.
     */
    public void SendNewBonePose(LandmarkProto.NormalizedLandmarkList multiPoseLandmarks,
                             float aspect_ration, long time_use, long frameStamp) {
        if (matchMode == EMatchMode.Camera_Gaming) {
            for (int j = 0; j < multiPoseLandmarks.getLandmarkList().size(); j++) {
                bone_data_tmp[j * 4] = (int) (multiPoseLandmarks.getLandmarkList().get(j).getX() * 1080);
                bone_data_tmp[j * 4 + 1] = (int) (multiPoseLandmarks.getLandmarkList().get(j).getY() * 1080 * aspect_ration);
                bone_data_tmp[j * 4 + 2] = (int) (multiPoseLandmarks.getLandmarkList().get(j).getZ() * 1080);
                bone_data_tmp[j * 4 + 3] = (int) (multiPoseLandmarks.getLandmarkList().get(j).getVisibility() * 1080);
            }
            bone_data_tmp[132] = (int) time_use;
            // Passes an empty string as the sample info; the frame reaches native code only if a
            // listener is set in NativeCallback.
            NativeCallback.DoBoneDataCallback(bone_data_tmp, frameStamp, "");

            JDMUnityInterface.GetInstance().call_back_time_use_update(bone_data_tmp[132]);
        }
    }

    /**
     * Builds the same string as SendBonePose but ignores matchMode and returns it instead of
     * sending it. The time used is still pushed to Unity.
     */
    public String GetBonePose(LandmarkProto.NormalizedLandmarkList multiPoseLandmarks,
                             float aspect_ration, long time_use, long frameStamp) {
            String result = "";
            for (int j = 0; j < multiPoseLandmarks.getLandmarkList().size(); j++) {
                result += (int) (multiPoseLandmarks.getLandmarkList().get(j).getX() * 1080) + ","
                        + (int) (multiPoseLandmarks.getLandmarkList().get(j).getY() * 1080 * aspect_ration) + ","
                        + (int) (multiPoseLandmarks.getLandmarkList().get(j).getZ() * 1080) + ","
                        + (int) (multiPoseLandmarks.getLandmarkList().get(j).getVisibility() * 1000) + "|";
            }
            result += (int) time_use + "|" + frameStamp;
        JDMUnityInterface.GetInstance().call_back_time_use_update((int) time_use);
        return result;
    }

    /**
     * ea_info must hold at least 133 ints in the bone_data_tmp layout; fewer throws
     * ArrayIndexOutOfBoundsException. Slot 132 is forwarded both inside the buffer and as the
     * time-use update.
     */
    public void SendBoneAndWeights(int[] ea_info, Long ts, String sampleInfo) {
        if (matchMode == EMatchMode.Camera_Gaming) {
            for (int j = 0; j < 33; j++) {
                bone_data_tmp[j * 4] =  ea_info[j * 4];
                bone_data_tmp[j * 4 + 1] =  ea_info[j * 4 + 1];
                bone_data_tmp[j * 4 + 2] =  ea_info[j * 4 + 2];
                bone_data_tmp[j * 4 + 3] =  ea_info[j * 4 + 3];
            }
            bone_data_tmp[132] = ea_info[132];
            NativeCallback.DoBoneDataCallback(bone_data_tmp, ts, sampleInfo);
            JDMUnityInterface.GetInstance().call_back_time_use_update(bone_data_tmp[132]);
        }
    }

    /**
     * Forwards an already formatted string unchanged, under the same Camera_Gaming gate.
     */
    public void SendBoneAndWeights(String bones_to_send) {
        if (matchMode == EMatchMode.Camera_Gaming) {
            JDMUnityInterface.GetInstance().call_back_bone_info_update(bones_to_send);
        }
    }

    public void Send_Wireless_Display_State_To_Unity() {
        // Unlike updateMediaRoute, this ignores bCanSendWirelessDisplayState and always reports.
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
        // A TV route that is disabled counts as not connected.
        boolean tvConnected = route.getDeviceType() == RouteInfo.DEVICE_TYPE_TV && route.isEnabled();
        isTVConnected = tvConnected;
        String ConnectedDisplayState = isTVConnected ? String.valueOf(1) : String.valueOf(0);
        JDMUnityInterface.GetInstance().call_back_receive_wireless_display_state(ConnectedDisplayState);
    }

    /**
     * Sends the names of every route the router currently knows; couldFind becomes true as soon as
     * there is at least one, so an empty route list takes the not-found callback instead.
     */
    public void Send_Wireless_Display_DeviceList_To_Unity() {
        Boolean couldFind = false;
        List<String> Deivces = new ArrayList<>();

        for (int i = 0; i < mMediaRouter.getRoutes().size(); i++) {
            Deivces.add(mMediaRouter.getRoutes().get(i).getName());
            if (!couldFind) {
                couldFind = true;
            }
        }

        String[] DeviceArr = Deivces.toArray(new String[0]);

        if (couldFind) {
            Log.d("WirelessDisplay", "DeviceArr: " + DeviceArr[0]);
            JDMUnityInterface.GetInstance().call_back_receive_wireless_display_device_list(DeviceArr);
        } else {
            JDMUnityInterface.GetInstance().call_back_wireless_display_not_found_device();
        }
    }

    public void WirelessDisplayDiscovery() {
        try {
            // Opens the system cast settings; a device without that screen makes startActivity
            // throw, which is caught and only logged.
            unityActivity.startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
        } catch (Exception e) {
            Log.d(WIRELESS_DISPLAY_FLAG, "Device not supported");
        }
    }

    /**
     * Selects each route whose name equals deviceName, and the router keeps one selected route, so
     * with duplicate names the last match stays selected. A null name selects nothing, but every
     * route is still logged.
     */
    public void WirelessDisplayTryConnect(String deviceName) {
        for (int i = 0; i < mMediaRouter.getRoutes().size(); i++) {
            RouteInfo routeInfo = mMediaRouter.getRoutes().get(i);

            if (deviceName != null && deviceName.equals(routeInfo.getName())) {
                routeInfo.select();
            }
            Log.d("WirelessDisplay", " Try connect: " + routeInfo.getName());
        }
    }

    /**
     * Calls unselect once per TV-type route, acting on the currently selected route each time. The
     * state is then reported directly instead of waiting for the route callback.
     */
    public void WirelessDisplayTryDisconnect() {
        for (int i = 0; i < mMediaRouter.getRoutes().size(); i++) {
            RouteInfo routeInfo = mMediaRouter.getRoutes().get(i);

            if (routeInfo.getDeviceType() == RouteInfo.DEVICE_TYPE_TV) {
                MediaRouter.getInstance(unityActivity).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
                Log.d("WirelessDisplay", " Try disconnect: " + routeInfo.getName());
            }
        }
        Send_Wireless_Display_State_To_Unity();
    }

    /**
     * Selection, unselection, presentation-display changes and newly added routes each run
     * updateMediaRoute through runOnUiThread, which runs at once if already on the UI thread and
     * posts otherwise. Other route events, such as removal, are not handled.
     */
    private final MediaRouter.Callback mMediaRouterCallback =
            new MediaRouter.Callback() {
                @Override
                public void onRouteSelected(MediaRouter mediaRouter, RouteInfo routeInfo) {
                    unityActivity.runOnUiThread(new Runnable() {
                        public void run()
                        { updateMediaRoute(); }
                    });
                }

                @Override
                public void onRouteUnselected(MediaRouter mediaRouter, RouteInfo routeInfo) {
                    unityActivity.runOnUiThread(new Runnable() {
                        public void run()
                        { updateMediaRoute(); }
                    });
                }

                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    unityActivity.runOnUiThread(new Runnable() {
                        public void run()
                        { updateMediaRoute(); }
                    });
                }

                @Override
                public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
                    unityActivity.runOnUiThread(new Runnable() {
                        public void run()
                        { updateMediaRoute(); }
                    });
                }
            };


    /**
     * Does nothing until setCanSendWirelessDisplayState(true); after that, each route event
     * re-reads the selected route and reports "1" or "0".
     */
    public void updateMediaRoute() {
        if(!bCanSendWirelessDisplayState) {
            return;
        }
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
        boolean tvConnected = route.getDeviceType() == RouteInfo.DEVICE_TYPE_TV && route.isEnabled();
        isTVConnected = tvConnected;
        Log.d(WIRELESS_DISPLAY_FLAG, "Update WirelessDisplay Connect state: TVConnected: " + isTVConnected);
        Send_Wireless_Display_State_To_Unity();
    }

    public final void SetMatchMode(EMatchMode mode) {
        matchMode = mode;
    }
}
