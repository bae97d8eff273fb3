// Stand-in for Flutter's io.flutter.view.FlutterView: no rendering and no Dart. It keeps the handler
// bound to each channel, and invokeMethod is where a Dart-side call enters.
package io.flutter.view;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterView {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the Dart side: the handler bound to the channel answers through reply. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalArgumentException("No handler is bound to " + channel);
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
    }
}
