// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry, with the members the app calls.
package io.flutter.plugin.common;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String pluginKey);

    interface Registrar {
    }

    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
