// Stand-in for Flutter's io.flutter.app.FlutterActivity: a plain Activity with a FlutterView
// stand-in and a plugin registry; nothing is rendered.
package io.flutter.app;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final FlutterView flutterView = new FlutterView();
    private final FlutterPluginRegistry pluginRegistry = new FlutterPluginRegistry();

    public FlutterView getFlutterView() {
        return flutterView;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return pluginRegistry.registrarFor(pluginKey);
    }

    @Override
    public boolean hasPlugin(String pluginKey) {
        return pluginRegistry.hasPlugin(pluginKey);
    }
}
