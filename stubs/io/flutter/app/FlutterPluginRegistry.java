// Stand-in for Flutter's io.flutter.app.FlutterPluginRegistry: it records the keys of the plugins
// registered with it.
package io.flutter.app;

import java.util.HashSet;
import java.util.Set;

import io.flutter.plugin.common.PluginRegistry;

public class FlutterPluginRegistry implements PluginRegistry {
    private final Set<String> plugins = new HashSet<>();

    @Override
    public Registrar registrarFor(String pluginKey) {
        plugins.add(pluginKey);
        return new Registrar() {
        };
    }

    @Override
    public boolean hasPlugin(String pluginKey) {
        return plugins.contains(pluginKey);
    }
}
