/*
 * Builds one DrmPlayerPlatformView for each view the Dart side creates, passing the context, the
 * shared messenger and the view id.
 */
package drm;

import android.content.Context;

import app.device.DrmPlayerPlatformView;

import bridge.Messenger;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Collections;
import java.util.Map;

/** Makes the calranex/drm_player views the Dart side asks for. */
public final class DrmPlayerFactory extends PlatformViewFactory {
    public final Messenger messenger;

    public DrmPlayerFactory(Messenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Creation arguments that are not a map, null included, become an empty map, so the view
        // always gets a map.
        Map params = args instanceof Map ? (Map) args : Collections.emptyMap();
        return new DrmPlayerPlatformView(context, this.messenger, viewId, params);
    }
}
