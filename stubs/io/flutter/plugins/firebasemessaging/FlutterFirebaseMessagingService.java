// Stand-in for the Flutter messaging plugin's service (no Firebase here). A message that arrives
// with the app in the background starts a background registry and hands it to the registrant.
package io.flutter.plugins.firebasemessaging;

import io.flutter.app.FlutterPluginRegistry;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterFirebaseMessagingService {
    private static PluginRegistry.PluginRegistrantCallback pluginRegistrantCallback;

    public static void setPluginRegistrant(PluginRegistry.PluginRegistrantCallback callback) {
        pluginRegistrantCallback = callback;
    }

    /** A message received in the background; returns the background registry. */
    public static PluginRegistry onBackgroundMessage() {
        PluginRegistry registry = new FlutterPluginRegistry();
        pluginRegistrantCallback.registerWith(registry);
        return registry;
    }
}
