package cast;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

/**
 * Stand-in for a TV on the network that takes the game's video: no device can be had here. It
 * publishes one enabled TV route for remote playback and live video; the TV is connected while the
 * route is selected. Register it with MediaRouter.getInstance(context).addProvider on the main
 * thread.
 */
public class TvRouteProvider extends MediaRouteProvider {
    public static final String TV_NAME = "Living Room TV";

    public TvRouteProvider(Context context) {
        super(context);
        publish(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED);
    }

    private void publish(int connectionState) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        filter.addCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder("tv", TV_NAME)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setConnectionState(connectionState)
                .setEnabled(true)
                .addControlFilter(filter)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return new RouteController() {
            @Override
            public void onSelect() {
                publish(MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED);
            }

            @Override
            public void onUnselect(int reason) {
                publish(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED);
            }
        };
    }
}
