// Stand-in for Flutter's io.flutter.app.FlutterApplication (no registry serves Flutter's embedding):
// a plain Application, with no engine to start.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
