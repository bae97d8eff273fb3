/*
 * Hosts the Flutter UI and connects it to native code. On creation it starts the Facebook SDK,
 * registers the generated plugins, then binds six method channels to handlers tied to this
 * Activity. The lifecycle callbacks forward to the shared screen recorder. An active recording
 * pauses with the Activity and resumes with it. When the Activity is destroyed, the recording is
 * stopped and its file deleted. Activity results go to the recorder so it can finish its
 * screen-capture permission request.
 */
package prototype.gradguru.org.gradguruprototype;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The application id is set before sdkInitialize so initialization uses the id from resources.
    FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
    FacebookSdk.sdkInitialize(this);
    GeneratedPluginRegistrant.registerWith(this);

    // Channel names must match the Dart side. Handlers come from a shared singleton, which makes
    // new ones for a new Activity.
    new MethodChannel(getFlutterView(), PlatformChannelHandler.SHARING_CHANNEL).setMethodCallHandler(PlatformChannelHandler.getInstance().getSharingHandler(this));
    new MethodChannel(getFlutterView(), PlatformChannelHandler.RECORDING_CHANNEL).setMethodCallHandler(PlatformChannelHandler.getInstance().getRecordingControlHandler(this));
    new MethodChannel(getFlutterView(), PlatformChannelHandler.UPGRADE_CHANNEL).setMethodCallHandler(PlatformChannelHandler.getInstance().getUpgradeHandler(this));
    new MethodChannel(getFlutterView(), PlatformChannelHandler.NOTIFICATION_CHANNEL).setMethodCallHandler(PlatformChannelHandler.getInstance().getNotificationHandler(this));
    new MethodChannel(getFlutterView(), PlatformChannelHandler.OPEN_URL_CHANNEL).setMethodCallHandler(PlatformChannelHandler.getInstance().getOpenURLHandler(this));
    new MethodChannel(getFlutterView(), PlatformChannelHandler.PACKAGE_COLLECTOR_CHANNEL).setMethodCallHandler(PlatformChannelHandler.getInstance().getPackageCollectorHandler(this));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The recorder logs and drops any result whose request code is not its own screen-capture
    // code.
    ScreenRecorderHelper.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This only has an effect while a recording is running.
    ScreenRecorderHelper.getInstance().resumeScreenRecording();
  }

  @Override
  protected void onPause() {
    super.onPause();
    ScreenRecorderHelper.getInstance().pauseScreenRecording();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A recording still running at this point is stopped and its file deleted.
    ScreenRecorderHelper.getInstance().destroyScreenRecording();
  }
}
