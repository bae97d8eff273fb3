// Stand-in for the Flutter messaging plugin (no Firebase here): registering it does nothing beyond
// the registrar that the registry records.
package io.flutter.plugins.firebasemessaging;

import io.flutter.plugin.common.PluginRegistry;

public class FirebaseMessagingPlugin {
    public static void registerWith(PluginRegistry.Registrar registrar) {
    }
}
